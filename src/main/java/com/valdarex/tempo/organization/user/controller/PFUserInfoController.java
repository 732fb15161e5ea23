/*
 * Spring MVC controller under "userinfo" that serves the user-management page and the JSON actions
 * behind it: paged listing, create, edit, delete, enable or disable, password reset, unlock,
 * login-name checks and locale switching. Most write actions wrap the service call in try/catch
 * and return a map whose "status" is "true" or "false", with "msg" holding the exception text on
 * failure. They then write a system-config log entry whose third argument is "1" on success or "0"
 * on failure. Delete and status changes refuse any batch containing the id "admin", and delete
 * also refuses project admins.
 */
package com.valdarex.tempo.organization.user.controller;

import com.valdarex.tempo.annotation.RequestJsonParam;
import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.jpa.log.util.LogMessage;
import com.valdarex.tempo.jpa.log.util.LogServiceFacade;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.organization.model.Tenancy;
import com.valdarex.tempo.organization.model.UserInfo;
import com.valdarex.tempo.organization.tenancy.util.TenancyUtil;
import com.valdarex.tempo.organization.user.service.IPFUserInfoService;
import com.valdarex.tempo.user.model.User;
import com.valdarex.tempo.utils.Des;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.Utils;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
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
@RequestMapping("userinfo")
public class PFUserInfoController {
	public static Logger logger = Logger.getLogger(PFUserInfoController.class);   //日志
    /** the password a reset gives, unless the setting tempo_security_initPassword gives one */
    private static final String INIT_PASSWORD="Aa12345678!";
	@Autowired
	private IPFUserInfoService pfUserInfoService;

	
	@RequestMapping("/view/{id}")
	public ModelAndView index(@PathVariable String id,HttpServletRequest request){
		ModelAndView m=new ModelAndView();
		// The view name is built from the path id, so a request to /view/edit renders
		// "/user/view/edit".
		String url = new StringBuilder("/user/view/").append(id).toString();
		m.addObject("request", request);
		Map<String, Object> pluginI18n=loadi18nPlugins(request);
		// The i18n entries are passed to the page as one JSON string rather than as a map.
		m.addObject("i18ndict", JSONObject.fromObject(pluginI18n).toString());
		// 密码加强
		String isEnhancePassWord = LoadProperties.getPro("tempo_security_enhancePassword");
		// A missing setting becomes "false", and a set value is trimmed, so " true " reaches the
		// view as "true".
		isEnhancePassWord = isEnhancePassWord==null ? "false":isEnhancePassWord.trim();
		m.addObject("isEnhanceForUserMM", isEnhancePassWord);
		m.setViewName(url);
		return m;
	}
	
	/**
	 * 根据用户信息获取表格buttons的启用状态
	 * @return
	 */
	@RequestMapping(value = "/listEnableButtons", method = RequestMethod.POST)
	@ResponseBody
	public String getGridButtonStatus(HttpServletRequest request){
		// The service reads the request itself and builds the button-state answer.
		return pfUserInfoService.getOperatorButton(request);
	}

	@RequestMapping(value = "/listUsers", method = RequestMethod.POST)
	@ResponseBody
	public GridView listUsers(@RequestParam Map params, HttpServletRequest request){
		GridView gv = null;
		try {
			// Tenant scoping: when the session holds a tenant with an id, it is added to the query
			// params under "tenancy"; otherwise the params go to the service exactly as received.
			Tenancy te = TenancyUtil.getSessionTenancy(request);
			if(te != null){
				params.put("tenancy", te);
			}
			gv = pfUserInfoService.findUsersByPage(params);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			e.printStackTrace();			
			// Failures are logged and rethrown wrapped, so the caller gets an error instead of a
			// null grid.
			throw new RuntimeException(e);
		}
		return gv;
	}
	
