/*
 * Contract for exporters. One call builds a workbook for a request and response, either online or
 * offline under a file id. Another call packs files into a zip and downloads it.
 */
package com.valdarex.tempo.chart.grid.service;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IDataExporter<T> {

	/**
	 * 
	 * 描述: 创建WB
	 */
	public void createWb(HttpServletRequest request, HttpServletResponse response,boolean isOffline,String fileId);

	
	
	/**
	 * 
	 * 描述: 打包并下载文件
	 */
	public void zipFileAndDownload(HttpServletRequest request, HttpServletResponse response);
	
 

}
