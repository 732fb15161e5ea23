/*
 * Service contract for saving, updating by code and deleting SQL datasets, with request data
 * passed as loose key-value maps.
 */
package com.valdarex.tempo.datasource.plugin.sqldataset.service;

import java.util.Map;

public interface ISqlDatasetService {

	Map<String, Object> saveSqlView(Map<String, Object> param);

	public boolean updateSqlByCode(String sql, String code);

	boolean deleteSqlDatasetByCode(Map<String, Object> param);

	/**
	 * 
	 * @Description sql数据集的新增或修改操作
	 * @param param
	 * @return Map<String,Object>
	 */
	public Map<String, Object> saveOrUpdateSqlView(Map<String, Object> param);

}
