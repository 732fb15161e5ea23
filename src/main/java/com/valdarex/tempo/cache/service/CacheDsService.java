/*
 * Spring service that returns the DAO's list of rows unchanged, each row a map from string keys to
 * values.
 */
package com.valdarex.tempo.cache.service;

import com.valdarex.tempo.cache.dao.CacheDsDao;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CacheDsService {

	@Autowired
	private CacheDsDao cacheDsDao;
	
	public List<Map<String, Object>> listDataSourceIds(){
		return cacheDsDao.listDataSourceIds();
	}
}
