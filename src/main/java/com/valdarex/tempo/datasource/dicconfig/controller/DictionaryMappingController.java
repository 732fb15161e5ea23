/*
 * Spring MVC controller mapped under "/dicmapping" that links a source column (data source,
 * catalog, schema, table, column) to a dictionary entry (config, profile code, type code, type
 * name). It renders the page, then lists, saves, updates and deletes mappings through
 * IDictionaryMappingService. Three lookup endpoints load a DictionaryTableConfig and resolve its
 * data source. They wrap the config's stored SQL as the derived table T_TEMPODICTABLE and run it
 * with excuteSql inside a start/end row window. The session tenancy is attached to list parameters
 * and to new mappings. Write handlers report "status", while lookups report "flag".
 */
package com.valdarex.tempo.datasource.dicconfig.controller;

import com.valdarex.tempo.datasource.dicconfig.model.DictionaryMapping;
import com.valdarex.tempo.datasource.dicconfig.model.DictionaryTableConfig;
import com.valdarex.tempo.datasource.dicconfig.service.IDictionaryMappingService;
import com.valdarex.tempo.datasource.dicconfig.service.IDictionaryTableConfigService;
import com.valdarex.tempo.datasource.dicconfig.utils.DictionaryUtils;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.service.IDataSourceService;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.oda.ODAException;
import com.valdarex.tempo.organization.model.Tenancy;
import com.valdarex.tempo.organization.tenancy.util.TenancyUtil;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.IDGenerator;
import com.valdarex.tempo.utils.JSONUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping(value = "/dicmapping")
public class DictionaryMappingController {

	/**
	 * Service for listing, reading, saving, updating and deleting mapping records.
	 */
	@Autowired
	private IDictionaryMappingService dictionaryMappingService;

	/**
	 * Resolves a DictionaryTableConfig by id and runs the generated lookup SQL against a data
	 * source.
	 */
	@Autowired
	private IDictionaryTableConfigService dictionaryTableConfigService;

	/**
	 * Resolves the data source that a dictionary config points to.
	 */
	@Autowired
	private IDataSourceService dataSourceService;

	/**
	 * <p>
	 * Description : 跳转到数据字典列表页面
	 * </p>
	 * 
	 * @return
	 */
	@RequestMapping(value = "/view/{id}")
	public ModelAndView index(@PathVariable String id, HttpServletRequest request) {
		ModelAndView m = new ModelAndView();

		// The id picks the view: "index" maps to "/dicmapping/index", and any other value, e.g.
		// "edit", maps to "/dicmapping/view/edit".
		String url = "/dicmapping/view/" + id;
		if ("index".equals(id)) {
			url = "/dicmapping/index";
		}

		m.addObject("request", request);

		// The "dicmapping" i18n entries go to the view as one JSON string.
		Map<String, Object> pluginI18n = this.loadi18nPlugins(request);
		m.addObject("i18ndict", JSONObject.fromObject(pluginI18n).toString());

		m.setViewName(url);

		return m;
	}

	/**
	 * <p>
	 * Description : 分页查询数据字典映射
	 * </p>
	 * 
	 * @param params
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "/list", method = RequestMethod.POST)
	@ResponseBody
	public GridView list(@RequestParam Map params, HttpServletRequest request) {
		// Without a source data source id the service is not called, and an empty grid is
		// returned.
		if (!params.containsKey("srcDsId")) {
			return new GridView(10, 0, new ArrayList());
		}
		// The Tenancy object itself, not its id, is placed under "tenancy" for the service.
		Tenancy te = TenancyUtil.getSessionTenancy(request);
		if (te != null) {
			params.put("tenancy", te);
		}
		return dictionaryMappingService.list(params);
	}

	/**
	 * <p>
	 * Description : 根据数据源ID查询所有表信息（数据库表或模型）
	 * </p>
	 * @return
	 */
	@RequestMapping(value = "/getTable", method = RequestMethod.POST)
	@ResponseBody
	public List<Map<String, Object>> getTable(HttpServletRequest request, @RequestParam String dsId) {
		// Stays null when the session has no tenancy, and is passed on as null.
		String tenancyId = null;
		Tenancy te = TenancyUtil.getSessionTenancy(request);
		if (te != null) {
			tenancyId = te.getId();
		}
		return dictionaryMappingService.getTableByDsId(dsId, tenancyId);
	}

