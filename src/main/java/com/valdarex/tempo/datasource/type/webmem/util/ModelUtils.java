/*
 * Gathers request parameters for WebMem queries into a SqlModel. Table names are collected from
 * the model's tables, either by walking nested physical tables or by parsing the table names out
 * of a physical table's SQL. For each name, query parameters and HTTP headers are looked up in two
 * system-cache maps keyed by table name. The factories call getWebParams first and then
 * getConnectParams, which adds the parameters stored on the model itself.
 */
package com.valdarex.tempo.datasource.type.webmem.util;

import com.valdarex.tempo.calcite.jdbc.model.SqlModel;
import com.valdarex.tempo.calcite.jdbc.utils.SqlParserUtil;
import com.valdarex.tempo.sql.model.core.Model;
import com.valdarex.tempo.sql.model.core.PModel;
import com.valdarex.tempo.sql.model.core.PTable;
import com.valdarex.tempo.sql.model.core.Table;
import com.valdarex.tempo.sql.model.core.VModel;
import com.valdarex.tempo.sql.model.core.VTable;
import com.valdarex.tempo.syscache.service.SysCacheServiceFacade;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 工具类
 */
public class ModelUtils {

	/**
	 * 获取模型中的参数信息并添加到sqlModel
	 * @return sqlModel
	 */
	public static SqlModel getConnectParams(SqlModel sqlModel, Model model) {
		Set<String> tableNames = new HashSet<>();
		//获取模型中添加的param
		List<Map<String,Object>> params = model.getWebapiParams();
		List<Table> tables = model.getTables();
		getTableNames(tables, tableNames);
		if(params !=null && params.size() > 0) {
			// Each entry must carry the keys tableName, paramName and value. Entries with a null
			// value are skipped, and other values go in as text, so Integer 5 becomes "5".
			for (Map<String, Object> configParamItem : params) {
				String tableName = (String) configParamItem.get("tableName");
				String paramName = (String) configParamItem.get("paramName");
				Object objectValue = configParamItem.get("value");
				if (objectValue != null) {
					sqlModel.addParam(tableName, paramName, objectValue.toString());
				}
			}
		}

		return sqlModel;

	}


	/***
	 *  WebMem参数信息
	 * @return 带参数的sqlModel
	 */
	public static SqlModel getWebParams(Model model) {
		Set<String> tableNames = new HashSet<>();
		// PModel and VModel gather names the same way. Any other Model yields an empty set, so no
		// cached values are added, but an empty SqlModel is still returned.
		if((Object) model instanceof PModel){
			List<Table> tables = model.getTables();
			getTableNames(tables, tableNames);
		}
		if((Object) model instanceof VModel){
			List<Table> tables = model.getTables();
			getTableNames(tables, tableNames);
		}
		//sqlModel 用来传参数
		SqlModel sqlModel = new SqlModel();
		// Query parameters are added before header parameters, and both come from the cache.
		sqlModel = buildParams(sqlModel, tableNames);
		sqlModel = buildHeaderParams(sqlModel, tableNames);
		return sqlModel;

	}

	/**
	 * 构造sqlModel
	 */
	private static SqlModel buildParams(SqlModel sqlModel, Set<String> tableNames) {
		// The cached value must be a map from table name to a list of maps holding paramName and
		// paramValue. If it is absent or empty, the SqlModel is returned unchanged.
		Map<String, Object> params = (Map<String, Object>)SysCacheServiceFacade.get("TEMPO_DATASOURCE_WEBMEM_CONFIG_CACHE_KEY");
		return buildBaseParam(sqlModel, params, tableNames, false);
	}

	private static SqlModel buildHeaderParams(SqlModel sqlModel, Set<String> tableNames) {
		Map<String, Object> headers = (Map<String, Object>)SysCacheServiceFacade.get("TEMPO_DATASOURCE_WEBMEM_CONFIG_CACHE_KEY_HEAD_PARAM");
		return buildBaseParam(sqlModel, headers, tableNames, true);
	}

	/**
	 * 把缓存中的WebMem信息添加到sqlModel里面(paramName,paramValue)
	 */
	private static SqlModel buildBaseParam(SqlModel sqlModel, Map<String, Object> params, Set<String> tableNames, boolean isHttpHeader) {
		if (params == null || params.isEmpty()){
			return sqlModel;
		}
		// Table names without an entry in the cached map add nothing. isHttpHeader decides whether
		// each pair goes to the headers or to the query parameters.
		for(String tableName : tableNames){
			// 按表名取缓存中的参数
			List<Map<String, Object>> targetParams = (List<Map<String, Object>>)params.get(tableName);
			if (targetParams != null && targetParams.size() > 0) {
				for (Map<String, Object> param : targetParams) {
					String paramName = (String) param.get("paramName");
					String paramValue = (String) param.get("paramValue");
					if (isHttpHeader) {
						sqlModel.addHttpHeadParam(tableName, paramName, paramValue);
					} else {
						sqlModel.addParam(tableName, paramName, paramValue);
					}
				}
			}
		}
		return sqlModel;
	}

	/**
	 * 根据table获取所有的表名
	 * @param tables 模型中Table
	 * @param tableNames 获取到的所有表名称
	 */
	public static void getTableNames(List<Table> tables, Set<String> tableNames){
		if (tables == null || tables.size() <= 0){
			return;
		}
		// Every table's own name is kept, and the set removes names repeated across joins.
		for(Table table : tables){
			//预留表名
			tableNames.add(table.getName());
			// 例: a left join (select * from b left join c on b.id = c.id ) ap on ap.id = a.id;
			if ((Object) table instanceof PTable) {
				PTable pTable = (PTable) (Object) table;
				// A physical table with SQL has its names parsed from that SQL (b and c in the
				// example above) instead of walking its nested tables. Without SQL, the method
				// recurses, and recursion stops at a null or empty list.
				if (pTable.getSql() != null) {
					//预留处理的表名 b、c
					List<String> names = SqlParserUtil.extractTables(pTable.getSql());
					tableNames.addAll(names);
				} else {
					getTableNames(pTable.getTables(), tableNames);
				}
			}
			if ((Object) table instanceof VTable) {
				VTable vTable = (VTable) (Object) table;
				// v表关联的p表(对应物理层选择外层p)
				PTable pTable = vTable.getpTable();
				if (pTable.getSql() != null) {
					List<String> names = SqlParserUtil.extractTables(pTable.getSql());
					tableNames.addAll(names);
				} else {
					getTableNames(pTable.getTables(), tableNames);
					tableNames.add(pTable.getName());
				}

			}

		}
	}
}
