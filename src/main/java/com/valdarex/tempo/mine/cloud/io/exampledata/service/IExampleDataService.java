/*
 * Contract for reading example data files and preparing uploaded files. readCol and readColHDFS
 * return a result map that carries a status and msg, listFiles returns file names, and the two
 * prepare methods return the sheet names of an uploaded workbook.
 */
package com.valdarex.tempo.mine.cloud.io.exampledata.service;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

public interface IExampleDataService {



    /**
     * 获取数据文件
     * 
     * @param params 参数
     * @return
     */
    public Map<String, Object> readCol(Map<String, Object> params);



    /**
     * 获取数据文件
     * 
     * @param params 参数
     * @return
     */
    public Map<String, Object> readColHDFS(Map<String, Object> params);
    
  
    
	List<String> listFiles(Map<String, Object> params);





	/**
	 * Takes an uploaded multipart file, as opposed to the raw stream and bytes below.
	 */
	Map<String, Object> getPrepareParams(Map<String, Object> params, MultipartFile file);



  



	/**
	 * Takes both a stream and the full byte content, so either form can be parsed.
	 */
	Map<String, Object> getPrepareParamsHDFS(Map<String, Object> params, InputStream inputStream, byte[] hdfsfile);


    

}
