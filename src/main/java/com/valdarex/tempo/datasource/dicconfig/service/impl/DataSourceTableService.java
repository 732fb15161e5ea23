/*
 * Serves the dictionary configuration screens with data source lookups, handing listing and
 * metadata loading to the data source and metadata services. findTableInfo resolves the data
 * source by id. It then either lists its tables or turns each column row into a node with a name,
 * an icon chosen by type, a title and an unquoted name. getSqlDataCount wraps any query in a count
 * subquery and reads back the single value. DictionaryMappingService calls findTableInfo to build
 * its list of mappable columns.
 */
package com.valdarex.tempo.datasource.dicconfig.service.impl;

import com.valdarex.tempo.cube.TempoDataFrame;
import com.valdarex.tempo.datasource.dicconfig.dao.IDataSourceTableDao;
import com.valdarex.tempo.datasource.dicconfig.dao.IDictionaryMappingDao;
import com.valdarex.tempo.datasource.dicconfig.service.IDataSourceTableService;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.plugin.metadata.model.MetaDataModel;
import com.valdarex.tempo.datasource.plugin.metadata.service.ILoadMetadataService;
import com.valdarex.tempo.datasource.service.IDataSourceService;
import com.valdarex.tempo.oda.ODAException;
import com.valdarex.tempo.util.DataUtil;
import com.valdarex.tempo.util.DbUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 字典数据配置中数据源Service
 */
@Service
public class DataSourceTableService implements IDataSourceTableService {

	@Autowired
	private IDictionaryMappingDao dictionaryMappingDao;
	@Autowired
	private IDataSourceService dataSourceService;
	@Autowired
	private IDataSourceTableDao dsTableDao;
	@Autowired
	private ILoadMetadataService metaDataService ;

	@Override
	public Map<String,Object> loadTable(MetaDataModel metaDataModel) {
		return metaDataService.loadTableWithModel(metaDataModel);
	}

	@Override
	public List<DataSourceModel> loadDataSource(Map<String, String> params) {

		return dataSourceService.listAllActiveDataSource(params);
	}

	@Override
	public List<DataSourceModel> loadNonMMDataSource(Map<String, String> params) {

		return dataSourceService.listAllNonMMDataSource(params);
	}

	@Override
	public List<Map<String, Object>> findTableInfo(Map<String, Object> param) throws ODAException{
		String dataSourceCode = (String) param.get("dataSourceCode"); // 前端传来的数据源id
		String tableName = (String) param.get("tableName"); // 前端传来的表名称
		String tableSchema = (String) param.get("schema"); // 对应数据库中的owner
		String catalog = (String) param.get("catalog"); // catalog
		String tableType = (String) param.get("tableType"); // 表类型
		List<Map<String, Object>> list = new ArrayList<>();
		// Without a data source id nothing is looked up, and the empty list is returned.
		if(dataSourceCode!= null && !"".equals(dataSourceCode)){
			DataSourceModel dataSource = dataSourceService.getDataSourceById(dataSourceCode);
			// An absent or empty tableName selects table listing instead of column listing.
			if(tableName == null || "".equals(tableName)){
	            list = DbUtils.getTables(dataSource);
			}else{
				List<Map<String, Object>> columns = null;
				// Only this table's columns are fetched, narrowed by schema and catalog as given
				// (either may be null).
				columns = DbUtils.getColumns(dataSource, tableName, tableSchema, catalog, null);
				Map<String, Object> column = null;
				for(Map<String, Object> map : columns){
					column = new HashMap<>();
					String name = (String) map.get("COLUMN_NAME");
					String title = (String) map.get("REMARKS");
					String type = (String) map.get("DATA_TYPE");
					// The string icon is the default. DOUBLE and INT both map to the number icon,
					// DATE to the date icon and TEXT to the text icon; any other type, including
					// null, keeps the string icon.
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
					column.put("name", name);
					column.put("icon", icon);
					column.put("title", title);
					column.put("type", type);
					// Double quotes are stripped only for oriName, so a name "AMOUNT" in quotes
					// gives oriName AMOUNT while name keeps the quotes.
					column.put("oriName", name.replaceAll("\"", ""));
					list.add(column);
				}
			}
		}
		return list;
	}

	@Override
	public Map<String, Object> getSqlDataCount(Map<String, Object> param) throws ODAException {
 		Map<String,Object> map = new HashMap<String,Object>();
 		
		String sql = (String) param.get("sql");
		String dataSourceCode = (String) param.get("dataSourceCode");
		DataSourceModel dataSource = dataSourceService.getDataSourceById(dataSourceCode);
		// The caller's SQL becomes a derived table. For example, select a from t gives select
		// count(1) as "RESCOUNT" from (select a from t) tempoDicCount, so the result column can be
		// read back by that exact name.
		String finalSql = "select count(1) as \"RESCOUNT\" from (" + sql+ ") tempoDicCount ";
		
		TempoDataFrame dataFrame = DataUtil.builderTempDataFrameByDB(finalSql, dataSource, false);
		
		int count = 0;
		// A null frame or an empty RESCOUNT column leaves the count at 0, and flag is true
		// whenever the method returns normally.
		if(null != dataFrame){
			List<Object> list = (List<Object>) dataFrame.get("RESCOUNT");
			if(list!=null&&list.size()>0){
				// The first value is parsed from its string form, which has to be a plain integer.
				count = Integer.parseInt(list.get(0).toString());
			}
			
		}
		map.put("flag", true);
		map.put("dataGridCount", count);
		return map;
	}

}
