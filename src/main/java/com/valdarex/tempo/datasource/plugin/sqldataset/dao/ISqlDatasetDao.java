/*
 * Persistence contract for SqlDataset rows: filtered listing, insert, update and delete by id, and
 * update, delete and lookup by code, with each write reporting success as a boolean.
 */
package com.valdarex.tempo.datasource.plugin.sqldataset.dao;

import com.valdarex.tempo.datasource.plugin.sqldataset.model.SqlDataset;

import java.util.List;
import java.util.Map;

public interface ISqlDatasetDao {

	public List<SqlDataset> listSqlDataset(Map<String, String> params);

	public boolean insertSqlDataset(SqlDataset sqlDataset);

	public boolean updateSqlDataset(SqlDataset sqlDataset);

	public boolean deleteSqlDataset(String sqlDatasetId);

	public boolean updateSqlByCode(String sql,String code);
	
	/**
	 * 
	 * @Description 根据code更新sql和名称
	 * @param sql
	 * @param code
	 * @param name
	 * @return boolean
	 */
	public boolean updateSqlAndNameByCode(String sql,String code,String name);
	
	public boolean deleteSqlDatasetByCode(String code);
	
	/**
	 * 
	 * @Description 根据sql的code获取sql的信息
	 * @param code
	 * @return SqlDataset
	 */
	public SqlDataset querySqlDatasetByCode(String code);

}
