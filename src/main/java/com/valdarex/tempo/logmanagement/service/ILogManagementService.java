/*
 * Declares the log service operations: paged log and statistics listings, export, menu items, and
 * importing Log lists through a named table.
 */
package com.valdarex.tempo.logmanagement.service;

import com.valdarex.tempo.jpa.model.Log;
import com.valdarex.tempo.jpa.web.GridView;

import java.util.List;
import java.util.Map;

public interface ILogManagementService {
	public GridView listLogManagementByPager(Map queryMap);
	public Map<String, Object> export(Map queryMap) ;
	public void importLog(List<Log> data, String tableName);
	/**
	 * Returns the table name as a String, the type the import and drop methods take.
	 */
	public String createTempTable();
	public void dropTempTable(String tableName);
	public void import2TempoLog(String tableName);
	public GridView listLogStatisticsByPager(Map queryMap);
	public List<Map<String, Object>> getMenuItem(Map queryMap);
}
