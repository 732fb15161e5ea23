/*
 * Implements the log service by passing each call straight to the injected ILogManagementDao,
 * adding only a PageAble built from the query map for the two paged listings.
 */
package com.valdarex.tempo.logmanagement.service.impl;

import com.valdarex.tempo.jpa.model.Log;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.logmanagement.dao.ILogManagementDao;
import com.valdarex.tempo.logmanagement.service.ILogManagementService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LogManagementService implements ILogManagementService{

	/**
	 * Injected by Spring; every method delegates here, so the service keeps no state of its own.
	 */
	@Autowired
	private ILogManagementDao logManagementDao;
	
	
	@Override
	public GridView listLogManagementByPager(Map queryMap) {
		// The DAO receives the raw queryMap as well as the PageAble derived from it.
		PageAble pa = PageAble.createPage(queryMap);
		return logManagementDao.listLogManagementByPager(queryMap,pa);
	}
	@Override
	public GridView listLogStatisticsByPager(Map queryMap) {
		// Same pattern as the log listing, applied to the statistics query.
		PageAble pa = PageAble.createPage(queryMap);
		return logManagementDao.listLogStatisticsByPager(queryMap,pa);
	}
	@Override
	public Map<String, Object> export(Map queryMap) {
		// No paging here: the map goes to the DAO unchanged.
		return logManagementDao.export(queryMap);
	}
	@Override
	public void importLog(List<Log> data, String tableName) {
			logManagementDao.importLog(data,tableName);
	}
	@Override
	public String createTempTable() {
		return logManagementDao.createTempTable();
	}
	@Override
	public void dropTempTable(String tableName) {
		logManagementDao.dropTempTable(tableName);

	}
	@Override
	public void import2TempoLog(String tableName) {
		logManagementDao.import2TempoLog(tableName);
	}
	
	@Override
	public List<Map<String, Object>> getMenuItem(Map queryMap) {
		return logManagementDao.getMenuItem(queryMap);
	}
}
