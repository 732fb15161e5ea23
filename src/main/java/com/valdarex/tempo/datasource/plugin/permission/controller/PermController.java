/*
 * Spring MVC controller under the permission path that serves the permission pages. It also
 * answers POST calls for datasources, tables, permission loading, saving and rule checks. Each
 * POST handler passes its request data to IPermService, and the session tenancy, when present,
 * supplies the tenant id for the datasource list and the permission query.
 */
package com.valdarex.tempo.datasource.plugin.permission.controller;

import com.valdarex.tempo.annotation.RequestJsonParam;
import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.plugin.metadata.model.MetaDataModel;
import com.valdarex.tempo.datasource.plugin.permission.service.IPermService;
import com.valdarex.tempo.organization.model.Tenancy;
import com.valdarex.tempo.organization.tenancy.util.TenancyUtil;
import com.valdarex.tempo.utils.I18nUtils;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("permission")
public class PermController{
	/**
	 * Injected by Spring; each POST handler delegates to it.
	 */
	@Autowired
	private IPermService permService;

	@RequestMapping("index")
	public ModelAndView index(HttpServletRequest request) {
		ModelAndView m = new ModelAndView();
		// The dsplugin i18n entries go to the page as one JSON string, along with the request and
		// the tree-load-sync value read from configuration.
		Map<String, Object> pluginI18n = loadi18nPlugins(request);
		m.addObject("i18ndict",
				JSONObject.fromObject(pluginI18n).toString());
		m.addObject("request", request);
		m.addObject("enableTreeLoadSync", LoadProperties.getPro("tempo_org_tree_load_sync_enable"));
		m.setViewName("/permission/index");
		return m;
	}
	
	@RequestMapping("view/{page}")
	public ModelAndView view(HttpServletRequest request,@PathVariable String page){
		ModelAndView m = new ModelAndView();
		String viewBase = "/permission/view/";
		// cleanPath collapses . and .. segments, so "a/../b" becomes "/permission/view/b". A page
		// that climbs out of the base, such as "../index", becomes "/permission/index" and is
		// rejected. A page like "a/.." that leaves only the base is rejected too.
		String viewName = StringUtils.cleanPath(viewBase + page);
		if (!viewName.startsWith(viewBase) || viewName.length() == viewBase.length()) {
			throw new IllegalArgumentException("Invalid page: " + page);
		}
		m.setViewName(viewName);
		return m;
	}
	
	@RequestMapping(value="loadDataSource",method = RequestMethod.POST)
	@ResponseBody
	public List<DataSourceModel> loadDs(HttpServletRequest request) {
		// Without a session tenancy the service gets a null tenant id.
		String tenantId=null;
		Tenancy te = TenancyUtil.getSessionTenancy(request);
		if(te != null){
			tenantId=te.getId();
		}
		List<DataSourceModel> list = this.permService.getAllDataSource(tenantId);
		return list;
	}
	
	@RequestMapping(value="loadTables", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> loadTable(@RequestJsonParam MetaDataModel metaDataModel) {
		return permService.getTableByDataSource(metaDataModel);
	}
	
	@RequestMapping(value="getTable",method=RequestMethod.POST)
	@ResponseBody
	public Map<String ,Object> getTable(@RequestJsonParam MetaDataModel metaDataModel){
		Map<String ,Object> map=this.permService.getTables(metaDataModel );
		return map;
	}
	
	@RequestMapping(value="loadPerms",method=RequestMethod.POST)
	@ResponseBody
	public Map<String, List<Map<String,Object>>> loadPermission(@RequestParam Map<String,Object> param ,HttpServletRequest request){
		// tenantId is added to the request parameters only when a tenancy is in the session;
		// otherwise the map reaches the service without it.
		Tenancy te = TenancyUtil.getSessionTenancy(request);
		if(te != null){
			String tenantId=te.getId();
			param.put("tenantId", tenantId);
		}
		return this.permService.getPermsByObjId(param);
	}
	
	@RequestMapping(value="save",method=RequestMethod.POST)
	@ResponseBody
	public Map<String,Object> save(@RequestParam Map<String,Object> param){
		Map<String,Object> map=this.permService.savePermissions(param);
		return map;
	}
	
	@RequestMapping(value="isExistRule",method=RequestMethod.POST )
	@ResponseBody
	public boolean isExistRuleBySql(@RequestParam Map<String,Object> param ){
		return permService.isExistRule(param);
	}
	
	/**
	 * load the i18n entries of the dsplugin module
	 */
	private Map<String, Object> loadi18nPlugins(HttpServletRequest request) {
		final Map<String, Object> i18ns = I18nUtils.listI18n(request, new String[]{"dsplugin"});		
		return i18ns;
	}
	
	public static void main(String[] args) {
		long start = System.currentTimeMillis();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 15000; i++) {
			sb.append(i);
		}		
		long end = System.currentTimeMillis();
		System.out.println(end - start);
	}
}
