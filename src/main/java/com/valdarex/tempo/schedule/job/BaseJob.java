/*
 * Wraps each scheduled job run by recording a TriggerLog row before and after the subclass's
 * executeJob, then optionally asks the scheduler to refire a failed run. The log is created first
 * so its id can be passed to executeJob. Afterwards it is updated with the result and the elapsed
 * time.
 */
package com.valdarex.tempo.schedule.job;

import com.valdarex.tempo.schedule.model.TriggerLog;
import com.valdarex.tempo.schedule.service.ITriggerLogService;
import com.valdarex.tempo.utils.MupBeanUtils;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.InterruptableJob;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Trigger;
import org.quartz.UnableToInterruptJobException;

/**
 *
 *         定义任务的使用必须继承该类
 *
 */
@DisallowConcurrentExecution /**让一个具体的Job的实现类不允许并发执行*/
public abstract class BaseJob implements InterruptableJob {

	private Logger logger = Logger.getLogger(BaseJob.class);


	/**
	 * 任务执行
	 */
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		Trigger trigger = context.getTrigger();
		String jobId = trigger.getJobKey().getName(); 		/**获取Trigger中的身份JobKey*/
		String triggerId = trigger.getKey().getName();		/**获得TriggerKey*/

		TriggerLog log = new TriggerLog();
		Date start = context.getFireTime();				/**返回调度开始时间*/
		log.setRunTime(start);
		JobDataMap jdm = trigger.getJobDataMap();			/**获取Map*/
		// A triggerId entry in the trigger's data map takes precedence over the trigger key name
		// as the logged trigger id.
		if (jdm != null) {
			Object tid = jdm.get("triggerId");
			if (tid != null) {
				triggerId = tid.toString();
			}
		}
		//获取定时任务的自定义的数据
		JobDataMap jm = context.getJobDetail().getJobDataMap();

		log.setTrigid(triggerId);/**Trigger对象的ID*/
		log.setJobName(jobId);   /**Job的名称*/
		ITriggerLogService triggerLogService = MupBeanUtils.getBean(ITriggerLogService.class);
		triggerLogService.create(log);
		int result = executeJob(context, log.getId()) ? 1 : 0;
		log.setRunResult(result);
		// Elapsed time is in milliseconds from the fire time. The log message shows whole seconds,
		// so 2500 ms prints as 2.
		long cost = new Date().getTime() - start.getTime();
		logger.info("任务执行花费" + cost / 1000 + "秒");
		log.setSpendTime(cost);
		triggerLogService.update(log);

		//获取还是否要重试的配置
		Integer retry = null;
		String retryStr = (String)jm.get("retryNum");
		if(StringUtils.isNotBlank(retryStr)) {
			// A missing or non-numeric retryNum leaves retry null, which disables retrying.
			try {
				retry = Integer.parseInt(retryStr);
			} catch (Exception e) {
			}
		}
		//失败重试, result为1代表成功, 0代表失败
		Integer hasRetryNum = (Integer)context.get("hasRetryNum");
		//retry: 需要重试几次
		if(retry != null && result == 0) {
			// Example with retryNum "2": failures set the counter to 1 and then 2, and each
			// refires after a 5 second pause. A third failure sets it to 3, which exceeds 2, so
			// only the end message is logged.
			context.put("hasRetryNum", hasRetryNum==null? 1 : hasRetryNum+1);
			hasRetryNum = (Integer)context.get("hasRetryNum");
			if(hasRetryNum <= retry) {
				JobExecutionException j = new JobExecutionException(String.format("任务执行出错重试, 重试第 %s 次", hasRetryNum));
				j.setRefireImmediately(true);
				logger.error(String.format("任务执行出错重试, 重试第 %s 次, 总共%s 次", hasRetryNum, retry));
				try {
					//休息5秒后再重新执行
					Thread.sleep(5 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				throw j;
			}
			logger.error(String.format("任务执行出错重试, 重试 %s 次, 总共%s 次, 重试结束", hasRetryNum, retry));
		}

	}

	/**
	 * 执行自定义的job接口
	 */
	public abstract boolean executeJob(JobExecutionContext context, String logId);

	public void interrupt() throws UnableToInterruptJobException {

	}

}
