package com.valdarex.tempo.mine.writemessage.service;

import com.valdarex.tempo.mine.writemessage.model.AppInfo;
import com.valdarex.tempo.mine.writemessage.model.AppLog;

import java.util.List;

/**
 * 任务日志信息服务
 */
public interface IWriteMessageService {
	
	/**
	 * 查询存储的appInfo
	 */
	List<AppInfo> listAppInfo();
	/**
	 * 查询存储的appLog
	 */
	public List<AppLog> listAppLog();

	/**
	 * 插入AppInfo信息
	 * @param appInfo
	 * @return
	 */
	boolean saveAppInfo(AppInfo appInfo);
	
	/**
	 * 插入appLog信息
	 * @param appLog
	 */
	boolean saveAppLog(AppLog appLog);
}
