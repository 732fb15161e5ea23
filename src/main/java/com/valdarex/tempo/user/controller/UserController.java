/*
 * Exposes the user-management HTTP endpoints under the "user" path: a page view that hands its
 * template a JSON dictionary of the "user" i18n bundle, POST endpoints that create, edit, delete,
 * enable or disable, reset or unlock users, a paged list for a grid, and a pair of endpoints that
 * read and switch the session locale. Each data endpoint forwards straight to the injected
 * IUserService. Most of them catch any exception, log it and answer false, so the client sees a
 * boolean result rather than an error. The session locale is shared state: setLocale writes it,
 * and getLocale reads it or seeds it on first call.
 */
package com.valdarex.tempo.user.controller;

import com.valdarex.tempo.annotation.RequestJsonParam;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.user.model.User;
import com.valdarex.tempo.user.service.IUserService;
import com.valdarex.tempo.utils.I18nUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;

@Controller
@RequestMapping("user")
public class UserController {
	
	public static Logger logger = Logger.getLogger(UserController.class);

	@Autowired
	private IUserService userService;
	
	@RequestMapping("/view/{id}")
    public ModelAndView index(@PathVariable String id, HttpServletRequest request) {
        ModelAndView m = new ModelAndView();
        // The id "index" maps to the view "/user/index"; any other id, for example "edit", maps to
        // "/user/view/edit".
        String url = "/user/index";
        if (!"index".equals(id))
            url = "/user/view/" + id;
        m.addObject("request", request);
        Map<String, Object> pluginI18n = loadi18nPlugins(request);
        // The bundle map reaches the view as a JSON text string, not as a map object.
        m.addObject("i18ndict", JSONObject.fromObject(pluginI18n.get("i18ndict")).toString());
        m.setViewName(url);
        return m;
    }
	/**
     * 获取国际化Bundle
     *
     * @param request
     * @return Map <bundleName, bundle>
     */
	private Map<String, Object> loadi18nPlugins(HttpServletRequest request) {
        Map<String, Object> result = new HashMap<String, Object>();
        // Only the "user" bundle is requested. The result is wrapped under the key "i18ndict",
        // which index reads back out.
        List<String> tps = new ArrayList<String>();
        tps.add("user");
        Map<String, Object> i18ns = I18nUtils.listI18n(request, tps.toArray(new String[0]));
        result.put("i18ndict", i18ns);
        return result;
    }
	
	@RequestMapping(value= "/insertUser",method = RequestMethod.POST)
	@ResponseBody
	public Map<String,String> insertUser(User user,HttpSession session){
		// Starts as an empty map so the catch block can still fill in a failure status when
		// saveUser throws. On success, the service's own map is returned as it is.
		Map map = new HashMap();
		try {
			map = userService.saveUser(user,session);
		} catch (Exception e) {
			e.printStackTrace();
			map.put("status", false);
			map.put("msg", "保存失败");
		}
		return map;
	}
	
