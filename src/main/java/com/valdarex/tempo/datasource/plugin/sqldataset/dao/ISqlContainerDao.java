/*
 * Read contract for loading every stored SqlDataset without filtering.
 */
package com.valdarex.tempo.datasource.plugin.sqldataset.dao;

import com.valdarex.tempo.datasource.plugin.sqldataset.model.SqlDataset;

import java.util.List;

public interface ISqlContainerDao {

	/**
	 * @return  获取表中所有的sqlSet 
	 */
	
	public List<SqlDataset> queryAllSqlSet();
}
