/*
 * Registers the log-cleanup job with the scheduler once the bean is built, using a cron rule from
 * the params configuration. A missing rule or the value "0" leaves the job unregistered. Unlike
 * the session-log initializer, nothing is removed in that case.
 */
package com.valdarex.tempo.logclear.job;

import com.valdarex.tempo.quartz.service.QuartzManagerService;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 日志清理初始化器
 *
 */
@Service
public class InitClearLogJob {
	/**
	 * log
	 */
	private Logger logger = Logger.getLogger(InitClearLogJob.class);
	/**
	 * 执行策略
	 */
	@Value("#{params['tempo_log_clear_job_execute_rule']}")
	private String executeRule;
	  
	public static final String CLEAR_SYSATEM_LOG_JOB_ID = "CLEAR_SYSATEM_LOG_JOB_ID";
	public static final String CLEAR_SYSATEM_LOG_JOB_GROUPID = "CLEAR_SYSATEM_LOG_JOB_GROUPID";
	public static final String CLEAR_SYSATEM_LOG_TRIGGER_ID = "CLEAR_SYSATEM_LOG_TRIGGER_ID";
	public static final String CLEAR_SYSATEM_LOG_TRIGGER_GROUPID = "CLEAR_SYSATEM_LOG_TRIGGER_GROUPID";
	@Autowired
	private QuartzManagerService quartzManagerService;
	
	/**
	 * 初始化调度任务
	 */
	@PostConstruct
	public void init(){
		try {
			// Any other value is passed straight through as the cron expression for the trigger.
			if(executeRule!=null&&!"0".equals(executeRule)){
				quartzManagerService.initJob(CLEAR_SYSATEM_LOG_JOB_ID, CLEAR_SYSATEM_LOG_JOB_GROUPID, 
						CLEAR_SYSATEM_LOG_TRIGGER_ID, CLEAR_SYSATEM_LOG_TRIGGER_GROUPID,
						ClearLogJob.class, executeRule);
				
				logger.info("日志清理任务初始化启动完成！");
			}
		} catch (Exception e) {
			// Errors are only logged, so bean creation still succeeds without a scheduled job.
			logger.error("日志清理任务初始化启动失败！",e);
		}
		
	}
	
	public String getExecuteRule() {
		return executeRule;
	}

	/**
	 * Setting the rule after init has run does not reschedule anything, because init reads it only
	 * once.
	 */
	public void setExecuteRule(String executeRule) {
		this.executeRule = executeRule;
	}
}