	@RequestMapping(value= "/updateUser",method = RequestMethod.POST)
	@ResponseBody
	public boolean updateUser(User user){
		boolean flag = false;
		try {
			flag = userService.updateUser(user);
		} catch (Exception e) {
			// Failures are logged and turned into false, so the client gets a normal boolean
			// response instead of an error status.
			logger.error(e.getCause());
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}
	
	@RequestMapping(value= "/deleteUser",method = RequestMethod.POST)
	@ResponseBody
	public boolean deleteUser(User user){
		boolean flag = false;
		try {
			flag = userService.deleteUser(user);
		} catch (Exception e) {
			logger.error(e.getCause());
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}
	@RequestMapping(value= "/deleteUserById",method = RequestMethod.POST)
	@ResponseBody
	public boolean deleteUserById(@RequestJsonParam List<String>  userIds){
		boolean flag = false;
		try {
			flag = userService.deleteUserById(userIds);
		} catch (Exception e) {
			logger.error(e.getCause());
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}
	
	@RequestMapping(value= "/changeStatus",method = RequestMethod.POST)
	@ResponseBody
	public boolean changeStatus(String status,@RequestJsonParam List<String>  userIds){
		boolean flag = false;
		try {
			// Makes the same service call as updateUserStatus below, so the two URLs behave the
			// same.
			flag = userService.updateUserStatus(status,userIds);
		} catch (Exception e) {
			logger.error(e.getCause());
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}
	
	@RequestMapping(value= "/listUsers",method = RequestMethod.POST)
	@ResponseBody
	public GridView listUsers(@RequestParam Map params){
		GridView gv = null;
		try {
			// Unlike the other endpoints, a failure here is rethrown wrapped in a
			// RuntimeException, so the request ends in an error rather than a fallback value.
			gv = userService.findUsersByPage(params);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return gv;
	}
	
	@RequestMapping(value= "/updateUserStatus",method = RequestMethod.POST)
	@ResponseBody
	public boolean updateUserStatus(String status,@RequestJsonParam List<String> userIds){
		boolean flag = false;
		try {
			flag = userService.updateUserStatus(status,userIds);
		} catch (Exception e) {
			logger.error(e.getCause());
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}
	
	@RequestMapping(value= "/initUserPassword",method = RequestMethod.POST)
    @ResponseBody
	public boolean initUserPassword(@RequestJsonParam List<String> userIds){
		boolean flag = false;
		try {
			flag = userService.initUserPassword(userIds);
		} catch (Exception e) {
			logger.error(e.getCause());
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}
	
	@RequestMapping(value= "/unlockUser",method = RequestMethod.POST)
    @ResponseBody
	public boolean unlockUser(@RequestJsonParam List<String> userIds){
		boolean flag = false;
		try {
			flag = userService.unlockUser(userIds);
		} catch (Exception e) {
			logger.error(e.getCause());
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}
	
	@RequestMapping(value= "/updatePassword",method = RequestMethod.POST)
    @ResponseBody
	public boolean updateUserPassword(String id, String password){
		// The single id is wrapped in a modifiable ArrayList so the list-based bulk service method
		// can be reused for one user.
		List ids = new ArrayList();
		ids.add(id);
		boolean flag = false;
		try {
			flag = userService.updateUserPassword(password, ids);
		} catch (Exception e) {
			logger.error(e.getCause());
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}
	
	//切换语言
	@RequestMapping(value = "/setLocale",method = RequestMethod.POST)
	@ResponseBody
	public boolean setLocale(String code, HttpServletRequest request){
		// A code such as "zh-CN" splits into language "zh" and country "CN". A code such as "en"
		// yields a language-only Locale. Parts after the second are ignored.
		String [] s =code.split("-");
		Locale locale = s.length > 1 ? new Locale(s[0],s[1]) : new Locale(s[0]); 
		// Stored under the session attribute key that SessionLocaleResolver uses, so later
		// requests in this session can pick it up.
		request.getSession().setAttribute(SessionLocaleResolver.LOCALE_SESSION_ATTRIBUTE_NAME, locale);
    	// Requires a User under "userInfo" in the session. The raw code string, not the Locale, is
    	// set on that user and persisted through updateLocale.
    	User user = (User)request.getSession().getAttribute("userInfo");
    	user.setLocale(code);
    	userService.updateLocale(user);
    	return true;
	}
	
	//获取当前语言
	@RequestMapping(value = "/getLocale",method = RequestMethod.POST)
	@ResponseBody
	public String getLocale(HttpServletRequest request){
		HttpSession session = request.getSession();
		if(session.getAttribute(SessionLocaleResolver.LOCALE_SESSION_ATTRIBUTE_NAME)!=null){
			Locale locale = (Locale) session.getAttribute(SessionLocaleResolver.LOCALE_SESSION_ATTRIBUTE_NAME);
			// Returns the stored locale as a language tag; for example, Locale("zh","CN") gives
			// "zh-CN".
			return locale.toLanguageTag();
		}else{
			// With nothing stored yet, the request's preferred locale (from Accept-Language, or
			// the server default) is saved to the session, so later calls return the same value.
			request.getSession().setAttribute(SessionLocaleResolver.LOCALE_SESSION_ATTRIBUTE_NAME, request.getLocale());
			return request.getLocale().toLanguageTag();
		}
	}
}
