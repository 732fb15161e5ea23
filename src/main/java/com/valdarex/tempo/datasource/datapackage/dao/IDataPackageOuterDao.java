package com.valdarex.tempo.datasource.datapackage.dao;

import java.util.List;
import java.util.Map;

/**
 * Each row is a map keyed by the SQL column aliases, which the service reads by name.
 */
public interface IDataPackageOuterDao {
	/**
	 * 查询表之间关联关系
	 * @param directionId
	 * @return
	 */
	public List<Map<String, Object>> queryTableRelationByDicId(String directionId);
	
	
	/**
	 * 查询表之间关联关系关键字段
	 * @param directionId
	 * @return
	 */
	public List<Map<String, Object>> queryTableRelationConnByDicId(String directionId);
	
	
	/**
	 * 通过表Id，查询到相应表的名称
	 * @param tableIds
	 * @return
	 */
	public List<Map<String, Object>> getTableByIds(List<String> tableIds);
	
	/**
	 * 通过表Id，查询到相应表的字段
	 * @param tableIds
	 * @return
	 */
	public List<Map<String, Object>> getColsByTableIds(List<String> tableIds);
	
}
