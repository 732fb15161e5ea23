/*
 * Exposes the web data source module over HTTP. It serves a view page, paged listing, saving,
 * deletion, data loading, result parsing and script checking for data sources, plus saving,
 * listing and deleting of data source types. Each handler binds request fields into a model object
 * or map and passes it to IWebMemService, returning the service's result as the response body.
 * Handlers that run a script-type source first copy the session user's name into the object, and
 * type handlers use the session tenant's ID when a tenant is present.
 */
package com.valdarex.tempo.datasource.webmem.controller;

import com.valdarex.tempo.annotation.RequestJsonParam;
import com.valdarex.tempo.datasource.webmem.model.TempoDataSourceWebMem;
import com.valdarex.tempo.datasource.webmem.model.TempoWebMemType;
import com.valdarex.tempo.datasource.webmem.service.IWebMemService;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.organization.model.Tenancy;
import com.valdarex.tempo.organization.tenancy.util.TenancyUtil;
import com.valdarex.tempo.user.model.User;
import com.valdarex.tempo.utils.I18nUtils;

import java.util.HashMap;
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

/**
 * WEB数据源视图控制器
 */
@Controller
@RequestMapping("webMemAction")
public class WebMemController {
	
	@Autowired
	private IWebMemService webMemService;
	
	/**
	 * Serves a page for any path segment: "index" maps to the index view, and any other value goes
	 * through resolveViewName. The webmem i18n dictionary reaches the page as a JSON string under
	 * i18ndict.
	 */
	@RequestMapping(value="{id}")
	public ModelAndView doView(HttpServletRequest request, @PathVariable String id){
		ModelAndView mav = new ModelAndView();
		Map<String, Object> i18ns = loadi18nPlugins(request);
		mav.addObject("i18ndict", JSONObject.fromObject(i18ns).toString());
		if ("index".equals(id)){
			mav.setViewName("/datasourcemem/index");
		}else{
			mav.setViewName(resolveViewName(id));
		}
		return mav;
	}
	/**
	 * WEB数据源列表展示
	 * @param param
	 * @return GridView
	 */
	@RequestMapping(value="list",method=RequestMethod.POST)
	public @ResponseBody GridView list(@RequestParam Map<String,Object> param){
		return webMemService.pager(param);
	}
	/**
	 * WEB数据源新增与修改
	 * @param dataSourceWebMem
	 * @return Map<String,Object>
	 */
	@RequestMapping(value="saveorupdate",method=RequestMethod.POST)
	public @ResponseBody Map<String,Object> saveOrUpdate(TempoDataSourceWebMem dataSourceWebMem){
		// A null or empty id means a new record and goes to save. Otherwise the select type picks
		// the update: null or "http" uses update, and any other value, such as "script", uses
		// updateWithScript.
		if(dataSourceWebMem.getId()==null || "".equals(dataSourceWebMem.getId())){
			return webMemService.save(dataSourceWebMem);
		}else {
			if (dataSourceWebMem.getSelecttype() == null || "http".equals(dataSourceWebMem.getSelecttype()))return webMemService.update(dataSourceWebMem);
			else return webMemService.updateWithScript(dataSourceWebMem);
		}
	}
	/**
	 * 根据ID删除实体信息
	 * @param ids
	 * @return Map<String,Object>
	 */
	@RequestMapping(value="remove",method=RequestMethod.POST)
	public @ResponseBody Map<String,Object> remove(@RequestJsonParam List<String> ids){
		return webMemService.delete(ids);
	}
	/**
	 * 根据配置返回查询的结果集合
	 * @param dataSourceWebMem
	 * @return Map<String,Object>
	 */
	@RequestMapping(value="getDataList",method=RequestMethod.POST)
	public @ResponseBody Map<String,Object> getDataList(TempoDataSourceWebMem dataSourceWebMem,HttpServletRequest request){
		//取出用户名，放置dataSourceWebMem
		User user = (User) request.getSession().getAttribute("userInfo");
		// Only script-type sources get the user name, taken from the session attribute userInfo.
		// Http or untyped requests are passed on unchanged.
		if (dataSourceWebMem.getSelecttype() != null && dataSourceWebMem.getSelecttype().equals("script")){
			dataSourceWebMem.setUserName(user.getUserName());
		}

		return webMemService.loadData(dataSourceWebMem);
	}
	
