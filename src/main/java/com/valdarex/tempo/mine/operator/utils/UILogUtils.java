/*
 * Writes running-state log entries for the node behind an execution. Each method builds a string
 * map of display values, casts execution.getActivity() to NodeImpl for its id, and calls
 * execution.log with a fixed code and the status RUNNING.
 */
package com.valdarex.tempo.mine.operator.utils;

import com.valdarex.tempo.mine.operator.Execution;
import com.valdarex.tempo.mine.operator.impl.NodeImpl;

import java.util.HashMap;
import java.util.Map;

public class UILogUtils {

	public static void logNullColumns(Execution execution, String missCols) throws Exception {
		Map<String, String> showLogs = new HashMap<String, String>();
		showLogs.put("tipNullColumns", missCols);
		// The cast throws ClassCastException if the activity is not a NodeImpl.
		NodeImpl node = (NodeImpl) execution.getActivity();
		execution.log(node.getId(), "", "RUN-L006", "RUNNING", showLogs);
	}
	
	public static void logRowAndColNums(Execution execution, String totalRowNum, String totalColNum) throws Exception {
		Map<String, String> showLogs = new HashMap<String, String>();
		showLogs.put("totalRowNum", totalRowNum);
		showLogs.put("totalColNum", totalColNum);
		NodeImpl node = (NodeImpl) execution.getActivity();
		execution.log(node.getId(), "", "RUN-L007", "RUNNING", showLogs);
	}
	
	public static void logEmptyData(Execution execution) throws Exception {
		Map<String, String> showLogs = new HashMap<String, String>();
		NodeImpl node = (NodeImpl) execution.getActivity();
		// The map stays empty, so the code alone carries the entry.
		execution.log(node.getId(), "", "DATASET-A000", "RUNNING", showLogs);
	}
}
