package com.valdarex.tempo.datasource.plugin.metadata.service;

import com.valdarex.tempo.datasource.plugin.metadata.model.MetaDataModel;

import java.util.List;
import java.util.Map;

/**
 * Results carry flag and data, or msg on failure; paged calls add isNeedPage and currentNum, the
 * start of the next 1000-row page.
 */
public interface ILoadMetadataService {

	/**
	 * 加载所有表
	 * 包含：分页加载(返回部分分页数据和下次分页起始位置),搜索加载(根据筛选条件加载),加载排序
	 * @param metaDataModel
	 * @return
	 */
	public Map<String,Object> loadTable(MetaDataModel metaDataModel);
	
	/**
	 * 根据数据模型加载所有表
	 * 根据数据库加载所有表
	 * @param metaDataModel
	 * @return
	 */
	public Map<String,Object> loadTableWithModel(MetaDataModel metaDataModel);
	
	/**
	 * 数据加载根据SQL规则加载规则节点
	 * @param metaDataModel
	 * @return
	 */
	public Map<String,Object> loadTableWithSqlAndRule(MetaDataModel metaDataModel);
	
	/**
	 * 根据权限加载数据表
	 * @param metaDataModel
	 * @return
	 */
	public Map<String,Object> loadTableWithPermssion(MetaDataModel metaDataModel); 
	/**
	 * 根据接口传过来的数据集(String)，返回拼音索引
	 * @param targetList
	 * @return
	 */
	public Map<String,Object> getDataSortNumber(List<String> targetList);
}