	/**
	 * 根据配置返回查询的结果集合的数量
	 * @param dataSourceWebMem
	 * @return Map<String,Object>
	 */
	@RequestMapping(value="getDataListCount",method=RequestMethod.POST)
	public @ResponseBody Map<String,Object> getDataListCount(TempoDataSourceWebMem dataSourceWebMem,HttpServletRequest request){
		//取出用户名，放置dataSourceWebMem
		User user = (User) request.getSession().getAttribute("userInfo");
		// Same user name step as getDataList, done before the count is requested.
		if (dataSourceWebMem.getSelecttype() != null && dataSourceWebMem.getSelecttype().equals("script")){
			dataSourceWebMem.setUserName(user.getUserName());
		}
		return webMemService.loadDataCount(dataSourceWebMem);
	}
	/**
	 * WEB服务执行后解析请求返回结果
	 * @param dataSourceWebMem
	 * @return Map<String,Object>
	 */
	@RequestMapping(value="parse",method=RequestMethod.POST)
	public @ResponseBody Map<String,Object> parserXML(TempoDataSourceWebMem dataSourceWebMem,HttpServletRequest request){
		//取出用户名，放置dataSourceWebMem
		User user = (User) request.getSession().getAttribute("userInfo");
		// Script sources need the session user name here too before their result is parsed.
		if (dataSourceWebMem.getSelecttype() != null && dataSourceWebMem.getSelecttype().equals("script")){
			dataSourceWebMem.setUserName(user.getUserName());
		}
		return webMemService.parserXML(dataSourceWebMem);
	}
	
	/**
	 * 校验脚本是否正确
	 * @return
	 */
	@RequestMapping(value="validscript",method=RequestMethod.POST)
	public @ResponseBody Map<String,Object> validScript(TempoDataSourceWebMem dataSourceWebMem, HttpServletRequest request){
		//取出用户名，放置dataSourceWebMem
		User user = (User) request.getSession().getAttribute("userInfo");
		// The script is checked with the session user's name set, matching how it runs in
		// getDataList.
		if (dataSourceWebMem.getSelecttype() != null && dataSourceWebMem.getSelecttype().equals("script")){
			dataSourceWebMem.setUserName(user.getUserName());
		}
		return webMemService.validScript(dataSourceWebMem);
	}

	/**
	 * web服务类型新增与修改
	 * @param webMemType
	 * @param request
	 * @return Map<String,Object>
	 */
	@RequestMapping(value="typeSaveOrUpdate",method=RequestMethod.POST)
	public @ResponseBody Map<String,Object> saveOrUpdateType(TempoWebMemType webMemType,HttpServletRequest request){
		// Without a session tenant, the type keeps whatever tenantId the request bound, if any.
		Tenancy te = TenancyUtil.getSessionTenancy(request);//租户信息
		if(te!=null){
			String tenantId = te.getId();
			webMemType.setTenantId(tenantId);
		}
		return webMemService.saveOrUpdateType(webMemType);
	}
	
	/**
	 * 查询web服务类型列表
	 * @param param
	 * @param request
	 * @return List<TempoWebMemType>
	 */
	@RequestMapping(value="listType",method=RequestMethod.POST)
	public @ResponseBody List<TempoWebMemType> listType(@RequestParam Map<String,Object> param,HttpServletRequest request){
		String pid = (String)param.get("pid");
		Tenancy te = TenancyUtil.getSessionTenancy(request);//租户信息
		List<TempoWebMemType> list = null;
		// With a tenant, types are filtered by both parent id and tenant; otherwise only by parent
		// id. A missing pid key reaches the service as null.
		if(te!=null){
			String tenantId = te.getId();
			list = webMemService.getTypeByPidAndTenantId(pid, tenantId);
		}else {
			list = webMemService.getTypeByPid(pid);
		}
		return list;
	}
	/**
	 * 根据ID删除type类型
	 * @param param
	 * @return Map<String,Object>
	 */
	@RequestMapping(value="typeDelete",method=RequestMethod.POST)
	public @ResponseBody Map<String, Object> deleteType(@RequestParam Map<String, Object> param) {
		// The id is read from the form map; a missing id reaches the service as null.
		String id = (String)param.get("id");
		return webMemService.deleteType(id);
	}

	private String resolveViewName(String id){
		String base = "/datasourcemem/view/";
		// Prefixes the id with the view base and normalizes it with cleanPath, which folds "." and
		// ".." segments. For example, "a/../b" becomes "/datasourcemem/view/b", while "../x"
		// becomes "/datasourcemem/x".
		String viewName = StringUtils.cleanPath(base + id);
		// A result outside the base, like "/datasourcemem/x", fails the prefix test. The length
		// check rejects a result no longer than the base, so an id that cleans down to nothing
		// names no view.
		if (!viewName.startsWith(base) || viewName.length() <= base.length()) {
			throw new IllegalArgumentException("Invalid view: " + id);
		}
		return viewName;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> loadi18nPlugins(HttpServletRequest request){
		Map<String, Object> result = new HashMap<String, Object>();
		result.putAll(I18nUtils.listI18n(request, new String[] { "webmem" }));
		return result;
	}
}
