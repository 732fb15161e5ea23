/*
 * Builds data-package metadata from the DAO rows. getTableRelByDirectionId loads the table
 * relations of a direction and attaches each relation's join-key rows under CONNKEYS.
 * getColsByTableIds loads table rows and column rows and gets the origin adapter for
 * datasourceCode. It then drops columns whose type the adapter does not support, rewrites name and
 * type, and merges each column's table info into its map. The DAO's row maps are changed in place
 * and returned.
 */
package com.valdarex.tempo.datasource.datapackage.service.impl;

import com.valdarex.tempo.datasource.adapter.DsAdapterFactory;
import com.valdarex.tempo.datasource.adapter.IDsAdapter;
import com.valdarex.tempo.datasource.datapackage.dao.IDataPackageOuterDao;
import com.valdarex.tempo.datasource.datapackage.service.IDataPackageOuterService;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.plugin.permission.service.IPermissionService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataPackageOuterService implements IDataPackageOuterService {

	@Autowired
	private IDataPackageOuterDao dataPackageDao;
	@Autowired
	private IPermissionService permService;

	@Override
	public List<Map<String, Object>> getTableRelByDirectionId(String directionId) {
		// 1. 查询表之间关联关系
		List<Map<String, Object>> tableRelations = dataPackageDao.queryTableRelationByDicId(directionId);
		// When a direction has no relations, the join-key query is skipped.
		if (tableRelations.size() == 0)
			return tableRelations;

		// 2. 查询表之间关联关系关键字段
		List<Map<String, Object>> tableRelationConns = dataPackageDao.queryTableRelationConnByDicId(directionId);
		// Groups join-key rows by relation id. For rows A and B with TABLERELATIONID "5" and row C
		// with "7", the map becomes {"5":[A,B], "7":[C]}.
		Map<String, List<Map<String, Object>>> tableRelationConnMaps = new HashMap<>();
		for (int i = 0; i < tableRelationConns.size(); i++) {
			Map<String, Object> trc = tableRelationConns.get(i);
			String tableRelationId = String.valueOf(trc.get("TABLERELATIONID"));
			List<Map<String, Object>> tableRelationConnList = tableRelationConnMaps.get(tableRelationId);
			if (tableRelationConnList == null)
				tableRelationConnList = new ArrayList<>();
			tableRelationConnList.add(trc);
			tableRelationConnMaps.put(tableRelationId, tableRelationConnList);
		}
		// 3. 拼凑与之对应的关联键
		for (int i = 0; i < tableRelations.size(); i++) {
			Map<String, Object> trc = tableRelations.get(i);
			String tableRelationId = String.valueOf(trc.get("ID"));
			// A relation with no join-key rows gets CONNKEYS set to null, not to an empty list.
			trc.put("CONNKEYS", tableRelationConnMaps.get(tableRelationId));
		}
		return tableRelations;
	}

	@Override
	public List<Map<String, Object>> getColsByTableIds(List<String> tableIds, String datasourceCode) {
		// 获取所有表的信息
		List<Map<String, Object>> tableInfos = dataPackageDao.getTableByIds(tableIds);
		// Built before the columns are processed. Keys are table ids and values are table rows
		// without their ID.
		Map<String, Map<String, Object>> tableInfoMap = convertTableInfoToMap(tableInfos);
		// 获取所有表对应的所有字段
		List<Map<String, Object>> colInfos = dataPackageDao.getColsByTableIds(tableIds);
		DataSourceModel dataSource = permService.getDataSourceByCode(datasourceCode);
		IDsAdapter orginAdapter = DsAdapterFactory.getDsOriginAdapter(dataSource);
		// 逐个处理字段，并将所属表的信息合并到字段的Map中
		for (int i = colInfos.size() - 1; i >= 0; i--) {
			Map<String, Object> colItem = colInfos.get(i);
			String typeName = String.valueOf(colItem.get("TYPE"));
			// A missing DATATYPE defaults to "0" before the adapter lookup.
			String dataType = colItem.get("DATATYPE") == null ? "0" : colItem.get("DATATYPE").toString();
			Integer type = orginAdapter.getColumnJdbcType(typeName, dataType); // 获取数据类型
			// 验证数据类型是否为当前适配器支持的类型，如果不支持，则忽略该字段
			if (!orginAdapter.isSupportType(type)) {
				colInfos.remove(i);
				continue;
			}
			String tableId = String.valueOf(colItem.get("TABLEID"));
			// TYPE is replaced with the adapter's converted form of the JDBC type.
			colItem.put("TYPE", orginAdapter.convert(type));
			String colOriName = String.valueOf(colItem.get("NAME"));
			// 统一处理字段名称
			colItem.put("NAME", orginAdapter.dealColumnName(colOriName));
			// The raw name is kept next to the normalised NAME.
			colItem.put("ORINAME", colOriName);// 存储原始字段名称
			// Copies TABLENAME, SCHEMANAME and CATALOG into the column. A column whose table id is
			// not found gets no table fields.
			if (tableInfoMap.get(tableId) != null)
				colItem.putAll(tableInfoMap.get(tableId));
		}
		return colInfos;
	}

	/**
	 * 转换表数据结构为Map
	 * 
	 * @param tableInfos
	 * @return
	 */
	public Map<String, Map<String, Object>> convertTableInfoToMap(List<Map<String, Object>> tableInfos) {
		Map<String, Map<String, Object>> tableInfoMap = new HashMap<>();
		for (int i = 0; i < tableInfos.size(); i++) {
			Map<String, Object> tableMap = tableInfos.get(i);
			String tableId = String.valueOf(tableMap.get("ID"));
			// Removing ID here is what stops the table's ID from overwriting the column's own ID
			// during the later putAll.
			tableMap.remove("ID");// 剔除掉表ID
			tableInfoMap.put(tableId, tableMap);
		}
		return tableInfoMap;
	}

}
