/*
 * Runs a fixed native SQL query through the injected IBaseDao that selects every ID in
 * PF_TEMPO_DATASOURCE as DSID. It returns one map per row.
 */
package com.valdarex.tempo.cache.dao;

import com.valdarex.tempo.jpa.dao.IBaseDao;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 *  Queries the IDs of all data sources.
 */

@Repository
public class CacheDsDao {

	@Autowired
	private IBaseDao<String,String> baseDao;

	private static final String QUERY_DATASOURCE_IDS = "SELECT ID AS DSID FROM PF_TEMPO_DATASOURCE WHERE 1=1";
	
	public List<Map<String,Object>> listDataSourceIds() {
		// Nothing is appended to the query, so the StringBuffer holds exactly the constant and
		// every row is returned.
		StringBuffer queryIds = new StringBuffer(QUERY_DATASOURCE_IDS);
		List<Map<String, Object>> list = baseDao.findByNativeSQLToListMap(queryIds.toString());
		return list;
	}
	
}
