/*
 * Thin service that returns every stored SqlDataset by delegating to the container DAO's
 * unfiltered query, adding no filtering or caching of its own.
 */
package com.valdarex.tempo.datasource.plugin.sqldataset.service.impl;

import com.valdarex.tempo.datasource.plugin.sqldataset.dao.ISqlContainerDao;
import com.valdarex.tempo.datasource.plugin.sqldataset.model.SqlDataset;
import com.valdarex.tempo.datasource.plugin.sqldataset.service.ISqlContainerService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SqlContainerService implements ISqlContainerService {
	@Autowired
	ISqlContainerDao sqlContainerDao;

	@Override
	public List<SqlDataset> getAllSqlSet() {
		return sqlContainerDao.queryAllSqlSet();
	}

}
