/*
 * Declares the two home-page chart list queries, each taking a parameter map and returning one map
 * per row.
 */
package com.valdarex.tempo.webapi.visualachieve.dao;

import java.util.List;
import java.util.Map;

public interface IVisualAchieveDao {

	/**
	 * 首页图表列表数据，查询可见图表
	 */
	public List<Map<String, Object>> page(Map<String, Object> param);

	/**
	 * 首页图表列表数据，查询收藏图表
	 */
	public List<Map<String, Object>> pageCollect(Map<String, Object> param);

}
