/*
 * Contract for keeping TriggerRole records and their Quartz jobs in step: storing and paging
 * records, then scheduling, pausing, restarting, firing, updating and removing their jobs. Each
 * scheduler operation comes in two forms, one where the caller names the job and its group and one
 * keyed by the trigger id alone.
 */
package com.valdarex.tempo.schedule.service;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.schedule.model.TriggerRole;

import java.util.Date;
import java.util.Map;

import org.quartz.Job;

public interface ITriggerService {
	long count( Map<String,Object> param );
	
	boolean create( TriggerRole record );
	
	boolean exist( TriggerRole record );
	
	boolean update( TriggerRole record );

	GridView page(Map<String,Object> params);

	/**
	 * The job name, group and class come from the caller, while the schedule comes from the stored
	 * record with this id.
	 */
	void run(String id, String jobName, String jobGroupName, Class<? extends Job> jobClass);

	void remove(String id, String jobName, String jobGroupName);

	void matchTrigger(String jobid,TriggerRole trigger);

	void removeTriggerRole(String id, String jobName, String jobGroupName);

	void pauseTrigger(String id, String jobName, String jobGroupName);

	void restartTrigger(String id, String jobName, String jobGroupName);

	void updateTriggerRole(TriggerRole triggerRole, String jobName, String jobGroupName, Class<? extends Job> jobClass);

	void manualJob(String id, String jobName, String jobGroupName);

	void delete(String id);

	/**
	 * Schedules the given object under a job name and group that the implementation derives from
	 * its id.
	 */
	void run(TriggerRole trigger);

	boolean stop(String id);

	void pauseJob(String id);

	void manualJob(String id);

	void restartJob(String id);

	void updateTriggerRole(TriggerRole trigger);

	boolean isRunning(String id);

	/**
	 * Gives the scheduler's next fire time for the trigger, as opposed to values kept on the
	 * stored record.
	 */
	Date getNextTriggerTime(TriggerRole trigger);

	/**
	 * 验证triggerId和triggerGroup是否已经存在了
	 * 
	 * @param triggerId
	 * @param triggerGroup
	 */
	boolean isStoredJob(String triggerId, String triggerGroup);
}
