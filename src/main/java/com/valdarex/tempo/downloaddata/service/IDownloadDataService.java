/*
 * Contract for exporting table data: download writes to the response, offlineDownload returns an
 * OffLineFileBean describing a stored export, and saveOffLineFileInfo persists such a bean.
 */
package com.valdarex.tempo.downloaddata.service;

import com.valdarex.tempo.designer.bicommon.common.bean.OffLineFileBean;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IDownloadDataService {

	/**
	 * 下载数据
	 * 
	 * @param request
	 * @param response
	 */
	void download(HttpServletRequest request, HttpServletResponse response);
	
	/**
	 * 离线下载
	 * @param request
	 * @param response
	 * @param params
	 */
	public OffLineFileBean offlineDownload(HttpServletRequest request, HttpServletResponse response, Map<String, Object> params);
	
	
	public void saveOffLineFileInfo(OffLineFileBean fileInfo);

}
