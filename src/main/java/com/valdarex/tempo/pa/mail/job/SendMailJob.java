/*
 * Quartz job body that starts a new mail detection through the "detectMailService" bean, unless
 * the cached send status shows that a previous run is still busy.
 */
package com.valdarex.tempo.pa.mail.job;

import com.valdarex.tempo.pa.mail.mail.service.impl.DetectMailService;
import com.valdarex.tempo.schedule.job.BaseJob;
import com.valdarex.tempo.syscache.service.SysCacheServiceFacade;
import com.valdarex.tempo.utils.MupBeanUtils;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;

public class SendMailJob extends BaseJob {
	private Logger logger = Logger.getLogger(SendMailJob.class);

	@Override
	public boolean executeJob(JobExecutionContext context, String logid) {
		Object isComplete = null;
		try {
			if (SysCacheServiceFacade.isExist("send_mail_status_cache")) {
				isComplete = SysCacheServiceFacade.get("send_mail_status_cache");
			}
			logger.info("系统缓存中的SEND_MAIL_STATUS_CACHE："+isComplete);
			// A missing cache entry or a value of 0 counts as idle. Any other number skips this
			// run but still returns true, and a non-numeric value throws, so the job returns
			// false.
			if (isComplete == null || Integer.parseInt(isComplete.toString()) == 0) {
				//只有在上一次跑定时任务结束后，才启动新的任务
				 DetectMailService detectMailService = (DetectMailService)MupBeanUtils.getBean("detectMailService");
				 detectMailService.newDetect();
			} 
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("发送邮件任务执行出错!",e);
			return false;
		}
	}
}
