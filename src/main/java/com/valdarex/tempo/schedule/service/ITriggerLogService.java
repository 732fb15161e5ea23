/*
 * Contract for saving, updating, reading, counting and deleting trigger run logs, looked up by
 * trigger or job id or by name, together with summary counts over a list of jobs.
 */
package com.valdarex.tempo.schedule.service;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.schedule.model.TriggerLog;

import java.util.List;
import java.util.Map;

public interface ITriggerLogService {

	long count(Map<String, Object> param);

	boolean create(TriggerLog trigger);

	GridView page(Map params);

	List<TriggerLog> listTiggerLogs(String triggerId);

	int successCount(String jobid);

	int failCount(String jobid);

	int lastCost(String id);

	List<TriggerLog> lastFiveLogs(String id);

	void update(TriggerLog triggerLog);

	TriggerLog getLog(String id);

	/**
	 * TriggerServiceImpl calls this when it deletes a trigger record, so the trigger's logs go
	 * with it.
	 */
	void removeByTriggerId(String id);

	TriggerLog getLastTriggerLog(String id);

	TriggerLog getLastLog(String name);

	List<Object> countSummary(List<String> jobs);

}
