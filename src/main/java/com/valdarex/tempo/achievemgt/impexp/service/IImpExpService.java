/*
 * Contract for fetching the table and column metadata of a data source as result maps.
 */
package com.valdarex.tempo.achievemgt.impexp.service;

import java.util.Map;

public interface IImpExpService {

	public Map<String, Object> getTableInfo(Map<String, Object> paramMap);
	
	public Map<String, Object> getColumnInfo(Map<String, Object> paramMap);
	
}
