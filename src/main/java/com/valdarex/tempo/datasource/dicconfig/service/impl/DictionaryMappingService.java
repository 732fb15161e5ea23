/*
 * Manages dictionary mappings, mostly by passing calls straight to the mapping DAO. Its own logic
 * lists the tables that a data source has mappings for, and builds the columns of a source table
 * that are still open for mapping. getTableColumns reads live columns through
 * DataSourceTableService.findTableInfo. getModelTableColumns instead reads the columns stored by
 * data modeling through the table DAO, and normalizes them with the data source's adapter. Both
 * drop DATE columns and columns already used as a mapping's source column, and both return maps of
 * the same shape: name, icon, title, type and oriName.
 */
package com.valdarex.tempo.datasource.dicconfig.service.impl;

import com.valdarex.tempo.datasource.adapter.DsAdapterFactory;
import com.valdarex.tempo.datasource.adapter.IDsAdapter;
import com.valdarex.tempo.datasource.dicconfig.dao.IDataSourceTableDao;
import com.valdarex.tempo.datasource.dicconfig.dao.IDictionaryMappingDao;
import com.valdarex.tempo.datasource.dicconfig.model.DictionaryMapping;
import com.valdarex.tempo.datasource.dicconfig.service.IDataSourceTableService;
import com.valdarex.tempo.datasource.dicconfig.service.IDictionaryMappingService;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.service.IDataSourceService;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.oda.ODAException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DictionaryMappingService implements IDictionaryMappingService {

	@Autowired
	private IDictionaryMappingDao dictionaryMappingDao;
	@Autowired
	private IDataSourceTableDao dataSourceTableDao;
	@Autowired
	private IDataSourceService dataSourceService;

	@Autowired
	private IDataSourceTableService dataSourceTableService;

	@Override
	public GridView list(Map params) {
		PageAble pa = PageAble.createPage(params);
		return dictionaryMappingDao.list(params,pa);
	}

	@Override
	public List<DictionaryMapping> listAll(Map params) {
		return dictionaryMappingDao.listAll(params);
	}

	@Override
	public DictionaryMapping getById(String id) {
		return dictionaryMappingDao.getById(id);
	}

	@Override
	public DictionaryMapping getBySrc(Map params) {
		return dictionaryMappingDao.getBySrc(params);
	}

	@Override
	public DictionaryMapping save(DictionaryMapping dm) throws Exception {
		return dictionaryMappingDao.save(dm);
	}

	@Override
	public Boolean deleteByIds(String[] ids) throws Exception {
		return dictionaryMappingDao.deleteByIds(ids);
	}

	@Override
	public List<DictionaryMapping> getBySrcTable(Map params) {
		return dictionaryMappingDao.getBySrcTable(params);
	}

	@Override
	public List<DictionaryMapping> getByDicTableConfig(List<String> ids) {
		return dictionaryMappingDao.getByDicTableConfig(ids);
	}

	@Override
	public List<DictionaryMapping> getBySrcDsId(String srcDataSourceId) {
		return dictionaryMappingDao.getBySrcDsId(srcDataSourceId);
	}

	@Override
	public Boolean update(DictionaryMapping mapping) {
		return dictionaryMappingDao.update(mapping);
	}

	@Override
	public List<Map<String, Object>> getTableByDsId(String dsId,String tenancyId) {
		List<Map<String, Object>> tables = dictionaryMappingDao.getTableByDsId(dsId,tenancyId);
		// The maps are changed in place, so the caller gets the DAO's own list with catalog and
		// schema keys, the same keys that getTableColumns and findTableInfo read.
		for(Map<String, Object> table : tables ){
			table.put("catalog", table.get("catalogname"));
			// Each value is copied before its old key is removed; doing the two steps the other
			// way round would store null.
			table.remove("catalogname");
			table.put("schema", table.get("schemaname"));
			table.remove("schemaname");
		}
		return tables;
	}

	@Override
	public List<Map<String, Object>> getTableColumns(Map<String, Object> tableInfo) throws ODAException {
		List<Map<String, Object>> cols = new ArrayList<>();
        // tableInfo is passed on as-is, so it must carry dataSourceCode and tableName; without
        // tableName, findTableInfo returns the table list instead of columns.
        List<Map<String, Object>> columns = dataSourceTableService.findTableInfo(tableInfo);
        Map<String, Object> srcTableInfo = new HashMap<>();
        // The request keys are renamed to the src-prefixed keys that getBySrcTable is given.
        srcTableInfo.put("srcDataSourceId", tableInfo.get("dataSourceCode"));
        srcTableInfo.put("srcCatalogName", tableInfo.get("catalog"));
        srcTableInfo.put("srcSchemaName", tableInfo.get("schema"));
        srcTableInfo.put("srcTableName", tableInfo.get("tableName"));
        List<DictionaryMapping> srcCols = dictionaryMappingDao.getBySrcTable(srcTableInfo);
        // A set makes each membership check cheap, and it collapses several mappings of one column
        // into one entry.
        Set<String> srcColNames = new HashSet<>();
        for(DictionaryMapping dictionaryMapping : srcCols){
            srcColNames.add(dictionaryMapping.getSrcCol());
        }
        for(Map<String, Object> column : columns){
            // Matching is by exact name, so a quoted name from findTableInfo only matches a
            // mapping stored with the same quotes.
            if(!"DATE".equals(column.get("type")) && !srcColNames.contains(column.get("name"))){
                cols.add(column);
            }
        }
        return cols;
	}

	@Override
	public List<Map<String, Object>> getModelTableColumns(Map<String, Object> tableInfo) {
	    List<Map<String, Object>> result = new ArrayList<>();
	    String dataSourceCode = (String) tableInfo.get("dataSourceCode");
	    String catalog = (String) tableInfo.get("catalog");
	    String schema = (String) tableInfo.get("schema");
	    String name = (String) tableInfo.get("tableName");
	    DataSourceModel dataSource = dataSourceService.getDataSourceById(dataSourceCode);
	    // An unknown data source, or a table that data modeling has not recorded, gives an empty
	    // list rather than an error.
	    if(dataSource == null){
	        return result;
	    }
	    Map<String, Object> table = dataSourceTableDao.getModelDsTable(dataSourceCode, catalog, schema, name);
	    if(table == null){
	        return result;
	    }
	    // Columns are fetched by the stored table's id, not by its name.
	    List<Map<String, Object>> columns = dataSourceTableDao.queryModelDsColumn((String)table.get("id"));
	    Map<String, Object> srcTableInfo = new HashMap<>();
        srcTableInfo.put("srcDataSourceId", tableInfo.get("dataSourceCode"));
        srcTableInfo.put("srcCatalogName", tableInfo.get("catalog"));
        srcTableInfo.put("srcSchemaName", tableInfo.get("schema"));
        srcTableInfo.put("srcTableName", tableInfo.get("tableName"));
        List<DictionaryMapping> srcCols = dictionaryMappingDao.getBySrcTable(srcTableInfo);
        Set<String> srcColNames = new HashSet<>();
        for(DictionaryMapping dictionaryMapping : srcCols){
            srcColNames.add(dictionaryMapping.getSrcCol());
        }
        // The adapter for this data source turns each stored type into a JDBC type code and then
        // into one of the type names tested below. It also normalizes the column name.
        IDsAdapter originAdapter = DsAdapterFactory.getDsOriginAdapter(dataSource);
	    for(Map<String, Object> col : columns){
	        Number dataType = (Number) col.get("dataType");
	        String typeName = (String) col.get("typeName");
	        // dataType may be any Number; it is passed as its string form, or as null when
	        // missing, along with the type name.
	        Integer columnJdbcType = originAdapter.getColumnJdbcType(typeName,dataType==null?null:dataType.toString());
	        String type = originAdapter.convert(columnJdbcType);
	        String colName = originAdapter.dealColumnName((String)col.get("name"));
	        String icon = "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-column-string";
            if("DOUBLE".equals(type)){
                icon = "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-column-number";
            } else if("INT".equals(type)){
                icon = "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-column-number";
            } else if("DATE".equals(type)){
                icon = "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-column-date";
            } else if("TEXT".equals(type)){
                icon = "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-column-text";
            }
            // Exclusion uses the adapter-normalized name, the same form placed in name, while
            // oriName keeps the stored name.
            if("DATE".equals(type) || (srcColNames.contains(colName))){
                continue;
            }
            Map<String, Object> column = new HashMap<>();
            column.put("name", colName);
            column.put("icon", icon);
            column.put("title", col.get("title"));
            column.put("type", type);
            column.put("oriName", col.get("name"));
            result.add(column);
	    }
	    return result;
	}

}
