/*
 * Implements the trigger-log service by handing most calls straight to the injected ITriggerLogDao
 * and returning its result unchanged. Rules such as which logs count as successful, failed or last
 * are therefore decided in the DAO, and this class adds no checks or caching of its own.
 */
package com.valdarex.tempo.schedule.service.impl;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.schedule.dao.ITriggerLogDao;
import com.valdarex.tempo.schedule.model.TriggerLog;
import com.valdarex.tempo.schedule.service.ITriggerLogService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TriggerLogServiceImpl implements ITriggerLogService {

	/**
	 * Injected by Spring, so every delegating method needs the class to be obtained as a Spring
	 * bean rather than constructed directly.
	 */
	@Autowired
	private ITriggerLogDao triggerLogDao;

	@Override
	public long count(Map<String, Object> param) {
		return 0;
	}

	@Override
	public boolean create(TriggerLog trigger) {
		// The DAO's boolean result from save becomes the result of create.
		return triggerLogDao.save(trigger);
	}

	@Override
	public GridView page(Map params) {
		return null;
	}

	@Override
	public List<TriggerLog> listTiggerLogs(String triggerId) {
		return triggerLogDao.listTiggerLogs(triggerId);
	}

	@Override
	public int successCount(String jobid) {
		return triggerLogDao.successCount(jobid);
	}

	@Override
	public int failCount(String jobid) {
		return triggerLogDao.failCount(jobid);
	}

	@Override
	public int lastCost(String id) {
		return triggerLogDao.lastCost(id);
	}

	@Override
	public List<TriggerLog> lastFiveLogs(String id) {
		return triggerLogDao.lastFiveLogs(id);
	}

	@Override
	public void update(TriggerLog triggerLog) {
		// Delegates to the DAO method spelled udpate.
		triggerLogDao.udpate(triggerLog);
	}

	@Override
	public TriggerLog getLog(String id) {
		return triggerLogDao.getLog(id);
	}

	@Override
	public void removeByTriggerId(String id) {
		// Deletes every log the DAO holds for this trigger id; TriggerServiceImpl calls it after
		// deleting the trigger record.
		triggerLogDao.removeByTriggerId(id);
		
	}

	@Override
	public TriggerLog getLastTriggerLog(String id) {
		TriggerLog log = triggerLogDao.getLastTriggerLog(id);
		return log;
	}

	@Override
	public TriggerLog getLastLog(String name) {
		return triggerLogDao.getLastLog(name);
	}

	@Override
	public List<Object> countSummary(List<String> jobIds) {
		// The job id list reaches the DAO unchanged, and the untyped rows it returns are passed
		// back as they are.
		return triggerLogDao.countSummary(jobIds);
	}
	
}
