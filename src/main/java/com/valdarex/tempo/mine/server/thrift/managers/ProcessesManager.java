/*
 * Tracks running processes by execution id in a synchronized static map so they can be stopped by
 * id.
 */
package com.valdarex.tempo.mine.server.thrift.managers;

import com.valdarex.tempo.mine.base.config.Configuration;
import com.valdarex.tempo.mine.operator.impl.ProcessImpl;
import com.valdarex.tempo.mine.server.thrift.exception.TNotFoundInExcutingProcessException;
import com.valdarex.tempo.mine.server.thrift.sparkutils.SparkUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ProcessesManager {
	static Map<String, ProcessImpl> currRuningProcesses = Collections.synchronizedMap(new HashMap<String, ProcessImpl>());

	public static void put(String exeId, ProcessImpl process) {
		currRuningProcesses.put(exeId, process);
	}

	public static void remove(String exeId) {
		currRuningProcesses.remove(exeId);
	}

	/**
	 * Aborts the process and cancels all Spark jobs through SparkUtils but leaves the map entry,
	 * so remove must still be called. An unknown id throws with the id as message and this
	 * service's port.
	 */
	public static void stop(String exeId) throws TNotFoundInExcutingProcessException {
		ProcessImpl process = currRuningProcesses.get(exeId);
		if(null!=process){
			process.abort();
			SparkUtils.cancelAllJobs();
		}else{
			throw new TNotFoundInExcutingProcessException(exeId, ":"+Configuration.getServicePort());
		}
	}
}
