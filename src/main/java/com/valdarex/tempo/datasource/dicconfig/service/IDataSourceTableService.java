/*
 * Declares the lookups that dictionary configuration makes against data sources: listing active or
 * non-MM data sources, loading table metadata, describing a source's tables or columns, and
 * counting the rows an SQL query returns.
 */
package com.valdarex.tempo.datasource.dicconfig.service;

import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.plugin.metadata.model.MetaDataModel;
import com.valdarex.tempo.oda.ODAException;

import java.util.List;
import java.util.Map;

public interface IDataSourceTableService {

	Map<String,Object> loadTable(MetaDataModel metaDataModel);
	
	List<DataSourceModel> loadDataSource(Map<String, String> params);

	List<DataSourceModel> loadNonMMDataSource(Map<String, String> params);

	/**
	 * With no tableName in param, the implementation here lists the tables. Otherwise it lists
	 * that table's columns.
	 */
	List<Map<String, Object>> findTableInfo(Map<String, Object> param) throws ODAException;
	
	Map<String,Object> getSqlDataCount(Map<String, Object> param) throws ODAException;
	
	
}
