package com.valdarex.tempo.logclear.service;

/**
 * Implemented by the "systemLogClearService" bean that ClearLogJob calls on each run.
 */
public interface ILogClearService {

	/**
	 * 清理日志
	 */
	public void clearLog();
}
