/*
 * Registers or removes the online-session logging job depending on a configuration switch. When
 * the property is exactly "true", the job is registered with a fixed five-minute cron rule. Any
 * other value, including a missing property, removes the job under the same job and trigger keys.
 */
package com.valdarex.tempo.job;

import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.quartz.service.QuartzManagerService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("paxcOnlineSessionLogJobInit")
public class PAXCOnlineSessionLogJobInit {
	
	private Logger logger = Logger.getLogger(PAXCOnlineSessionLogJobInit.class);

	/**
	 * These four keys identify the job and its trigger for both registration and removal, so both
	 * calls must use the same values.
	 */
	public static final String PACX_ONLINE_SESSION_LOG_JOB_ID = "PACX_ONLINE_SESSION_LOG_JOB_ID";
	public static final String PACX_ONLINE_SESSION_LOG_JOB_GROUPID = "PACX_ONLINE_SESSION_LOG_JOB_GROUPID";
	public static final String PACX_ONLINE_SESSION_LOG_TRIGGER_ID = "PACX_ONLINE_SESSION_LOG_TRIGGER_ID";
	public static final String PACX_ONLINE_SESSION_LOG_TRIGGER_GROUPID = "PACX_ONLINE_SESSION_LOG_TRIGGER_GROUPID";
	
	@Autowired
	private QuartzManagerService quartzManagerService;
	
	public void initOnlineSessionLogJob(){
		try{
			String enbaleLog = LoadProperties.getPro("tempo_pacx_log_online_session_num");
			if("true".equals(enbaleLog)){
				String cronExpression = getCronString();
				quartzManagerService.initJob(PACX_ONLINE_SESSION_LOG_JOB_ID, PACX_ONLINE_SESSION_LOG_JOB_GROUPID, 
						PACX_ONLINE_SESSION_LOG_TRIGGER_ID, PACX_ONLINE_SESSION_LOG_TRIGGER_GROUPID,
						PAXCOnlineSessionLogJob.class, cronExpression);
				logger.info("打印在线session日志任务初始化启动完成！");
			}else{
				quartzManagerService.removeJob(PACX_ONLINE_SESSION_LOG_JOB_ID, PACX_ONLINE_SESSION_LOG_JOB_GROUPID, 
						PACX_ONLINE_SESSION_LOG_TRIGGER_ID, PACX_ONLINE_SESSION_LOG_TRIGGER_GROUPID);
			}
		}catch(Exception e){
			// Failures are logged and not rethrown, so the caller carries on without the job.
			logger.error("打印在线session日志任务初始化启动失败！", e);
		}
	}
	
	private String getCronString() {
		String timeValue = "5";
		// Quartz fields are seconds, minutes, hours, day, month and weekday, so "0 0/5 * * * ?"
		// fires at second 0 of minutes 0, 5, 10 and so on, every hour.
		String cronstr = "0 0/"+timeValue+" * * * ?";
		logger.info("打印在线session日志调度规则："+cronstr);
		return cronstr;
	
	}
	
}
