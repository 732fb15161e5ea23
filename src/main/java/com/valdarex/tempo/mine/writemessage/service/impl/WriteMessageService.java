/*
 * Decides whether a status report or a log line for an execution gets stored. saveAppInfo records
 * a YARN application id once per execution, then refuses the report if any stored report of the
 * same exeId is KILLED or FINISHED. saveAppLog uses a separate finish rule, then either appends to
 * the execution's first stored log or inserts a new one.
 */
package com.valdarex.tempo.mine.writemessage.service.impl;

import com.valdarex.tempo.mine.server.yarncontrol.TempoMineYarnAppIdController;
import com.valdarex.tempo.mine.writemessage.dao.IAppInfoDao;
import com.valdarex.tempo.mine.writemessage.dao.IAppLogDao;
import com.valdarex.tempo.mine.writemessage.model.AppInfo;
import com.valdarex.tempo.mine.writemessage.model.AppLog;
import com.valdarex.tempo.mine.writemessage.service.IWriteMessageService;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.util.ConverterUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 任务日志信息服务
 */
@Service("writeMessageService")
public class WriteMessageService implements IWriteMessageService {
	
	public static final Logger LOGGER = Logger.getLogger(WriteMessageService.class);
	
	@Autowired
	private IAppLogDao appLogDao;
	
	@Autowired
	private IAppInfoDao appInfoDao;
	

	@Override
	public List<AppInfo> listAppInfo(){
		return null;
	}
	
	@Override
	public List<AppLog> listAppLog(){
		return null;
	}

	@Override
	public boolean saveAppInfo(AppInfo appInfo) {
		// 先把application id写入.tempoid；再保存到数据库
		if(StringUtils.isNotBlank(appInfo.getAppId())){
			// ConverterUtils.toApplicationId parses YARN's
			// application_<clusterTimestamp>_<sequence> form, so only ids with that prefix are
			// recorded.
			if(appInfo.getAppId().startsWith("application")){
				TempoMineYarnAppIdController ac = new TempoMineYarnAppIdController(appInfo.getExeId());
		    	// The first recorded id is kept. Because this runs before the status check, even a
		    	// report that gets refused can record an id.
		    	if(!ac.isExistAppId()){
		    		// 存储当前appId，以后跟踪这个应用都用这个appId
					ApplicationId applicationId = ConverterUtils.toApplicationId(appInfo.getAppId());
					ac.mixYarnId(applicationId);
			    	LOGGER.info("Write Application Id to .tempoid: " + appInfo.getAppId());
		    	}
			}
		}
		
		List<AppInfo> apps = appInfoDao.queryAppInfo(appInfo.getExeId());
		if(LOGGER.isInfoEnabled()){
			LOGGER.info(appInfo.getAppId()+" ready to update " + appInfo.getStatus());
		}
		// A single KILLED or FINISHED row blocks the save. With no earlier rows, the report is
		// always saved.
		for(AppInfo app : apps){
			if(LOGGER.isInfoEnabled()){
				LOGGER.info(app.getAppId()+" : " + app.getStatus());
			}
			// 如果这个工作流已经被杀掉或已完成，就不再更新这个工作流的任何状态信息
			if("KILLED".equals(app.getStatus()) || "FINISHED".equals(app.getStatus())){
				LOGGER.error("Flow already has completed, status update: " + app.getStatus() + ", want to : " + appInfo.getStatus());
				return false;
			}
		}
		
		return appInfoDao.saveAppInfo(appInfo);
	}

	@Override
	public boolean saveAppLog(AppLog appLog) {
		
		List<AppInfo> apps = appInfoDao.queryAppInfo(appLog.getExeId());
		// 工作流已经结束时，不再保存日志
		for(AppInfo app : apps){
			// && binds tighter than ||, so a FAILED report blocks every log except "forceKill",
			// and a FINISHED report blocks only "forceKill".
			if("FAILED".equals(app.getStatus()) && !"forceKill".equals(appLog.getId())|| 
					"FINISHED".equals(app.getStatus()) && "forceKill".equals(appLog.getId())){
				LOGGER.error("Flow already has completed, ignore save logs: " + app.getStatus());
				return false;
			}
		}
		
		List<AppLog> list = appLogDao.listAppLog(appLog.getExeId());
		boolean result = true;
		// The new message is appended to the first stored log with a comma, so "a" then "b" gives
		// "a,b". The log's time becomes the server's current time, not the reported time.
		if(list.size()>0){
			AppLog exitApplog = list.get(0);
			exitApplog.setMessage(exitApplog.getMessage() + "," + appLog.getMessage());
			exitApplog.setTime(new Date());
			result = updateAppLog(exitApplog);
		}else{
			result = appLogDao.saveAppLog(appLog);
		}
		return result;
	}
	
	private boolean updateAppLog(AppLog appLog){
		return appLogDao.updateAppLog(appLog);
	}
}
