/*
 * Declares data access for scheduled trigger definitions (TriggerRole). It covers lookup, save and
 * removal, filtered paging and counting, and a duplicate-name check. Two methods read the
 * scheduler's own trigger rows for timing and running state.
 */
package com.valdarex.tempo.schedule.dao;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.schedule.model.TriggerRole;

import java.util.List;
import java.util.Map;

public interface ITriggerDao {
	
	List<TriggerRole> getEnableTriggers();
	
	TriggerRole getById(String id);
	
	TriggerRole update(TriggerRole trigger);
	
	TriggerRole insert(TriggerRole trigger);
	
	List<TriggerRole> getAll();
	
	GridView page(Map params, PageAble pageAble);
	
	long count(Map<String, Object> params);
	
	void matchTrigger(String jobId, TriggerRole trigger);

	void remove(String id);
	
	boolean isRunning(String id);
	
	boolean exist(TriggerRole trigger);
}
