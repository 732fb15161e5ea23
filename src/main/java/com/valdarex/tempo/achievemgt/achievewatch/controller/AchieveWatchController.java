/*
 * Serves the achievement-watch page and three POST endpoints that return project, theme and scene
 * data as JSON. index builds the page view with an i18n dictionary, and view forwards to a
 * sub-page chosen by the URL path. getProject reads a JSON filter and replaces its organization
 * criteria with the session tenancy's organization when one is set, then hands the criteria to the
 * service. getTheme and getScene pass one id to the service's child-resource lookups.
 */
package com.valdarex.tempo.achievemgt.achievewatch.controller;

import com.valdarex.tempo.achievemgt.achievewatch.service.IAchieveWatchService;
import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.model.Tenancy;
import com.valdarex.tempo.organization.org.service.IOrgService;
import com.valdarex.tempo.organization.tenancy.util.TenancyUtil;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.JSONUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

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
@RequestMapping("achieveWatch")
public class AchieveWatchController {
	@Autowired
	private IAchieveWatchService achieveWatchService;
	@Autowired
	private IOrgService orgService;

	@RequestMapping("index")
	public ModelAndView index(HttpServletRequest request) {
		ModelAndView m = new ModelAndView();
		m.addObject("request", request);
		// 加载国际化插件
		Map<String, Object> i18ns = loadi18nPlugins(request);
		// The map from loadi18nPlugins already holds the dictionary under "i18ndict", so the JSON
		// stored in the model attribute of the same name nests it one level deeper.
		m.addObject("i18ndict", JSONObject.fromObject(i18ns).toString());
		m.setViewName("/achievewatch/index");
		return m;
	}

	/**
	 * 加载所需的国际化词汇信息
	 * @param request
	 * @return
	 */
	private Map<String, Object> loadi18nPlugins(HttpServletRequest request) {
		Map<String, Object> result = new HashMap<String, Object>();
		// Loads only the word groups "achieve" and "resource" for the current request.
		Map<String, Object> i18ns = I18nUtils.listI18n(request, new String[] { "achieve", "resource" });
		result.put("i18ndict", i18ns);
		return result;
	}

	@RequestMapping("view/{page}")
	public ModelAndView view(HttpServletRequest request, @PathVariable String page) {
		ModelAndView m = new ModelAndView();
		// The path segment goes straight into the view name; for example, view/list resolves to
		// /achievewatch/view/list.
		m.setViewName("/achievewatch/view/" + page);
		return m;
	}

	@RequestMapping(value = "getProject", method = RequestMethod.POST)
	public @ResponseBody Map<String, Object> getProject(@RequestParam Map params, HttpServletRequest request) {
		// The "filter" parameter is a JSON string whose keys org, startDate, endDate and name are
		// read below; startDate and endDate are cast to Long.
		String json = (String) params.get("filter");
		Map<String, Object> map = (Map<String, Object>) JSONUtils.json2JavaBean(json, Map.class);
		Map<String, Object> orgMap = (Map<String, Object>) map.get("org");
		Long startDate = (Long) map.get("startDate");
		Long endDate = (Long) map.get("endDate");
		String name = (String) map.get("name");

		// 机构筛选条件
		Boolean hasDescendant = true;
		// If the filter has no org entry, hasDescendant stays true and dLevelCode stays null, so
		// the DAO adds no organization condition.
		String dLevelCode = null;
		if (orgMap != null) {
			hasDescendant = (Boolean) orgMap.get("hasDescendant");
			dLevelCode = (String) orgMap.get("dLevelCode");
		}

		// 优先使用当前会话租户的机构信息
		Tenancy te = TenancyUtil.getSessionTenancy(request);
		String orgId = null;
		if (te != null) {
			orgId = te.getOrgId();
		}
		// A tenancy organization overrides any org given in the filter and always includes
		// descendants; for example, a tenancy org with level code X yields the condition
		// DLEVELCODE LIKE 'X%'.
		if (StringUtils.isNotBlank(orgId)) {
			hasDescendant = true;
			Organization o = orgService.getOrgById(orgId);
			dLevelCode = o.getdLevelCode();
		}

		// A null name adds no name condition; startDate and endDate are passed on as they are.
		return achieveWatchService.queryProjectAndInfo(dLevelCode, name, startDate, endDate, hasDescendant);
	}

	@RequestMapping(value = "getTheme", method = RequestMethod.POST)
	public @ResponseBody List<Map<String, Object>> getTheme(@RequestParam Map params) {
		// The id is the parent id whose child resources are listed, ordered by type and then
		// newest first.
		String id = (String) params.get("id");
		return achieveWatchService.queryResourceByProjectId(id);
	}

	@RequestMapping(value = "getScene", method = RequestMethod.POST)
	public @ResponseBody List<Map<String, Object>> getScene(@RequestParam Map params) {
		// The id is a theme's id; each returned row carries a STATE computed from the runtime
		// resource table.
		String id = (String) params.get("id");
		return achieveWatchService.queryResourceByThemeId(id);
	}
}
