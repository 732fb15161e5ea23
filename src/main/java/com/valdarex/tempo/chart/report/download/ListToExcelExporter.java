/*
 * Writes tabular rows, each a list of cell maps carrying a "value" key, into jxl .xls workbooks.
 * export fills one sheet with at most 65536 rows taken from a start offset and writes it to a
 * stream. exportZip cuts the data into 65536-row chunks and runs export once per chunk into a file
 * in a fresh UUID folder. It then zips that folder, copies the zip to the caller's stream, and
 * leaves cleanup to deleteTmpFile. The merged-cell set and colour cache inherited from
 * DataToExcelExporter are reset at the start of every export call.
 */
package com.valdarex.tempo.chart.report.download;

import com.valdarex.tempo.base.util.PluginsEnvUtils;
import com.valdarex.tempo.bi.report.designer.model.SheetConfig;
import com.valdarex.tempo.designer.bicommon.utils.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

import jxl.CellView;
import jxl.Workbook;
import jxl.write.WritableCell;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.log4j.Logger;

public class ListToExcelExporter extends DataToExcelExporter {
    private static final Logger LOGGER = Logger
            .getLogger(ListToExcelExporter.class);
    /**
     * JVM temporary directory, used as the working area for downloads that are not offline.
     */
    private static final String TEMPDIR = System.getProperty("java.io.tmpdir");

