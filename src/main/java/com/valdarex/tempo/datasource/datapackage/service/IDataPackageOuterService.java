package com.valdarex.tempo.datasource.datapackage.service;

import java.util.List;
import java.util.Map;

/**
 * Results are lists of row maps; column results leave out columns the data source's adapter does
 * not support.
 */
public interface IDataPackageOuterService {

	/**
	 * 获取目录下表关联关系及其关联键
	 * @param directionId
	 * @return
	 */
	public List<Map<String, Object>> getTableRelByDirectionId(String directionId);
	
	
	/**
	 * 获取所有表的字段
	 * @param tableIds
	 * @param datasourceCode
	 * @return
	 */
	public List<Map<String, Object>> getColsByTableIds(List<String> tableIds, String datasourceCode);
}
