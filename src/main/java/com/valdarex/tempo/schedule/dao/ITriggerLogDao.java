/*
 * Declares storage and queries for per-run trigger logs: saving and updating a row, fetching by
 * trigger or job name, latest and recent runs, success and failure counts, and grouped summaries.
 */
package com.valdarex.tempo.schedule.dao;

import com.valdarex.tempo.schedule.model.TriggerLog;

import java.util.List;

public interface ITriggerLogDao {

	boolean save(TriggerLog log);

	List<TriggerLog> listTiggerLogs(String id);

	public int successCount(String jobid);

	public int failCount(String jobid);

	public int lastCost(String id);

	List<TriggerLog> lastFiveLogs(String jobid);

	void udpate(TriggerLog log);

	TriggerLog getLog(String id);

	void removeByTriggerId(String id);
	
	TriggerLog getLastTriggerLog(String id);
	
	TriggerLog getLastLog(String name);

	List<Object> countSummary(List<String> jobIds);
}