    /**
     * Writes data rows from startIndex up to min(size, startIndex + 65536) into sheet rows from 0.
     * For example, size 100000 and startIndex 65536 give rows 65536..99999, which is 34464 sheet
     * rows. The stream is closed in the finally block, so it cannot be reused after this call.
     */
    public void export(int startIndex, List<List<Map<String, Object>>> data, OutputStream os,
            SheetConfig sheetConfig) throws Exception {
        initParams(sheetConfig, "list");
        WritableWorkbook book = null;
        try {
            book = Workbook.createWorkbook(os);
            WritableSheet sheet = book.createSheet("Sheet1", 0);
            CellView cellView = new CellView();
            // Fresh caches on each call keep merge positions from an earlier chunk or export out
            // of this sheet.
            mergedCells.set(new HashSet<>());
            colorCacheMap.set(new HashMap<>());
            cellView.setSize(3500);
            cellFormat = new HashMap<>();
            int endIndex = data.size();
            // 65536 is the row limit of an .xls sheet, so a single call never writes more than
            // that.
            endIndex = Math.min(endIndex, startIndex + 65536);
            // Sheet row counter kept apart from r, so every chunk starts at the top of its own
            // sheet.
            int index = 0;// rowindex
            for(int r=startIndex;r<endIndex;r++) {
                List<Map<String, Object>> colArr = data.get(r);
                // Column shift for this row, caused by cells that merges from earlier cells
                // already cover; it keeps growing across the row.
                int increment = 0;// rellectionIncrement
                sheet.setRowView(index, 500, false); // 设置行高
                for (int l=0;l<colArr.size();l++) {
                    int newCol = l + increment;// get current index of cells
                    // Moves right until a free position is found. For example, if (row 0, col 1)
                    // is already merged, data cell l=1 lands at column 2, and every later cell in
                    // the row also shifts by at least one.
                    while (mergedCells.get() != null
                            && mergedCells.get().contains(uniqueKey(index, newCol))) {
                        increment++;
                        newCol = l + increment;
                    }
                    Map<String, Object> object = colArr.get(l);
                    // A cell map without a non-null "value" throws here; the catch below logs and
                    // rethrows it.
                    String value = object.get("value").toString();
                    WritableCell cell = createExcelCell(index, l, newCol,
                            object, value, book);
                    sheet.addCell(cell);
                    // Applies any merge described by the cell map at its shifted column, so later
                    // cells and rows skip the covered positions.
                    mergeCells(sheet, object, newCol, index);
                    sheet.setColumnView(newCol, cellView);
                }
                index++;
            }
            // write must come before close; close finishes the workbook in the stream.
            book.write();
            book.close();
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error("http data export to excel error", e);
            throw e;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Chunk count is the ceiling of size / 65536. Files go to the system temp dir when online,
     * where download headers are set on the response, or to the offlinedownload folder under the
     * Tempo home when offline.
     */
    public void exportZip(List<List<Map<String, Object>>> data, OutputStream os, HttpServletResponse response,
            SheetConfig sheetConfig,Boolean isOffline,String fileName) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String timeStr=" "+sdf.format(new Date());
        String tempPath;
        if(!isOffline) {
            response.setHeader("Content-disposition", "attachment;filename=" +fileName+timeStr+".zip");
            response.setContentType("application/octet-stream");
            tempPath = TEMPDIR;
        }else {
            tempPath = PluginsEnvUtils.getTempoHome() + File.separator+"offlinedownload"+File.separator;
            // The regex matches two literal backslashes and the replacement is one, so doubled
            // separators collapse, e.g. C:\\a becomes C:\a.
            tempPath=tempPath.replaceAll("\\\\\\\\", "\\\\");
        }
        // Makes sure a separator follows, so the folder and zip paths below join correctly.
        if(!tempPath.endsWith("\\")&&!tempPath.endsWith("/")) {
            tempPath+=File.separator;
        }
        // A random folder per call keeps concurrent exports from mixing their files.
        String folderPath=tempPath+UUID.randomUUID().toString();
        File folder=new File(folderPath);
        if(!folder.exists()) {
            folder.mkdirs();
        }
        String zipFileName = UUID.randomUUID().toString() + ".zip";
        File zipFile=null;
        FileInputStream fileInputStream = null;
        try {
            int total=data.size();
            // Ceiling division: 65536 rows gives 1 file, 65537 rows gives 2, 131072 rows gives 2.
            int excelNum = total / 65536;
            if(total%65536>0) {
                excelNum++;
            }
            for(int i=0;i<excelNum;i++) {
                if(i>0) {
                    Thread.sleep(100);
                }
                // The first file is "name date.xls", later ones are "name(1) date.xls", "name(2)
                // date.xls", and so on.
                String fName=fileName;
                if(i>0) {
                    fName+="("+i+")";
                }
                fName+=timeStr;
                fName+=".xls";
                // The stream is closed by export itself once the chunk is written.
                OutputStream output = new FileOutputStream(resolveInFolder(folder, fName));
                export(i*65536, data, output, sheetConfig);
            }
            // The zip is written into tempPath next to the chunk folder, not inside it.
            ZipUtils.zip(folderPath, tempPath, zipFileName);
            zipFile = new File(tempPath + zipFileName);
            byte[] buffer = new byte[1024];
            int byteread = 0;
            fileInputStream = new FileInputStream(zipFile);
            while ((byteread = fileInputStream.read(buffer)) != -1) {
                os.write(buffer, 0, byteread);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error("data export to zip error", e);
            // Checked failures are wrapped, so callers see an unchecked exception; cleanup still
            // runs in finally.
            throw new RuntimeException(e);
        } finally {
            deleteTmpFile(os, folder, zipFile, fileInputStream);
        }
    }

    /**
     * Canonicalises both paths and accepts the name only if its parent is exactly the folder. A
     * name such as "../x.xls" or "a/b.xls" throws IOException instead of writing elsewhere.
     */
    private static File resolveInFolder(File folder, String name) throws IOException {
        File base = folder.getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        if (!base.equals(target.getParentFile())) {
            throw new IOException("Invalid file name: " + name);
        }
        return target;
    }

    /**
     * Each step has its own try, so a failed close does not stop the deletes. zipFile is null when
     * zipping failed, and the error that follows is swallowed. The caller's stream is closed here
     * too.
     */
    public void deleteTmpFile(OutputStream os, File folder, File zipFile, FileInputStream fileInputStream) {
         try {
             if (os != null) {
                 os.close();
             }
         } catch (IOException e1) {
             e1.printStackTrace();
         }
         try {
             if (fileInputStream != null) {
                 fileInputStream.close();
             }
         } catch (IOException e1) {
             e1.printStackTrace();
         }
          try {
            deleteFile(folder);
        } catch (Exception e) {
        }
        try {
            zipFile.delete();
        } catch (Exception e) {
        }
    }
}
