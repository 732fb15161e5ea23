package com.valdarex.tempo.logclear.dao;

/**
 * The date string is the cutoff for deleting log rows.
 */
public interface ILogClearDao {

	/**
	 * 清理日志
	 * @param date
	 */ 
	 void clearLog(String date);
}
