/*
 * Queries on execution processes: log text, status record and unfinished applications.
 */
package com.valdarex.tempo.designer.mine.service;

import com.valdarex.tempo.mine.writemessage.model.AppInfo;

import java.util.List;
import java.util.Map;

public interface IMineProcessService {
	
	/**
	 * 返回日志文件
	 */
	String getExecuteLog(Map<String,String> param);
	
	/**
	 * FlowPublishWebService.status passes the execution id under "exid" and falls back to the
	 * process registry when this returns null.
	 */
	AppInfo getExecuteStatus(Map<String,String> param);
	
	List<String> getUnfinishedApp();
}
