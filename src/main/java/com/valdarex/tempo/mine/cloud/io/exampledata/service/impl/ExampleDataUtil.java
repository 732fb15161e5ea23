/*
 * Path and parameter helpers for the example-data readers. The data path is built from the Tempo
 * home, the fixed case-data and example directories, and the flow and file ids held in a
 * ReadDataParam. setValueByParam fills that object with fixed reading defaults, closeAllStream
 * releases the readers it holds, and deleteFileOnServer removes a file only when its canonical
 * path lies inside the example root.
 */
package com.valdarex.tempo.mine.cloud.io.exampledata.service.impl;

import com.valdarex.tempo.base.util.PluginsEnvUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class ExampleDataUtil
{
       
      //初始案例数据主目录
      public static final String CASEDATA_PATH = "initcasedata";

      //示例数据目录
      public static final String EXAMPLE_PATH = "exampledata";
      /**
       * 获取路径
       */
      public static String getSeverFilePath(ReadDataParam rdp)
      {
          // An unset or empty Tempo home yields "", not a partial path.
          if(PluginsEnvUtils.getTempoHome() == null||PluginsEnvUtils.getTempoHome().equals(""))
              return "";
          // For example, home "/opt/t" with flowId "f" and fileId "x" gives
          // "/opt/t/appdata/initcasedata/exampledata/f/x".
          return PluginsEnvUtils.getTempoHome() + File.separator + "appdata" + File.separator
                + CASEDATA_PATH + File.separator + EXAMPLE_PATH + File.separator + rdp.getFlowId() +File.separator+ rdp.getFileId();
      }
  /**
   * 是否文本文件
   */
    public static Boolean isTxtFile(String fileName) {
        // The match ignores case, so "A.CSV" counts as text.
        if (fileName != null && (fileName.toLowerCase().endsWith(".txt")
                || fileName.toLowerCase().endsWith(".csv"))) {
            return true;
        }
        return false;
    }
   /**
    * 是否xlsx格式Excel文件
    */
    public static Boolean isXlsxExcelFile(String fileName) {
        if (fileName != null && fileName.toLowerCase().endsWith(".xlsx")) {
            return true;
        }
        return false;
    }
    /**
     * 是否Excel文件
     */
      public static Boolean isExcelFile(String fileName) {
          if (fileName != null && (fileName.toLowerCase().endsWith(".xlsx")
                  || fileName.toLowerCase().endsWith(".xls"))) {
              return true;
          }
          return false;
      }
      /**
       * 将params的值设置到readDataParam中
       */
      public static void setValueByParam (ReadDataParam rdp,Map<String, Object> params,boolean isInCloud) {
          // Throws if fileNameParam is absent. The other fields are fixed defaults: comma
          // separator, data starting at row 2, column 1, with a title row.
          rdp.setFileName(params.get("fileNameParam").toString());
          String splitCharParam = ",";
          rdp.setSplitChar(splitCharParam);
          rdp.setStartRow(2);
          rdp.setStartCol(1);
          rdp.setReadTitle(true);
          rdp.setFileId("");
          rdp.setFlowId("");
          rdp.setThemeId(EXAMPLE_PATH);
          // The path is computed after the ids are emptied, so it points at the example directory.
          if (!isInCloud) {
              rdp.setServerFilePath(getSeverFilePath(rdp));
          }
      }
      /**
       * 关闭流
       */
      public static void closeAllStream(ReadDataParam rdp) {
          // Each close sits in its own try, so one failure does not stop the later resources from
          // closing. The order is reader, stream reader, HDFS stream, file system, then workbook.
          try {
              if (rdp.getExeBufferedReader() != null) {
                  rdp.getExeBufferedReader().close();
              }
          } catch (Exception e) {
              e.printStackTrace();
          }

          try {
              if (rdp.getExeInputStreamReader() != null) {
                  rdp.getExeInputStreamReader().close();
              }
          } catch (Exception e) {
              e.printStackTrace();
          }

          try {
              if (rdp.getExeHdfsInStream() != null) {
                  rdp.getExeHdfsInStream().close();
              }
          } catch (Exception e) {
              e.printStackTrace();
          }

          try {
              if (rdp.getExeFs() != null) {
                  rdp.getExeFs().close();
              }
          } catch (Exception e) {
              e.printStackTrace();
          }

          try {
              if (rdp.getWb() != null) {
                  rdp.getWb().close();
              }
          } catch (Exception e) {
              e.printStackTrace();
          }
      }

      /**
       * Failures, including a path that cannot be resolved, are silently ignored.
       */
      public static void deleteFileOnServer(ReadDataParam rdp) {
          try {
              File f = new File(ExampleDataUtil.getSeverFilePath(rdp)
                      + File.separator + rdp.getFileName());
              if (!isUnderExampleRoot(f)) {
                  return;
              }
              f.delete();
          } catch (Exception e) {
          }
      }

      /**
       * Canonical paths resolve ".." and symbolic links before the prefix test. The root itself is
       * rejected, and an unset home always gives false.
       */
      private static boolean isUnderExampleRoot(File f) throws IOException {
          String home = PluginsEnvUtils.getTempoHome();
          if (home == null || home.equals("")) {
              return false;
          }
          File root = new File(home + File.separator + "appdata" + File.separator
                          + CASEDATA_PATH + File.separator + EXAMPLE_PATH);
          File target = f.getCanonicalFile();
          File base = root.getCanonicalFile();
          return !target.equals(base) && target.toPath().startsWith(base.toPath());
      }

}
