/*
 * Implements the unfiltered SqlDataset read by running one HQL query through the injected base
 * DAO, keyed by Long.
 */
package com.valdarex.tempo.datasource.plugin.sqldataset.dao.impl;

import com.valdarex.tempo.datasource.plugin.sqldataset.dao.ISqlContainerDao;
import com.valdarex.tempo.datasource.plugin.sqldataset.model.SqlDataset;
import com.valdarex.tempo.jpa.dao.IBaseDao;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class SqlContainerDao implements ISqlContainerDao {

	/**
	 * HQL with no where clause, so the result holds every SqlDataset entity in the store.
	 */
	private static final String QUERY_ALL_SQLSET = "FROM SqlDataset";
	@Autowired
	private IBaseDao<SqlDataset,Long> sqlBaseDao;
	
	
	@Override
	public List<SqlDataset> queryAllSqlSet() {

		List<SqlDataset> sqlContainers = sqlBaseDao.list(QUERY_ALL_SQLSET);
		return sqlContainers;
	}

}
