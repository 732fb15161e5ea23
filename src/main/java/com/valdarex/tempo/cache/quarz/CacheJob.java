/*
 * A Quartz job that clears the cache only when caching is enabled and the cache type equals
 * "ehcache" exactly, case-sensitive. For any other type it does nothing. CacheSchedulerService
 * schedules it by passing CacheJob.class to initJob.
 */
package com.valdarex.tempo.cache.quarz;

import com.valdarex.tempo.cache.service.CacheServiceFacade;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class CacheJob implements Job {

    
	private Logger logger = Logger.getLogger(CacheJob.class);

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
        if (CacheServiceFacade.isCacheEnabled()&&"ehcache".equals(CacheServiceFacade.getCacheType())) {
            CacheServiceFacade.clear();
            logger.info("本地缓存清理任务执行清理完毕！");
        }
    }
}
