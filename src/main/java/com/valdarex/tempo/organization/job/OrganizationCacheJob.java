/*
 * Quartz job body that reloads the organization cache by calling init on the initOrgCache bean.
 */
package com.valdarex.tempo.organization.job;

import com.valdarex.tempo.schedule.job.BaseJob;
import com.valdarex.tempo.utils.MupBeanUtils;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;

/**
 * 
 * @类功能说明：组织机构的缓存加载器
 */
public class OrganizationCacheJob  extends BaseJob{
	private Logger logger = Logger.getLogger(OrganizationCacheJob.class);
	@Override
	public boolean executeJob(JobExecutionContext context, String logid) {
		logger.info("开始加载组织机构");
		// Looked up by the name given in InitOrgCache's @Service annotation.
		InitOrgCache cache = (InitOrgCache)MupBeanUtils.getBean("initOrgCache");
		cache.init();
		logger.info("组织机构加载完成");
		// Reached only if init does not throw.
		return true;
	}

}
