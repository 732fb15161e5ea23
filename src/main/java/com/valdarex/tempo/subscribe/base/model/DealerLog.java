/*
 * Keeps log entries in insertion order, each keyed by a unique millisecond timestamp.
 */
package com.valdarex.tempo.subscribe.base.model;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 
 * @Description: 任务日志
 *
 */
public class DealerLog {
	protected Map<Long, Object> logs = new LinkedHashMap<Long, Object>();

	public DealerLog() {
		super();
		this.lastLogDate = System.currentTimeMillis();
	}

	private long lastLogDate = 0;

	/**
	 * Keys never fall below the last key used and are bumped by one on a collision; e.g. two logs
	 * in millisecond 1000 get keys 1000 and 1001.
	 */
	public synchronized void addLog(Object log) {
		long key = System.currentTimeMillis();
		if (key < lastLogDate) {
			key = lastLogDate;
		}
		while (logs.containsKey(key)) {
			key += 1;
		}
		logs.put(key, log);
		lastLogDate = key;
	}

	public Collection<Object> getLogs() {
		return logs.values();
	}

	public void clear() {
		this.logs.clear();
	}
}
