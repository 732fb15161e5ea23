/*
 * Spring MVC controller mapped under "/dsTable" whose POST endpoints list a tenant's data sources,
 * load the tables of a data source, list a table's columns and count a SQL query's rows. Every
 * handler delegates to IDataSourceTableService. The two data-source lists read the session tenancy
 * into a parameter map with a fixed name-ascending sort. They then clear credential and URL fields
 * on each returned model before it is serialized. The column and count handlers catch ODAException
 * and report the outcome in a "flag" entry of the returned map.
 */
package com.valdarex.tempo.datasource.dicconfig.controller;

import com.valdarex.tempo.annotation.RequestJsonParam;
import com.valdarex.tempo.datasource.dicconfig.service.IDataSourceTableService;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.plugin.metadata.model.MetaDataModel;
import com.valdarex.tempo.oda.ODAException;
import com.valdarex.tempo.organization.model.Tenancy;
import com.valdarex.tempo.organization.tenancy.util.TenancyUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/dsTable")
public class DataSourceTableController {

	/**
	 * The single service that every handler delegates to, injected by Spring.
	 */
	@Autowired
	private IDataSourceTableService dataSourceTableService;

	/**
	 * 
	 * @Description：加载租赁某个租户下的数据源
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "/loadDataSource", method = RequestMethod.POST)
	@ResponseBody
	public List<DataSourceModel> loadDs(HttpServletRequest request) {
		// Null when the session has no tenancy; the map then carries only the sort keys and no
		// "tenantId".
		Tenancy te = TenancyUtil.getSessionTenancy(request);
		String tenantId = null;
		Map<String, String> params = new HashMap<>();
		if (te != null) {
			tenantId = te.getId();
			params.put("tenantId", tenantId);
		}
		// Sort keys passed to the service: order by the "name" field, ascending.
		params.put("sidx", "name");
		params.put("sord", "asc");
		List<DataSourceModel> list = dataSourceTableService.loadDataSource(params);
		// Password, URL and user name are set to null on each returned model so the JSON response
		// carries no connection details.
		for (DataSourceModel ds : list) {
			ds.setPassword(null);
			ds.setUrl(null);
			ds.setUserName(null);
		}
		return list;
	}

	/**
	 * 
	 * @Description：加载租赁某个租户下的数据源
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "/loadNonMMDataSource", method = RequestMethod.POST)
	@ResponseBody
	public List<DataSourceModel> loadNonMMDataSource(HttpServletRequest request) {
		// Same parameter building and field clearing as loadDs; only the service method differs.
		Tenancy te = TenancyUtil.getSessionTenancy(request);
		String tenantId = null;
		Map<String, String> params = new HashMap<>();
		if (te != null) {
			tenantId = te.getId();
			params.put("tenantId", tenantId);
		}
		params.put("sidx", "name");
		params.put("sord", "asc");
		List<DataSourceModel> list = dataSourceTableService.loadNonMMDataSource(params);
		for (DataSourceModel ds : list) {
			ds.setPassword(null);
			ds.setUrl(null);
			ds.setUserName(null);
		}
		return list;
	}

	/**
	 * 
	 * @Description：根据数据源加载数据表
	 * @param metaDataModel
	 * @return
	 */
	@RequestMapping(value = "/getTableByDataSource", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> loadTable(@RequestJsonParam MetaDataModel metaDataModel) {
		// The request body is bound to MetaDataModel through RequestJsonParam, and the service's
		// map is returned unchanged.
		return dataSourceTableService.loadTable(metaDataModel);
	}

	/**
	 * 
	 * @Description：获取指定表的所有列
	 * @param param
	 * @return
	 */
	@RequestMapping(value = "/getTableInfo", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> getTableInfo(@RequestParam Map<String, Object> param) {
		// The response is always a map: "flag" true with "data" on success, or "flag" false with
		// the exception message in "msg" on ODAException.
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			List<Map<String, Object>> list = dataSourceTableService.findTableInfo(param);
			map.put("flag", true);
			map.put("data", list);
		} catch (ODAException e) {
			map.put("flag", false);
			map.put("msg", e.getMessage());
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * 
	 * @Description：获取sql查询的总条数
	 * @param param
	 * @return
	 */
	@RequestMapping(value = "/getSqlDataCount", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> getSqlDataCount(@RequestParam Map<String, Object> param) {
		Map<String, Object> map = null;
		try {
			// On success the service's own map is returned with "flag" true added; on ODAException
			// a fresh map holding only "flag" false replaces it.
			map = dataSourceTableService.getSqlDataCount(param);
			map.put("flag", true);
		} catch (ODAException e) {
			map = new HashMap<String, Object>();
			map.put("flag", false);
			e.printStackTrace();
		}
		return map;
	}
}
