/*
 * Handles the HTTP requests of the data privilege screens under the dataprivilege path. view
 * renders a page from the dataprivilege view directory with the privilege i18n dictionary embedded
 * as a JSON string. The POST endpoints pass request parameters straight to IDataPriviService and
 * return its results as JSON through ResponseBody. The controller keeps no state beyond the
 * injected service.
 */
package com.valdarex.tempo.datasource.plugin.dataprivilege.controller;

import com.valdarex.tempo.annotation.RequestJsonParam;
import com.valdarex.tempo.datasource.plugin.dataprivilege.model.TempoDataPrivilege;
import com.valdarex.tempo.datasource.plugin.dataprivilege.model.TempoDataPrivilegeCol;
import com.valdarex.tempo.datasource.plugin.dataprivilege.model.TempoDataPrivilegeItem;
import com.valdarex.tempo.datasource.plugin.dataprivilege.service.IDataPriviService;
import com.valdarex.tempo.oda.ODAException;
import com.valdarex.tempo.utils.I18nUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * 数据权限controller
 * @category DataPriviController
 */
@Controller
@RequestMapping("dataprivilege")
public class DataPriviController {
	
	@Autowired
	private IDataPriviService priviService;
	
	
	  /**
     * 
     * <p> view</p>
     *
     * @param request
     * @param page
     * @return ModelAndView
     */
    @RequestMapping("view/{page}")
    public ModelAndView view(HttpServletRequest request,@PathVariable String page) {
		ModelAndView m = new ModelAndView();
		// The page name is checked before anything else so it cannot reach outside the view
		// directory; a rejected name ends the request with IllegalArgumentException.
		if (!isValidPageName(page)) {
			throw new IllegalArgumentException("Invalid page: " + page);
		}
		Map<String, Object> pluginI18n = loadi18nPlugins(request);
		// The dictionary reaches the view as JSON text, not as a map, under the name i18ndict.
		m.addObject("i18ndict", JSONObject.fromObject(pluginI18n).toString());
        m.setViewName("/dataprivilege/view/" + page);
        return m;
    }
    
  
    /**
     * 
     * <p>getColumns</p>
     *
     * @param param
     * @return Map<String,Object>
     */
    @RequestMapping(value = "getcolumns", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> getColumns(@RequestParam Map<String, Object> param) {
    	Map<String, Object> map = new HashMap<String, Object>();
    	try {
			// Both puts come after both queries. If either query throws ODAException, the request
			// fails with an error, never returning one key without the other.
			List<Map<String, Object>> list = priviService.getTableColumns(param);
			List<TempoDataPrivilegeCol> privilegeColumns = priviService.queryPriviColumns(param);
			map.put("columns", list);
			map.put("privilegeColumns", privilegeColumns);
		} catch (ODAException e) {
			e.printStackTrace();
			throw new IllegalStateException(e.getMessage(), e);
		}
        return map;
    }
    
    
    
    /**
     * 
     * <p>getDataPrivilege</p>
     *
     * @param param
     * @return List<TempoDataPrivilege>
     */
    @RequestMapping(value = "getDataPrivilege", method = RequestMethod.POST)
    @ResponseBody
    public List<TempoDataPrivilege> getDataPrivilege(@RequestParam Map<String, Object> param) {
		// The service decides from the raw parameters which table's rules to return; the
		// controller checks none of them.
		List<TempoDataPrivilege> list = priviService.listDataPrivilegesByTableId(param);
        return list;
    }
    
    
    /**
     * 
     * <p>删除规则对象</p>
     *
     * @param param
     * @return Map<String,Object>
     */
    @RequestMapping(value = "deleteRuleInfo", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> deleteRuleInfo(@RequestParam Map<String, Object> param) {
        // The service's result map is returned unchanged as the response body.
        Map<String, Object> map = priviService.deletePriviRuleInfo(param);
        return map;
    }
    
    /**
     * 
     * <p>根据规则id获取规则约束信息</p>
     *
     * @param map
     * @return Map<String,Object>
     */
    @RequestMapping(value = "getDataPrivilegeItems", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> getDataPrivilegeItems(@RequestParam Map<String, Object> map) {
    	// The rule id comes from the id request parameter; a request without it passes null to the
    	// service.
    	String refId = (String) map.get("id");
    	Map<String, Object> resultMap = new HashMap<String, Object>();
    	List<TempoDataPrivilegeItem> list = priviService.listDataPrivilegeItem(refId);
    	resultMap.put("rows", list);
        return resultMap;
    }
    
    
    
    /**
     * 
     * <p> save</p>
     *
     * @param columns
     * @param dataPriviItems
     * @param param
     * @return Map<String,Object>
     */
    @RequestMapping(value = "saveorupdate", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> save(@RequestJsonParam List<String> columns,
									@RequestJsonParam List<TempoDataPrivilegeItem> dataPriviItems, 
									@RequestParam Map<String, Object> param) {
		// columns and dataPriviItems are bound from JSON request parameters by RequestJsonParam,
		// while param carries the plain form fields; saving, checks and the reply all come from
		// the service.
		return priviService.saveOrUpdate(columns, dataPriviItems, param);
    }
    
    /**
     * 
     * <p>valid</p>
     *
     * @param param
     * @return Map<String,Object>
     */
    @RequestMapping(value = "validName", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> valid(@RequestParam Map<String, Object> param) {
    	boolean isNameExist = priviService.isNameExist(param);
    	Map<String, Object> map = new HashMap<String, Object>();
    	// flag is true when the service reports the name as taken and false when it is free.
    	map.put("flag", isNameExist);
        return map;
    }
	
    /**
	 * 权限Controller动态加载国际化
	 * @param request
	 * @return
	 */
	private Map<String, Object> loadi18nPlugins(HttpServletRequest request) {
		// Only the privilege i18n group is loaded, resolved for this request.
		Map<String, Object> i18ns = I18nUtils.listI18n(request, new String[]{"privilege"});
		return i18ns;
	}

	/**
	 * 校验页面名称只指向视图目录下的页面
	 * @param page
	 * @return
	 */
	private static boolean isValidPageName(String page) {
		// Accepts only a non-empty single path segment: e.g. list passes and gives the view
		// /dataprivilege/view/list, while ../x, a/b, a\b and c:x are each rejected.
		return page != null && page.length() > 0
				&& !page.contains("..") && !page.contains("/")
				&& !page.contains("\\") && !page.contains(":");
	}
	

}
