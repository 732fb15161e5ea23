/*
 * Serves the "sqldataset" URL space of a Spring MVC app: it turns a dash-separated path into a
 * view name, passes save and remove requests for SQL datasets straight to ISqlDatasetService, and
 * lists the columns of a table in a chosen data source. For column lists, IPermissionService
 * resolves the data source from its code, DbUtils reads the column metadata, and each row is
 * reshaped into the name, icon, title and type fields a client shows.
 */
package com.valdarex.tempo.datasource.plugin.sqldataset.controller;

import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.plugin.permission.service.IPermissionService;
import com.valdarex.tempo.datasource.plugin.sqldataset.service.ISqlDatasetService;
import com.valdarex.tempo.oda.ODAException;
import com.valdarex.tempo.util.DbUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * @desc：对sql集合的增删改查
 */
@SuppressWarnings({ "unused", "rawtypes", "unchecked" })
@Controller
@RequestMapping("sqldataset")
public class SqlDatasetController {

	@Autowired
	private ISqlDatasetService sqlDatasetService;
	@Autowired
	private IPermissionService permissionService;

	/**
	 * 页面
	 * 
	 * @return
	 */
	@RequestMapping("{file}/{page}")
	public String loadPage(@PathVariable String file, @PathVariable String page) {
		// The file segment carries folders joined by dashes; for example file "sql-dataset" and
		// page "edit" give the view name "sql/dataset/edit". Each segment and the page pass
		// checkViewSegment before the name is joined.
		String[] files = file.split("-");
		for (String segment : files) {
			checkViewSegment(segment);
		}
		checkViewSegment(page);
		return StringUtils.join(files, "/") + "/" + page;
	}

	private static void checkViewSegment(String segment) {
		// Rejects a segment that is exactly ".." or holds a colon or backslash by throwing
		// IllegalArgumentException, so no view name is built from it.
		if ("..".equals(segment) || segment.indexOf(':') >= 0 || segment.indexOf('\\') >= 0) {
			throw new IllegalArgumentException("Invalid page path: " + segment);
		}
	}

	/**
	 * 保存sql语句到数据库
	 * 
	 * @param param
	 * @return
	 */
	@RequestMapping(value = "saveSql", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> saveSql(@RequestParam Map<String, Object> param) {
		return sqlDatasetService.saveSqlView(param);
	}

	/**
	 * 删除sql语句
	 * 
	 * @param param
	 * @return
	 */
	@RequestMapping(value = "removeSql", method = RequestMethod.POST)
	@ResponseBody
	public Boolean removeSql(@RequestParam Map<String, Object> param) {
		return sqlDatasetService.deleteSqlDatasetByCode(param);
	}

	/**
	 * 根据表名获取所有的列
	 * 
	 * @param param
	 * @return
	 */
	@RequestMapping(value = "getColumnByTable", method = RequestMethod.POST)
	@ResponseBody
	public List<Map<String, Object>> getColumns(@RequestParam Map<String, Object> param) {

		String dataSourceCode = (String) param.get("dataSourceCode");
		String tableName = (String) param.get("tableName");
		String tableSchema = (String) param.get("schema");
		String catalog = (String) param.get("catalog");
		DataSourceModel dataSource = permissionService.getDataSourceByCode(dataSourceCode);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			List<Map<String, Object>> columns = DbUtils.getColumns(dataSource, tableName, tableSchema, catalog);
			Map<String, Object> column = null;
			for (Map<String, Object> map : columns) {
				column = new HashMap<String, Object>();
				String name = (String) map.get("COLUMN_NAME");
				String title = (String) map.get("REMARKS");
				String type = (String) map.get("DATA_TYPE");
				String icon = "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-column-string";

				// Only DOUBLE and INT map to the number icon and DATE to the date icon; any other
				// or absent DATA_TYPE keeps the string icon, so for example VARCHAR or DECIMAL
				// show as text.
				if ("DOUBLE".equals(type)) {
					icon = "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-column-number";
				} else if ("INT".equals(type)) {
					icon = "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-column-number";
				} else if ("DATE".equals(type)) {
					icon = "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-column-date";
				}

				column.put("name", name);
				column.put("icon", icon);
				column.put("title", title);
				column.put("type", type);
				// oriName is the column name with every double quote removed, so a name stored in
				// double quotes such as AMOUNT in quotes becomes plain AMOUNT.
				column.put("oriName", name.replaceAll("\"", ""));
				list.add(column);
			}
		} catch (ODAException e) {
			// The checked ODAException is wrapped with the table name as an unchecked exception
			// that keeps the original as its cause.
			throw new IllegalStateException("Failed to read columns of table: " + tableName, e);
		}
		return list;
	}
	
}
