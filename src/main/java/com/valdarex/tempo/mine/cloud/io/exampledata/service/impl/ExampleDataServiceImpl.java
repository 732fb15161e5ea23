/*
 * Serves the example-data files kept in the server's example directory. readCol wraps readColHDFS,
 * which fills a ReadDataParam from the request through ExampleDataUtil, rejects names that are not
 * bare file names, splits the name into table and algorithm parts and passes the result map to the
 * text or Excel parser according to the extension. listFiles scans the same directory for text and
 * Excel files and returns their names in sorted order. getPrepareParams opens an upload's stream
 * and bytes and passes both to getPrepareParamsHDFS, which reads the workbook's sheet names and
 * deletes the stored file if parsing fails.
 */
package com.valdarex.tempo.mine.cloud.io.exampledata.service.impl;

import com.valdarex.tempo.mine.cloud.io.exampledata.service.IExampleDataService;

import edu.emory.mathcs.backport.java.util.Collections;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * 示例数据serviceImpl
 * 
 */
@Service
public class ExampleDataServiceImpl implements IExampleDataService {

    @Override
    public Map<String, Object> readCol(Map<String, Object> params) {
        // Any runtime failure from parsing, such as a malformed name, is printed and turned into a
        // null result.
        try {
            return readColHDFS(params);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public Map<String, Object> readColHDFS(Map<String, Object> params) {
        Map<String, Object> res = new HashMap<String, Object>();
        // The status starts as "error" and stays that way unless a parser replaces the map.
        res.put("status", "error");
        if (params == null) {
            res.put("msg", "parseError");
            return res;
        }
        ReadDataParam rdp = new ReadDataParam();
        // 设置到服务器文件路径参数
        ExampleDataUtil.setValueByParam(rdp, params, false);
        // Runs before the name is used in any path, so names with separators or ".." stop here
        // with "parseError".
        if (!isPlainFileName(rdp.getFileName())) {
            res.put("msg", "parseError");
            return res;
        }
        // 文件名按"_"或"."拆分为表名和算法名
        String[] nameParts = rdp.getFileName().split("[_.]");
        res.put("fileName", rdp.getFileName());
        res.put("tableName", nameParts[0]);
        res.put("algorithm", nameParts[1]);
        if (res.get("msg") != null) {
            return res;
        }
        // ".txt" and ".csv" files go to the text parser, and every other name goes to the Excel
        // parser.
        if (ExampleDataUtil.isTxtFile(rdp.getFileName())) {
            res = TxtParserUtil.parserTxt(res, rdp);
        } else {
            res = ExcelParserUtil.parserExcel(res, rdp);
        }
        return res;
    }

    private static boolean isPlainFileName(String fileName) {
        return fileName != null && !fileName.equals("..") && fileName.indexOf('/') < 0
                && fileName.indexOf('\\') < 0 && new File(fileName).getName().equals(fileName);
    }

   
    @Override
	public List<String> listFiles(Map<String, Object> params) {
		List<String> list = new ArrayList<String>();
        List<String> list3 = new ArrayList<String>();
        ReadDataParam rdp = new ReadDataParam();
        // With an empty flow id and file id, the path resolves to the example directory itself.
        rdp.setFileId("");
        rdp.setThemeId(ExampleDataUtil.EXAMPLE_PATH);
        rdp.setFlowId("");
        File file = new File(ExampleDataUtil.getSeverFilePath(rdp));
        // If the Tempo home is unset, the path is "", which does not exist, so an empty list is
        // returned.
        if (!file.exists()) {
            return list;
        }
        File[] childrenFiles = file.listFiles();
        if (childrenFiles == null || childrenFiles.length == 0) {
            return list;
        }
        for (int i = 0; i < childrenFiles.length; i++) {
            String fileName = childrenFiles[i].getName();
            // Subdirectories and other extensions are skipped, and the extension check ignores
            // case.
            if (ExampleDataUtil.isTxtFile(fileName) || ExampleDataUtil.isExcelFile(fileName)) {
                list.add(fileName);
            }
        }
        // Natural String order, which is case-sensitive.
        Collections.sort(list);
        for (String listFileName : list) {
            list3.add(listFileName);
        }
        return list3;
	}
    /**
     * Builds a name that is not already taken by one of files, counting up from a single trailing
     * digit. For example, "data1.txt" with data1.txt and data2.txt present gives prefix "data",
     * start 1, and result "data3.txt". For "iris.txt", the last char 's' fails to parse, the whole
     * prefix is kept, and the result is "iris1.txt". Only one digit is read, so "data12.txt"
     * becomes base "data1" counting from 2. fileName must contain a dot.
     */
    public static String getNewFileName(File[] files,String fileName){
        if (files==null) {
            return fileName;
        }
        List<String> allFileNames = new ArrayList<String>();
        for (int i = 0; i < files.length; i++) {
        	allFileNames.add(files[i].getName());
		}
        String filePrefix = "";
        String fileSuffix = "";
        filePrefix = fileName.substring(0, fileName.lastIndexOf("."));
        fileSuffix = fileName.substring(fileName.lastIndexOf("."));
        String newFileNameTemp = filePrefix.substring(0, filePrefix.length()-1);
        int suffIndex = 1;
        try {
        	char lastChar = filePrefix.charAt(filePrefix.length()-1);
        	suffIndex = Integer.parseInt(lastChar+"");
		} catch (Exception e) {
			newFileNameTemp = filePrefix.substring(0, filePrefix.length());
		}
        while(allFileNames.contains(newFileNameTemp + suffIndex + fileSuffix)){
        	suffIndex++;
        }
        return newFileNameTemp + suffIndex + fileSuffix;
    }
	
	
    /**
     * 加载数据准备
     * 
     * @param params 参数
     * @param file
     * @return
     */
	@Override
	public Map<String, Object> getPrepareParams(Map<String, Object> params, MultipartFile file) {
		// The try-with-resources closes the stream. The bytes are fetched separately, and an
		// IOException yields null.
		try (InputStream inputStream = file.getInputStream()) {
			return getPrepareParamsHDFS(params,inputStream,file.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
    /**
     * 加载数据准备（生成Sheet）
     * 
     * @param params 参数
     * @param inputStream 文件流
     * @param hdfsfile 文件内容
     * @return 执行结果
     */
	@Override
	public Map<String, Object> getPrepareParamsHDFS(Map<String, Object> params, InputStream inputStream, byte[] hdfsfile) {
        // The params map must hold fileNameParam, themeId and fileIdParam. For text files the map
        // comes back empty.
        Map<String, Object> map = new HashMap<String, Object>();
        ReadDataParam rdp = new ReadDataParam();
        rdp.setFileName(params.get("fileNameParam").toString());
        rdp.setThemeId(params.get("themeId").toString());
        rdp.setFileId(params.get("fileIdParam").toString());
        try {
            if (ExampleDataUtil.isExcelFile(params.get("fileNameParam").toString())) {
                // .xlsx is read from the stream with the streaming parser, while .xls is read from
                // the byte array.
                if(params.get("fileNameParam").toString().endsWith(".xlsx")){
                    map.put("allSheet",ExcelStreamParser.getAllSheetName(inputStream));
                } else {
                    map.put("allSheet",ExcelParserUtil.getAllSheetName(hdfsfile));
                }
            }
        } catch (Exception e) {
            //出现异常,删除文件
            ExampleDataUtil.deleteFileOnServer(rdp);
            map.put("status", "error");
            map.put("msg", "parseError");
        }
        // After a parse failure allSheet stays unset and the map carries status "error".
        return map;
    }
}
