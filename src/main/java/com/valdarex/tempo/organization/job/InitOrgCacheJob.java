/*
 * Registers a Quartz job that runs OrganizationCacheJob on a daily cron schedule, through
 * QuartzManagerService, once the Spring bean is set up. It passes the job and trigger ids and
 * their groups from the constants.
 */
package com.valdarex.tempo.organization.job;

import com.valdarex.tempo.quartz.service.QuartzManagerService;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 
 * @类功能说明：系统启动时调用组织结构的缓存器
 */
@Service
public class InitOrgCacheJob {

	private Logger logger = Logger.getLogger(InitOrgCacheJob.class);
	
	/**
	 * 初始化组织机构加载任务的id
	 */
	public static final String ORGANIZATION_CACHE_JOB_ID = "ORGANIZATION_CACHE_JOB_ID";
	/**
	 * 初始化组织机构加载任务的id的分组
	 */
	public static final String ORGANIZATION_CACHE_JOB_GROUPID = "ORGANIZATION_CACHE_JOB_GROUPID";
	/**
	 * 加载组织机构缓存任务的的触发器id
	 */
	public static final String ORGANIZATION_CACHE_TRIGGER_ID ="ORGANIZATION_CACHE_TRIGGER_ID";
	/**
	 * 加载组织机构缓存任务的的触发器分组的id
	 */
	public static final String ORGANIZATION_CACHE_TRIGGER_GROUPID = "ORGANIZATION_CACHE_TRIGGER_GROUPID";

	@Autowired
	private QuartzManagerService quartzManagerService;

	/**
	 * Runs after injection, so quartzManagerService is set when initJob is called.
	 */
	@PostConstruct
	public void init() {
		// Exceptions are logged and not rethrown, so a scheduling failure does not stop the bean
		// from being created.
		try {
			// Quartz fields are second 0, minute 0, hour 0: it fires once a day at 00:00:00.
			String cronExpression = "0 0 0 * * ?";
			quartzManagerService.initJob(ORGANIZATION_CACHE_JOB_ID, ORGANIZATION_CACHE_JOB_GROUPID, ORGANIZATION_CACHE_TRIGGER_ID,
					ORGANIZATION_CACHE_TRIGGER_GROUPID,OrganizationCacheJob.class,cronExpression);
			logger.info("组织机构缓存任务初始化启动完成！");
		} catch (Exception e) {
			logger.error("组织机构缓存任务初始化启动失败！", e);
		}
	}

}
