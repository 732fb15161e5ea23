/*
 * Builds table and column metadata listings for a data source chosen by code, returning maps with
 * a flag key plus either data or msg. getTableInfo loads tables in one of two ways: through
 * DbUtils, dropping msql entries for model sources, or through the permission service's
 * no-permission listing. It then filters by keyword, sorts through MetaDataSortUtil and, for
 * non-model sources, pages the list 1000 rows at a time. getColumnInfo reads columns from either a
 * SQL statement or a table and turns each one into a display entry with an icon chosen from its
 * type. An ODAException is reported as flag=false with a message; other exceptions are not caught.
 */
package com.valdarex.tempo.achievemgt.impexp.service.impl;

import com.valdarex.tempo.achievemgt.impexp.service.IImpExpService;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.plugin.metadata.model.MetaDataModel;
import com.valdarex.tempo.datasource.plugin.metadata.util.MetaDataSortUtil;
import com.valdarex.tempo.datasource.plugin.permission.service.IPermissionService;
import com.valdarex.tempo.oda.ODAException;
import com.valdarex.tempo.util.DbUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImpExpService implements IImpExpService {

	private static final Logger LOG = Logger.getLogger(ImpExpService.class);
	
	@Autowired
	private IPermissionService permService;
	
	@Override
	public Map<String, Object> getTableInfo(Map<String, Object> param) {
		Map<String, Object> map = new HashMap<String, Object>();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		String code = (String)param.get("code");
		String isRefByChartSet = (String)param.get("isRefByChartSet");
		Object startObj = param.get("start");
		// A missing start defaults to "0"; a present value must be a String or the cast fails.
		String start = startObj == null ? "0" :(String)startObj;
		String sortBy = (String)param.get("sortBy");
		String sortType = (String)param.get("sortType");
		String sortByDirStr = String.valueOf(param.get("sortByDir"));
		// Only the exact text "true" enables it; a missing value becomes "null" and gives false.
		boolean sortByDir = "true".equals(sortByDirStr);
		String sortByDirType = (String)param.get("sortByDirType");
		
		String searchWord = (String)param.get("searchWord");//模糊查询关键字
		
		DataSourceModel dataSource = permService.getDataSourceByCode(code);
		try {
			// Chart-set references read tables straight from DbUtils; otherwise the permission
			// service's listing is used.
			if(isRefByChartSet!=null&&"true".equals(isRefByChartSet)){
				list = DbUtils.getTables(dataSource);
				if(dataSource.isModel()){
					// Model sources drop their msql entries, and the rest is restructured by
					// DbUtils.changeModelTableToTree.
					list = deleteMSQLfromAllTables(list);
				}
			}else{
				list = permService.getTablesNoPerm(dataSource);
			}
			if (list != null && list.size() > 0) {
				//模糊查询过滤
				list = searchTables(list,searchWord);
				//进行排序
				MetaDataModel metaDataModel = new MetaDataModel();
				// Sorting happens after keyword filtering, so the page taken below comes from the
				// filtered, sorted list.
				metaDataModel.setSortBy(sortBy);
				metaDataModel.setSortType(sortType);
				metaDataModel.setSortByDir(sortByDir);
				metaDataModel.setSortByDirType(sortByDirType);
				metaDataModel.setShowWithTitle(true);
				MetaDataSortUtil.sort(list, metaDataModel);
				
				if (!dataSource.isModel()){
					// 进行分页,每页1000条
					Integer startIndex = Integer.parseInt(start);
					// Example: start 1000 with 2500 tables gives rows 1000 to 1999, isNeedPage
					// true and currentPageNum 2000. With 1500 tables, endIndex drops to 1500 and
					// isNeedPage becomes false.
					Integer endIndex = startIndex + 1000;
					map.put("isNeedPage", true);
					if (list.size() < endIndex) {
						endIndex = list.size();
						map.put("isNeedPage", false);
					}
					// currentPageNum is the exclusive end index, which a client can send back as
					// the next start.
					map.put("currentPageNum", endIndex);
					list = list.subList(startIndex, endIndex);
				}
				map.put("flag", true);
				map.put("data", list);
			}else {
				// An empty or null list still reports success, with data set to that list.
				map.put("flag", true);
				map.put("data", list);
			}
		} catch (ODAException e) {
			map.put("flag", false);
			map.put("msg", "加载数据出错，请检查数据源是否连接正常");
		}
		
		return map;
	}

	@Override
	public Map<String, Object> getColumnInfo(Map<String, Object> param) {
		
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> resultMap = new HashMap<String, Object>();
		String dataSourceCode = (String) param.get("dataSourceCode");
		String tableName = (String) param.get("tableName");
		String tableSchema = (String) param.get("schema");
		String catalog = (String) param.get("catalog");
		String sql = (String) param.get("sql");
		if (dataSourceCode != null && !"".equals(dataSourceCode)) {
			DataSourceModel dataSource  = permService.getDataSourceByCode(dataSourceCode);
			List<Map<String, Object>> columns = null;
			try {
				// A supplied sql takes precedence, and tableName, schema and catalog are then
				// ignored.
				if (sql != null) {
					columns = DbUtils.getColumnsBySql(dataSource, sql);
				} else {
					columns = DbUtils.getColumns(dataSource, tableName,tableSchema,catalog);
				}
			} catch (ODAException e) {
				LOG.error(e.getMessage());
				resultMap.put("flag", false);
				resultMap.put("msg", e.getMessage());
				return resultMap;
			}
			Map<String, Object> column = null;
			for (Map<String, Object> map : columns) {
				column = new HashMap<String, Object>();
				String name = (String) map.get("COLUMN_NAME");
				String title = (String) map.get("REMARKS");
				String type = (String) map.get("DATA_TYPE");
				// The string icon is the default. DOUBLE and INT map to number, DATE to date and
				// TEXT to text, compared case-sensitively.
				String icon = "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-column-string";
				if ("DOUBLE".equals(type)) {
					icon = "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-column-number";
				} else if ("INT".equals(type)) {
					icon = "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-column-number";
				} else if ("DATE".equals(type)) {
					icon = "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-column-date";
				} else if ("TEXT".equals(type)) {
					icon = "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-column-text";
				}
				column.put("name", name);
				column.put("icon", icon);
				column.put("title", title);
				column.put("type", type);
				column.put("isColumn", true);
				// oriName strips double quotes, so a name written with surrounding quotes becomes
				// the bare name.
				column.put("oriName", name.replaceAll("\"", ""));
				list.add(column);
			}
			resultMap.put("flag", true);
			resultMap.put("data", list);
			return resultMap;
		} else {
			// Reached when dataSourceCode is null or empty; no data source lookup is attempted.
			resultMap.put("flag", false);
			resultMap.put("msg", "获取数据源失败");
			return resultMap;
		}
	}
	
	/** 
	 * 删除tree中的msql
	* @param list
	* @return
	 */
	private List<Map<String, Object>> deleteMSQLfromAllTables(List<Map<String, Object>> list) {
		if(list!=null&&list.size()>0){
			List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> map : list) {
				// String.valueOf turns a missing type into "null", which is kept. The comparison
				// ignores case, so MSQL or Msql entries are dropped too.
				String type = String.valueOf(map.get("type"));
				if(!"msql".toUpperCase().equals(type.toUpperCase())){
					result.add(map);
				}
			}
			result = DbUtils.changeModelTableToTree(result);
			return result;
		}else{
			// Null or empty input is returned as is, without the tree conversion.
			return list;
		}
	}
	
	 /**
     * 模糊查询所有的表信息
     *
     * @param tables 所有的表信息
     * @param keyWord 关键字
     * @return 匹配关键字的表
     */
    private List<Map<String, Object>> searchTables(List<Map<String, Object>> tables, String keyWord) {
        // A null or empty keyword means no filtering.
        if (keyWord == null || "".equals(keyWord)) {
            return tables;
        }
        keyWord = keyWord.toUpperCase();
        List<Map<String, Object>> list = new ArrayList<>();
        String title, catalog, schema, fullName, name;
        for (Map<String, Object> table : tables) {
        	title = (String) table.get("title");
        	schema = (String) table.get("schema");
        	catalog = (String) table.get("catalog");
        	fullName = formatTableShowText(table);
        	name = "";
            if(table.get("name")!=null){
            	name = table.get("name").toString();
            }
            // Each field is uppercased before matching, and fullName is already uppercase from
            // formatTableShowText, so the match ignores case. A hit on title, schema, catalog,
            // name or the combined text keeps the table.
            if (title.toUpperCase().contains(keyWord) ||
                    (schema != null && schema.toUpperCase().contains(keyWord)) ||
                    (catalog != null && catalog.toUpperCase().contains(keyWord)) ||
                    name.toUpperCase().contains(keyWord) || fullName.contains(keyWord)) {
                list.add(table);
            }
        }
        return list;
    }
    
    /**
     * 后台格式化表示
     *
     * @param table 表
     * @return 名称
     */
    private String formatTableShowText(Map<String, Object> table) {
        String title = (String) table.get("title");
        String schema = (String) table.get("schema");
        String catalog = (String) table.get("catalog");
        // Example: title Orders, empty catalog and schema hr give ORDERS(HR); with catalog sales
        // as well, the result is ORDERS(SALES.HR).
        StringBuffer sb = new StringBuffer(title);
        sb.append("(");
        if ((catalog != null) && (!"".equals(catalog))) {
            sb.append(catalog);
            sb.append(".");
        }
        if ((schema != null) && (!"".equals(schema))) {
            sb.append(schema);
        }
        sb.append(")");
        return sb.toString().toUpperCase();
    }
	
}
