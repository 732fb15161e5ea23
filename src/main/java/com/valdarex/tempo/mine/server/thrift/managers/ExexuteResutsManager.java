/*
 * Keeps execution results in static memory, keyed by execution id, with a list recording insertion
 * order so the oldest ids can be evicted.
 */
package com.valdarex.tempo.mine.server.thrift.managers;

import com.valdarex.tempo.mine.server.thrift.ExecuteResultBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExexuteResutsManager {
	public static List<String> appExecutedExIdList = new ArrayList<String>();
	public static Map<String, ExecuteResultBean> appExecuteResultsMap = new HashMap<String, ExecuteResultBean>();

	/**
	 * Stores a result, keeping only about the latest 500 results.
	 */
	public static void put(String exeID, ExecuteResultBean results) {
		// Trims before adding: with 501 ids, 501 - 500 = 1 oldest id leaves both list and map,
		// then the new one is added, so the list holds at most 501 after a put.
		if (appExecutedExIdList.size() > 500) {
			List<String> listRemoved = new ArrayList<String>();
			for (int i = 0; i < appExecutedExIdList.size() - 500; i++) {
				appExecuteResultsMap.remove(appExecutedExIdList.get(i));
				listRemoved.add(appExecutedExIdList.get(i));
			}
			for (String exid : listRemoved) {
				appExecutedExIdList.remove(exid);
			}
		}
		appExecutedExIdList.add(exeID);
		appExecuteResultsMap.put(exeID, results);
	}

	public static ExecuteResultBean get(String exeId) {
		return appExecuteResultsMap.get(exeId);
	}

}
