/*
 * Scheduled job that hands log cleanup to a service bean fetched by name on each run.
 */
package com.valdarex.tempo.logclear.job;

import com.valdarex.tempo.logclear.service.ILogClearService;
import com.valdarex.tempo.schedule.job.BaseJob;
import com.valdarex.tempo.utils.MupBeanUtils;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;

/**
 * 清理日志job
 */
public class ClearLogJob extends BaseJob {

	/**
	 * log
	 */
	private Logger logger = Logger.getLogger(ClearLogJob.class);
	
	/**
	 * 执行任务
	 */
	@Override
	public boolean executeJob(JobExecutionContext context, String logid) {
		// The lookup sits outside the try, so a failure to obtain the bean propagates instead of
		// being logged.
		ILogClearService logClearService = (ILogClearService) MupBeanUtils.getBean("systemLogClearService");
		try {
			logClearService.clearLog();
		} catch (Exception e) {
			logger.error("清理日志调度执行报错",e);
		}
		
		logger.info("##################清理日志调度执行完成##################");
		// True is returned even when cleanup threw, because the catch only logs.
		return true;
	}

}
