/*
 * Web endpoints under /api/view for browsing registered web APIs and managing the client codes
 * allowed to call them. API descriptions come from the static TempoApiUtil.apis map. Client code
 * records go through ITempoApiInfoService for storage and, on success, through TempoApiCodeManager
 * so its in-memory view matches. index renders a view page that carries the "webapi" i18n
 * dictionary as JSON.
 */
package com.valdarex.tempo.sysconfig.webapi.controller;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.sysconfig.webapi.model.TempoApiCodeInfo;
import com.valdarex.tempo.sysconfig.webapi.model.TempoApiInfo;
import com.valdarex.tempo.sysconfig.webapi.service.ITempoApiInfoService;
import com.valdarex.tempo.sysconfig.webapi.util.TempoApiCodeManager;
import com.valdarex.tempo.sysconfig.webapi.util.TempoApiUtil;
import com.valdarex.tempo.utils.I18nUtils;

import java.util.ArrayList;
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
@RequestMapping(value = "/api/view")
public class TempoApiInfoController {
    @Autowired
    private ITempoApiInfoService tempoApiInfoService;
    @RequestMapping("/{id}")
    public ModelAndView index(@PathVariable String id, HttpServletRequest request) {
        ModelAndView m = new ModelAndView();
        // Example: id "list" resolves to the view name "/webapi/view/list".
        String url = "/webapi/view/" + id;
        m.addObject("request", request);
        Map<String ,Object> pluginI18n = loadi18nPlugins(request);
        m.addObject("i18ndict", JSONObject.fromObject(pluginI18n).toString());
        m.setViewName(url);
        return m;
    }

    @RequestMapping(value = "/getApis", method = RequestMethod.POST)
    @ResponseBody
    public List<TempoApiInfo> getApis(HttpServletRequest request, @RequestParam Map<String, Object> param) {
        String appId = (String) param.get("appId");
        List<TempoApiInfo> apis = new ArrayList<TempoApiInfo>();
        // appId only gates the result: any non-empty value returns every entry of
        // TempoApiUtil.apis, and an empty or missing one returns an empty list.
        if (StringUtils.isNotEmpty(appId)) {
            apis.addAll(TempoApiUtil.apis.values());
        }
        return apis;
    }

    @RequestMapping(value = "/getApiById", method = RequestMethod.POST)
    @ResponseBody
    public TempoApiInfo getApiById(HttpServletRequest request, @RequestParam Map<String, Object> param) {
        String apiId = (String) param.get("apiId");
        // An empty or missing apiId, or one that is not in the map, yields null.
        if (StringUtils.isNotEmpty(apiId)) {
            return TempoApiUtil.apis.get(apiId);
        }
        return null;
    }

    @RequestMapping(value = "/gen", method = RequestMethod.POST)
    @ResponseBody
    public String genSkCode(HttpServletRequest request, @RequestParam Map<String, Object> param) {
    	String clientCode = (String)param.get("clientCode");
    	String apiId = (String)param.get("apiId");
        // Either value is null when its parameter is absent; TempoApiUtil.getSkCode builds the
        // code entirely.
        return TempoApiUtil.getSkCode(clientCode, apiId);
    }
    
    @RequestMapping(value = "/listApiCodeInfos", method = RequestMethod.POST)
    @ResponseBody
	public GridView listApiCodeInfos(@RequestParam Map params) {
    	// The raw map of all request parameters is passed unchanged to the service, which builds
    	// the GridView.
    	return tempoApiInfoService.listApiCodeInfos(params);
	}
    
    @RequestMapping(value = "/listEnabledApiCodeInfos", method = RequestMethod.POST)
    @ResponseBody
	public GridView listEnabledApiCodeInfos(@RequestParam Map params) {
    	return tempoApiInfoService.listEnabledApiCodeInfos(params);
	}
    
    @RequestMapping(value = "/isExist", method = RequestMethod.POST)
    @ResponseBody
	public boolean isExist(String code,String apiId) {
    	// Both arguments bind from request parameters of the same names.
    	return tempoApiInfoService.isExist(code,apiId);
	}
    
    @RequestMapping(value = "/saveCodeInfo", method = RequestMethod.POST)
    @ResponseBody
	public boolean saveCodeInfo(TempoApiCodeInfo info) {
    	boolean result = tempoApiInfoService.saveCodeInfo(info);
    	// The in-memory manager is updated only after the service reports a successful save, so a
    	// failed save never reaches TempoApiCodeManager.
    	if(result){
    		TempoApiCodeManager.addClientCode(info);
    	}
    	return result;
	}
    
    @RequestMapping(value = "/updateStatus", method = RequestMethod.POST)
    @ResponseBody
	public boolean updateStatus(String apiId, String clientCode, boolean status) {
    	// Whatever the service does, the manager is updated too and true is returned.
    	tempoApiInfoService.updateStatus(apiId, clientCode, status);
    	TempoApiCodeManager.updateStatus(apiId, clientCode, status);
    	return true;
	}
    
    @RequestMapping(value = "/removeClientCode", method = RequestMethod.POST)
    @ResponseBody
	public boolean removeClientCode(String apiId, String clientCode) {
    	boolean result = tempoApiInfoService.removeClientCode(apiId, clientCode);
    	// As with saving, TempoApiCodeManager drops the code only when the service reports that
    	// the removal succeeded.
    	if(result){
    		TempoApiCodeManager.removeClientCode(apiId, clientCode);
    	}
    	return result;
	}
    
    /*加载国际化插件*/
    private Map<String ,Object> loadi18nPlugins(HttpServletRequest request){
        // Only the "webapi" i18n plugin is loaded for the view's dictionary.
        Map<String,Object> i18ns = I18nUtils.listI18n(request, new String[]{"webapi"});
        return i18ns;
    }
}