	/**
	 * <p>
	 * Description : 获取指定数据源的数据表的所有字段
	 * </p>
	 * @param param
	 * @return
	 */
	@RequestMapping(value = "/getTableColumns", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> getTableColumns(@RequestParam Map<String, Object> param) {
		// Only ODAException is caught here; on failure the map holds "flag" false and the message
		// in "msg".
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			List<Map<String, Object>> tableColumns = dictionaryMappingService.getTableColumns(param);
			map.put("flag", true);
			map.put("data", tableColumns);
		} catch (ODAException e) {
			map.put("flag", false);
			map.put("msg", e.getMessage());
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * <p>
	 * Description : 获取指定数据源模型的所有字段
	 * </p>
	 * @param param
	 * @return
	 */
	@RequestMapping(value = "/getModelTableColumns", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> getModelTableColumns(@RequestParam Map<String, Object> param) {
		// Unlike getTableColumns, any Exception is caught, so every failure becomes "flag" false
		// with a message.
		Map<String, Object> result = new HashMap<>();
		try {
			List<Map<String, Object>> tableColumns = dictionaryMappingService.getModelTableColumns(param);
			result.put("flag", true);
			result.put("data", tableColumns);
		} catch (Exception e) {
			result.put("flag", false);
			result.put("msg", e.getMessage());
			e.printStackTrace();
		}
		return result;
	}

	@RequestMapping(value = "/preAdd", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> preAdd(Map<String, Object> params, HttpServletRequest request) {
		Map<String, Object> map = new HashMap<>();

		Tenancy te = TenancyUtil.getSessionTenancy(request);
		if (te != null) {
			params.put("tenancy", te);
		}

		dictionaryTableConfigService.listAll(params);

		String srcDsId = (String) params.get("srcDsId");
		String srcCatalog = (String) params.get("srcCatalog");
		String srcSchema = (String) params.get("srcSchema");
		String srcTable = (String) params.get("srcTable");

		return map;
	}

	/**
	 * <p>
	 * Description : 删除指定的多个数据字典映射
	 * </p>
	 * 
	 * @param params
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "/delete", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> delete(@RequestParam Map params, HttpServletRequest request) {
		Map<String, Object> map = new HashMap<>();

		try {
			// "ids" must be a JSON array string, e.g. ["a1","b2"], which becomes a String[] of two
			// ids; a missing or malformed value throws and ends in "status" false.
			String idsJson = params.get("ids").toString();
			List<String> list = (List) JSONUtils.json2JavaBean(idsJson, List.class);

			dictionaryMappingService.deleteByIds(list.toArray(new String[0]));
			map.put("status", true);
		} catch (Exception e) {
			e.printStackTrace();
			map.put("status", false);
			map.put("msg", e.getMessage());
		}
		return map;
	}

	/**
	 * <p>
	 * Description : 保存数据字典映射信息
	 * </p>
	 * 
	 * @param params
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "/save", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> save(@RequestParam Map params, HttpServletRequest request) {
		Map<String, Object> map = new HashMap<>();

		try {
			// vo2po builds an entity with a freshly generated id, so each save call passes a new
			// mapping rather than altering a stored one.
			DictionaryMapping dm = this.vo2po(params, request);

			dictionaryMappingService.save(dm);

			map.put("status", true);
		} catch (Exception e) {
			e.printStackTrace();
			map.put("status", false);
			map.put("msg", e.getMessage());
		}

		return map;
	}

	/**
	 * <p>
	 * Description : 将映射保存的属性转成映射实体对象
	 * </p>
	 * 
	 * @param params
	 * @param request
	 * @return
	 */
	private DictionaryMapping vo2po(Map params, HttpServletRequest request) {
		// Creator id and name come from the "userid" and "username" session attributes and stay
		// null when either is absent.
		HttpSession session = request == null ? null : request.getSession();
		String userid = session != null && session.getAttribute("userid") != null
				? (String) session.getAttribute("userid") : null;
		String userName = session != null && session.getAttribute("username") != null
				? (String) session.getAttribute("username") : null;

		String srcDsId = (String) params.get("srcDsId");

		String srcCatalog = (String) params.get("srcCatalog");
		// Blank catalog or schema, e.g. "" or "  ", is stored as null, so blank and missing are
		// treated alike.
		if (StringUtils.isBlank(srcCatalog)) {
			srcCatalog = null;
		}
		String srcSchema = (String) params.get("srcSchema");
		if (StringUtils.isBlank(srcSchema)) {
			srcSchema = null;
		}

		// Table, column and their titles are copied as sent, without blank checks.
		String srcTable = (String) params.get("srcTable");
		String srcTableTitle = (String) params.get("srcTableTitle");

		String srcCol = (String) params.get("srcCol");
		String srcColTitle = (String) params.get("srcColTitle");

		String dicConfigId = (String) params.get("dicConfigId");
		String dicProfileCode = (String) params.get("dicProfileCode");
		String dicTypeCode = (String) params.get("dicTypeCode");
		String dicTypeName = (String) params.get("dicTypeName");

		DictionaryMapping dm = new DictionaryMapping();

		Tenancy te = TenancyUtil.getSessionTenancy(request);

		dm.setId(IDGenerator.getUUID());
		dm.setCreatetime(new Date());

		dm.setCreateUserId(userid);
		dm.setCreateUserName(userName);

		dm.setSrcDsId(srcDsId);
		dm.setSrcCatalog(srcCatalog);
		dm.setSrcSchema(srcSchema);
		dm.setSrcTable(srcTable);
		dm.setSrcTableTitle(srcTableTitle);
		dm.setSrcCol(srcCol);
		dm.setSrcColTitle(srcColTitle);

		// The config id is resolved to the entity itself, which is stored as the mapping's config
		// reference.
		DictionaryTableConfig dtc = dictionaryTableConfigService.getById(dicConfigId);
		dm.setDicConfigId(dtc);
		dm.setDicProfileCode(dicProfileCode);
		dm.setDicTypeCode(dicTypeCode);
		dm.setDicTypeName(dicTypeName);

		// The tenant id is set only when the session holds a tenancy.
		if (te != null) {
			dm.setTenantId(te.getId());
		}

		return dm;
	}

	/**
	 * <p>
	 * Description : 更新数据字典映射信息
	 * </p>
	 * 
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/update", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> update(@RequestParam Map params) {
		Map<String, Object> map = new HashMap<>();

		try {
			String id = (String) params.get("id");

			// Only the four dictionary fields are replaced; source location, creator and id keep
			// their stored values.
			DictionaryMapping dm = dictionaryMappingService.getById(id);

			if (dm != null) {
				String dicConfigId = (String) params.get("dicConfigId");
				String dicProfileCode = (String) params.get("dicProfileCode");
				String dicTypeCode = (String) params.get("dicTypeCode");
				String dicTypeName = (String) params.get("dicTypeName");

				DictionaryTableConfig dtc = dictionaryTableConfigService.getById(dicConfigId);

				dm.setDicConfigId(dtc);
				dm.setDicProfileCode(dicProfileCode);
				dm.setDicTypeCode(dicTypeCode);
				dm.setDicTypeName(dicTypeName);

				dictionaryMappingService.update(dm);

				map.put("status", true);
			} else {
				// An unknown id yields "status" false instead of an exception.
				map.put("status", false);
				map.put("msg", "未找到对应的记录");
			}
		} catch (Exception e) {
			e.printStackTrace();
			map.put("status", false);
			map.put("msg", e.getMessage());
		}
		return map;
	}

	@RequestMapping(value = "/queryDicProfiles", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> queryDicProfiles(@RequestParam String configId) {
		// A config id with no stored config returns the shared not-found answer before any SQL is
		// built.
		DictionaryTableConfig dtc = dictionaryTableConfigService.getById(configId);

		if (dtc == null) {
			return configNotFound();
		}

		String sql = dtc.getDicSql();
		String profileCol = dtc.getDicProfileCol();

		// The config's dsId code is the data source id; a missing data source yields "flag" false.
		DataSourceModel ds = dataSourceService.getDataSourceById(dtc.getDsId().getCode());

		if (ds == null) {
			Map<String, Object> map = new HashMap<>();
			map.put("msg", "找不到数据源");
			map.put("flag", false);
			return map;
		}

		// Column aliases are wrapped in double quotes except for data sources of type "gbase8t",
		// which get bare aliases; e.g. column P becomes P as "P".
		String quotation = "\"";

		if ("gbase8t".equals(ds.getType())) {
			quotation = "";
		}

		// For profile column P this gives select P as "P" from (<dicSql>) T_TEMPODICTABLE group by
		// P, i.e. the distinct profile values.
		String finalSql = "select " + profileCol + " as " + quotation + profileCol + quotation + " from (" + sql + ") "
				+ "T_TEMPODICTABLE group by " + profileCol;

		Map<String, Object> param = new HashMap<>();

		param.put("sql", finalSql);
		// The row window runs from 1 to the limit given by
		// DictionaryUtils.getDicProfileRowsLimit().
		param.put("start", 1);
		param.put("end", DictionaryUtils.getDicProfileRowsLimit());

		return dictionaryTableConfigService.excuteSql(ds, param);
	}

	@RequestMapping(value = "/queryDicTypes", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> queryDicTypes(@RequestParam Map params) {
		String configId = (String) params.get("configId");
		String profileCode = (String) params.get("profileCode");
		String keywords = (String) params.get("keywords");

		DictionaryTableConfig dtc = dictionaryTableConfigService.getById(configId);

		if (dtc == null) {
			return configNotFound();
		}

		String sql = dtc.getDicSql();
		String profileCol = dtc.getDicProfileCol();
		String typeCodeCol = dtc.getDicTypeCodeCol();
		String typeNameCol = dtc.getDicTypeNameCol();

		DataSourceModel ds = dataSourceService.getDataSourceById(dtc.getDsId().getCode());

		if (ds == null) {
			Map<String, Object> map = new HashMap<>();
			map.put("msg", "找不到数据源");
			map.put("flag", false);
			return map;
		}

		String quotation = "\"";

		if ("gbase8t".equals(ds.getType())) {
			quotation = "";
		}

		// " where 1=1 " lets each optional filter be appended uniformly with " and ".
		String whereSql = " where 1=1 ";

		if (StringUtils.isNotBlank(profileCode)) {
			// The profile code is an exact match, with quotes doubled, e.g. O'Neil becomes
			// 'O''Neil'.
			whereSql += " and " + profileCol + " = '" + escapeSqlLiteral(profileCode) + "'";
		}

		if (StringUtils.isNotBlank(keywords)) {
			// Keyword search is a case-insensitive substring match: "abc" is upper-cased to
			// '%ABC%' and compared against upper(typeNameCol).
			whereSql += " and upper(" + typeNameCol + ") like '%" + escapeSqlLiteral(keywords.toUpperCase()) + "%'";
		}

		// Grouping on profile, type code and type name returns each distinct type once per
		// profile.
		String finalSql = "select " + typeCodeCol + " as " + quotation + typeCodeCol + quotation + ", " + typeNameCol
				+ " as " + quotation + typeNameCol + quotation + ", " + profileCol + " as " + quotation + profileCol
				+ quotation + " from (" + sql + ") " + "T_TEMPODICTABLE " + whereSql + " group by " + profileCol + " , "
				+ typeCodeCol + " , " + typeNameCol;

		Map<String, Object> param = new HashMap<>();

		// Types are capped at the row window 1 to 1000.
		param.put("start", 1);
		param.put("end", 1000);
		param.put("sql", finalSql);
		return dictionaryTableConfigService.excuteSql(ds, param);
	}

	@RequestMapping(value = "/queryDicKeyValues", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> queryDicKeyValues(@RequestParam String configId, @RequestParam String profileCode,
			@RequestParam String typeCode) {
		DictionaryTableConfig dtc = dictionaryTableConfigService.getById(configId);

		if (dtc == null) {
			return configNotFound();
		}

		String sql = dtc.getDicSql();

		String profileCol = dtc.getDicProfileCol();
		String typeCodeCol = dtc.getDicTypeCodeCol();

		String keyCol = dtc.getDicKeyCol();
		String valueCol = dtc.getDicValueCol();

		DataSourceModel ds = dataSourceService.getDataSourceById(dtc.getDsId().getCode());

		if (ds == null) {
			Map<String, Object> map = new HashMap<>();
			map.put("msg", "找不到数据源");
			map.put("flag", false);
			return map;
		}

		String quotation = "\"";

		if ("gbase8t".equals(ds.getType())) {
			quotation = "";
		}

		String whereSql = " where 1=1 ";

		// Both filters are optional; if both are blank, every key/value row of the config's SQL
		// qualifies.
		if (StringUtils.isNotBlank(profileCode)) {
			whereSql += " and " + profileCol + " = '" + escapeSqlLiteral(profileCode) + "' ";
		}

		if (StringUtils.isNotBlank(typeCode)) {
			whereSql += " and " + typeCodeCol + " = '" + escapeSqlLiteral(typeCode) + "' ";
		}

		// No grouping here, so duplicate key/value rows in the source SQL come back as they are.
		String finalSql = "select " + keyCol + " as " + quotation + keyCol + quotation + ", " + valueCol + " as "
				+ quotation + valueCol + quotation + " from (" + sql + ") " + "T_TEMPODICTABLE " + whereSql;

		Map<String, Object> param = new HashMap<>();
		param.put("sql", finalSql);
		param.put("start", 1);
		// Key/value lookups return only the row window 1 to 20.
		param.put("end", 20);
		return dictionaryTableConfigService.excuteSql(ds, param);
	}

	/**
	 * <p>
	 * Description : 转义SQL字符串字面量中的单引号
	 * </p>
	 * 
	 * @param value
	 * @return
	 */
	private static String escapeSqlLiteral(String value) {
		// Null passes through; otherwise each single quote is doubled so the value stays inside
		// one SQL string literal.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * <p>
	 * Description : 加载国际化插件
	 * </p>
	 * 
	 * @param request
	 * @return
	 */
	/** The answer of the dictionary queries for a config id with no stored config. */
	private Map<String, Object> configNotFound() {
		Map<String, Object> map = new HashMap<>();
		map.put("msg", "未找到对应的记录");
		map.put("flag", false);
		return map;
	}

	private Map<String, Object> loadi18nPlugins(HttpServletRequest request) {
		// Loads the i18n entries for the "dicmapping" module for this request; index uses them for
		// the page.
		Map<String, Object> i18ns = I18nUtils.listI18n(request, new String[] { "dicmapping" });
		return i18ns;
	}

}