	/**
	 * 根据组织机构查询用户
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/lisOrgtUsers", method = RequestMethod.POST)
	@ResponseBody
	public GridView lisOrgtUsers(@RequestParam Map params){
		GridView list = null;
		try {
			// Unlike listUsers, no session tenant is added to these params.
			list = pfUserInfoService.findOrgUsersByParam(params);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			e.printStackTrace();			
			throw new RuntimeException(e);
		}
		return list;
	}
	
	@RequestMapping(value = "/insertUser", method = RequestMethod.POST)
	@ResponseBody
	public Map<String,String> insertUser(@RequestJsonParam UserInfo user, HttpServletRequest request){
		Map<String,String> map=new HashMap<String,String>();
		try {
			// A non-blank password arrives Des-encrypted with fixed keys and is decrypted before
			// the service sees it; a blank one is passed on untouched.
			if(StringUtils.isNotBlank(user.getPassword())){
				String decPs=Des.strDec(user.getPassword(), "a2", "B3", "C4");
				user.setPassword(decPs);
			}			
			pfUserInfoService.insertUser(user);
			map.put("status", "true");
		} catch (Exception e) {
			e.printStackTrace();
			map.put("status","false");
			map.put("msg", e.getMessage());

		}
		// The log entry is written after the outcome is known: operation code "0", with the user
		// name substituted into the message template.
		String msg = map.get("status");
		if ("true".equals(msg)) {
			LogServiceFacade.noteSystemConfigLog(new LogMessage(Utils.replaceArray(
					I18nUtils.getSystemMessage("logmanagement.organization_tip_17"),
					new Object[]{user.getUserName()}), "0", "1",
					"logmanagement.funcmodule_user_manage", 0));
		} else {
			LogServiceFacade.noteSystemConfigLog(new LogMessage(Utils.replaceArray(
					I18nUtils.getSystemMessage("logmanagement.organization_tip_17"),
					new Object[]{user.getUserName()}), "0", "0",
					"logmanagement.funcmodule_user_manage", 0));
		}

		return map;
	}
	
	@RequestMapping(value = "/updateUser", method = RequestMethod.POST)
	@ResponseBody
	public Map<String,String> updateUser(@RequestJsonParam UserInfo user){
		Map<String,String> map=new HashMap<String,String>();
		try {
			 // The stored record is loaded and only three fields are copied from the request, so
			 // other stored fields such as the password are not overwritten; an unknown id leaves
			 // u null, and the resulting exception is reported as status "false".
			 UserInfo u= pfUserInfoService.getUserById(user.getId());	  
			 u.setUserName(user.getUserName());
			 u.setIpAddress(user.getIpAddress());
			 u.setMacAddress(user.getMacAddress());
			 pfUserInfoService.updateUser(u);
			map.put("status", "true");
		} catch (Exception e) {
			e.printStackTrace();
			map.put("status","false");
			map.put("msg",e.getMessage());
		}
		String msg = map.get("status");
		if ("true".equals(msg)) {
			// These log messages are literal text instead of i18n keys, with operation code "2".
			LogServiceFacade.noteSystemConfigLog(new LogMessage("更新用户 [" + user.getUserName() + "]成功",
					"2", "1", "logmanagement.funcmodule_user_manage", 0));
		} else {
			LogServiceFacade.noteSystemConfigLog(new LogMessage("更新用户[" + user.getUserName() + "]"
					+ "失败", "2", "0", "logmanagement.funcmodule_user_manage", 0));
		}
		return map;
	}
	
	@RequestMapping(value = "/deleteUserByIds", method = RequestMethod.POST)
	@ResponseBody
	public Map<String,String> deleteUserByIds(@RequestParam String ids, HttpServletRequest request){
		Map<String, String> map = new HashMap<String, String>();
		try {
			// ids is comma-separated: "u1,admin" becomes ["u1","admin"]. The project-admin check
			// runs first, so a batch that trips both checks gets the project-admin message.
			String[] idArray = ids.split(",");
			if (pfUserInfoService.isProjectAdmin(idArray)) {
				map.put("status", "false");
				map.put("msg", I18nUtils.getMessage("userinfo.project_admin_prevent_del_tip", request.getLocale()));
			}else if (isAdminUser(idArray)) {
				map.put("status", "false");
				map.put("msg", I18nUtils.getMessage("userinfo.admin_prevent_operation_tip", request.getLocale()));
			} else {
				// Deletion happens only when neither check matches, so one protected id blocks the
				// whole batch.
				pfUserInfoService.deleteUserByIds(idArray);
				map.put("status", "true");
			}
		} catch (Exception e) {
			e.printStackTrace();
			map.put("status", "false");
			map.put("msg", e.getMessage());
		}
		String msg = map.get("status");
		if ("true".equals(msg)) {
			// Delete is logged with operation code "1", and the entry does not name the users.
			LogServiceFacade.noteSystemConfigLog(new LogMessage(
					I18nUtils.getSystemMessage("logmanagement.organization_tip_18"), "1",
					"1", "logmanagement.funcmodule_user_manage", 0));
		} else {
			LogServiceFacade.noteSystemConfigLog(new LogMessage(
					I18nUtils.getSystemMessage("logmanagement.organization_tip_18"), "1",
					"0", "logmanagement.funcmodule_user_manage", 0));
		}
		return map;
	}

	@RequestMapping(value = "/updateUserStatus", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, String> updateUserStatus(int status, String ids, HttpServletRequest request) {
		// The split sits outside the try, so a null ids escapes as an exception instead of
		// returning status "false".
		String[] idArray = ids.split(",");
		Map<String, String> map = new HashMap<String, String>();
		try {
			// Refusing admin returns "false" but writes no log entry, because logging happens only
			// on the success path and in the catch.
			if (isAdminUser(idArray)) {
				map.put("status", "false");
				map.put("msg", I18nUtils.getMessage("userinfo.admin_prevent_operation_tip", request.getLocale()));
			} else {
				pfUserInfoService.updateUserStatus(status, idArray);

				map.put("status", "true");
				LogServiceFacade.noteSystemConfigLog(new LogMessage(
						I18nUtils.getSystemMessage("logmanagement.organization_tip_19"), "2",
						"1", "logmanagement.funcmodule_user_manage", 0));
			}
		} catch (Exception e) {
			e.printStackTrace();
			map.put("status", "false");
			map.put("msg", e.getMessage());
			LogServiceFacade.noteSystemConfigLog(new LogMessage(
					I18nUtils.getSystemMessage("logmanagement.organization_tip_19"), "2",
					"0", "logmanagement.funcmodule_user_manage", 0));
		}
		return map;
	}
	
	@RequestMapping(value = "/initUserPassword", method = RequestMethod.POST)
	@ResponseBody
	public Map<String,String> initUserPassword(@RequestParam String ids){
		Map<String, String> map = new HashMap<String, String>();
		try {
			String[] idArray = ids.split(",");
			// The configured initial password is used unless it is missing or blank, since
			// defaultIfBlank also treats whitespace-only as blank; no ids are exempt here, "admin"
			// included.
			pfUserInfoService.updateUserPassword(StringUtils.defaultIfBlank(LoadProperties.getPro("tempo_security_initPassword"), INIT_PASSWORD),idArray);
			map.put("status", "true");
			LogServiceFacade.noteSystemConfigLog(new LogMessage(
					I18nUtils.getSystemMessage("logmanagement.organization_tip_20"), "2",
					"1", "logmanagement.funcmodule_user_manage", 0));
		} catch (Exception e) {
			e.printStackTrace();
			map.put("status","false");
			map.put("msg",e.getMessage());
			LogServiceFacade.noteSystemConfigLog(new LogMessage(
					I18nUtils.getSystemMessage("logmanagement.organization_tip_20"), "2",
					"0", "logmanagement.funcmodule_user_manage", 0));
		}
		return map;
	}
	
	@RequestMapping(value = "/unlockUser", method = RequestMethod.POST)
	@ResponseBody
	public Map<String,String> unlockUser(@RequestParam String ids){
		Map<String, String> map = new HashMap<String, String>();
		try {
			String[] idArray = ids.split(",");
			// Every id in the list, "admin" included, is passed to the service.
			pfUserInfoService.unlockUser(idArray);
			map.put("status", "true");
			LogServiceFacade.noteSystemConfigLog(new LogMessage(
					I18nUtils.getSystemMessage("logmanagement.organization_tip_21"), "2",
					"1", "logmanagement.funcmodule_user_manage", 0));
		} catch (Exception e) {
			e.printStackTrace();
			map.put("status","false");
			map.put("msg",e.getMessage());
			LogServiceFacade.noteSystemConfigLog(new LogMessage(
					I18nUtils.getSystemMessage("logmanagement.organization_tip_21"), "2",
					"0", "logmanagement.funcmodule_user_manage", 0));
		}
		return map;
	}
	
	@RequestMapping(value = "/updatePassword", method = RequestMethod.POST)
	@ResponseBody
	public Map<String,String> updateUserPassword(String id,String password){
		Map<String,String> map=new HashMap<String,String>();
		try {
			String[] idArray = {id};
			// Unlike insertUser, the password is passed on as received, with no Des decryption,
			// and it is wrapped in a one-element id array to reuse the batch service method.
			pfUserInfoService.updateUserPassword(password,idArray);
			map.put("status", "true");
			LogServiceFacade.noteSystemConfigLog(new LogMessage(
					I18nUtils.getSystemMessage("logmanagement.organization_tip_22"), "2",
					"1", "logmanagement.funcmodule_user_manage", 0));
		} catch (Exception e) {
			e.printStackTrace();
			map.put("status","false");
			map.put("msg",e.getMessage());
			LogServiceFacade.noteSystemConfigLog(new LogMessage(
					I18nUtils.getSystemMessage("logmanagement.organization_tip_22"), "2",
					"0", "logmanagement.funcmodule_user_manage", 0));
		}
		return map;
	}
	
	@RequestMapping(value = "/checkUserName", method = RequestMethod.POST)
	@ResponseBody
	public Map<String,String> checkUserName(String id,String userName){
		Map<String,String> map=new HashMap<String,String>();
		try {
			// Here "status" carries the service's boolean answer rather than success, so a thrown
			// exception also reads "false", and only "msg" tells the two cases apart.
			Boolean b=pfUserInfoService.isExistUserLoginId(userName,id);
			map.put("status", b.toString());
		} catch (Exception e) {
			e.printStackTrace();
			map.put("status","false");
			map.put("msg",e.getMessage());
		}
		return map;
	}
	
	@RequestMapping(value = "/setLocale", method = RequestMethod.POST)
	@ResponseBody
	public boolean setLocale(String code ,HttpServletRequest request){
		 // "zh-CN" splits into Locale("zh","CN") and "en" into Locale("en"); any parts after the
		 // second are ignored.
		 String[] s=code.split("-");		
		 Locale locale=s.length > 1 ? new Locale(s[0], s[1]) : new Locale(s[0]);	
		 // Storing it under SessionLocaleResolver's attribute name makes later requests in this
		 // session resolve this locale.
		 request.getSession().setAttribute(SessionLocaleResolver.LOCALE_SESSION_ATTRIBUTE_NAME, locale);	
		 // The session's "userInfo" object is cast to User to find the record, and the code string
		 // is saved unchanged. Exceptions are not caught here, so the method returns true only
		 // when every step succeeds.
		 UserInfo user= pfUserInfoService.getUserById(((User) request.getSession().getAttribute("userInfo")).getId());
		 user.setLocale(code);
		 pfUserInfoService.updateLocale(user);
		 return true;
	}
	
	@RequestMapping(value = "/getLocale", method = RequestMethod.POST)
	@ResponseBody
	public String getLocale(HttpServletRequest request){
		return Utils.getLocale(request);
	}

	@RequestMapping(value = "/hasDesign", method = RequestMethod.POST)
	@ResponseBody
	public String hasDesign(@RequestJsonParam String[] ids, HttpServletRequest request){
		// ids comes from the JSON body, and the service's boolean is returned as "1" or "0".
		boolean hasDesign= pfUserInfoService.hasDesignByUserIds(Arrays.asList(ids));		

		return hasDesign ? "1":"0";
	}
	
	/**
	 * 加载国际化工具类
	 * @param request
	 * @return
	 */
	private Map<String,Object> loadi18nPlugins(HttpServletRequest request){
		//只取"userinfo"相应的数据
		Map<String,Object> i18ns=I18nUtils.listI18n(request,new String[]{"userinfo"});
		// This map is what index serializes into the page's "i18ndict".
		return i18ns;
	}

	private boolean isAdminUser(String[] ids) {
		for (String id : ids) {
			// The match is exact and case-sensitive, so only the literal id "admin" is protected:
			// "Admin" passes.
			if ("admin".equals(id)) {
				return true;
			}
		}
		return false;
	}
	
}
