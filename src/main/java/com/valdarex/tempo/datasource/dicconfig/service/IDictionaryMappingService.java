/*
 * Declares the operations on dictionary mappings, which tie a source table's column to a
 * dictionary table configuration. They cover paged and full listing, and lookup by id, source,
 * source table, source data source or configuration ids. They also cover save, update and delete,
 * listing the tables a data source has mappings for, and listing the columns of a table that are
 * still free to map.
 */
package com.valdarex.tempo.datasource.dicconfig.service;

import com.valdarex.tempo.datasource.dicconfig.model.DictionaryMapping;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.oda.ODAException;

import java.util.List;
import java.util.Map;

/**
 * 字典映射接口
 */

public interface IDictionaryMappingService  {

	/**
	 * Returns one page; the implementation reads the paging settings from the same params map that
	 * holds the filters.
	 */
	GridView list(Map params);

	List<DictionaryMapping> listAll(Map params);

	DictionaryMapping getById(String id);

	DictionaryMapping getBySrc(Map params);

	DictionaryMapping save(DictionaryMapping dm) throws Exception;

	Boolean deleteByIds(String[] ids)  throws Exception;
	
	List<DictionaryMapping> getBySrcTable(Map params);
	
	List<DictionaryMapping> getBySrcDsId(String srcDataSourceId);
	/**
	 * 根据源字段对应的字典表配置信息获取源表和源字段
	 * @param ids 字典表配置的唯一ID集合
	 */
	List<DictionaryMapping> getByDicTableConfig(List<String> ids);
	
	Boolean update(DictionaryMapping mapping);
	
	/**
	 * 根据数据源ID 获取映射表中记录的表
	 * @param dsId
	 * @param tenancyId
	 * @return
	 */
	List<Map<String, Object>> getTableByDsId(String dsId,String tenancyId);
	
	/**
	 * 根据数据源ID,catalog,schema,tableName 获取表的字段集合 (排除已映射字段和日期类型)
	 * @param tableInfo
	 * @return
	 */
	List<Map<String, Object>> getTableColumns(Map<String, Object> tableInfo) throws ODAException;
	
	
	/**
	 * 根据数据源ID,catalog,schema,tableName 从数据建模中获取表的字段集合 (排除已映射字段和日期类型)
	 * @param tableInfo
	 * @return
	 */
    List<Map<String, Object>> getModelTableColumns(Map<String, Object> tableInfo);

    
}
