package com.valdarex.tempo.foundation.security.controller;

import com.valdarex.tempo.foundation.security.filter.TempoShiroFilterFactoryBean;
import com.valdarex.tempo.foundation.security.service.LoginService;
import com.valdarex.tempo.jpa.log.util.LogConst;
import com.valdarex.tempo.jpa.log.util.LogMessage;
import com.valdarex.tempo.jpa.log.util.LogServiceFacade;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.MupBeanUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.DisabledAccountException;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.subject.Subject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * Log in (the page, and POST username, password: {"status": "true"}, or "false" with "error"
 * incorrect / locked / disabled and "msg"), log out, and the home page with the system pages the
 * user may open.
 */
@Controller
public class LoginController {

	/** the system pages of the home page: URL, key of the "login" bundle */
	private static final String[][] PAGES = { { "/org/view/index", "org" }, { "/orguser/index", "orguser" },
			{ "/userinfo/view/index", "userinfo" }, { "/role/index", "role" }, { "/role/view/sysRole", "sysrole" },
			{ "/workgroup/index", "workgroup" }, { "/onlineuser/view/index", "onlineuser" },
			{ "/logManagement/view/index", "logmanagement" }, { "/globalparams/view/index", "parameters" },
			{ "/schedule/view/index", "schedule" } };

	@Autowired
	private LoginService loginService;

	@RequestMapping(value = "/login", method = RequestMethod.GET)
	public ModelAndView loginPage(HttpServletRequest request) {
		ModelAndView m = new ModelAndView("login");
		m.addObject("title", I18nUtils.getTempoLoginTitle(request));
		m.addObject("i18ndict", JSONObject.fromObject(I18nUtils.listI18n(request, "login")).toString());
		return m;
	}

	@RequestMapping(value = "/login", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, String> login(@RequestParam String username, @RequestParam String password, HttpServletRequest request) {
		Map<String, String> result = new HashMap<String, String>();
		Subject subject = SecurityUtils.getSubject();
		try {
			subject.login(new UsernamePasswordToken(username, password, request.getRemoteHost()));
		} catch (AuthenticationException e) {
			String error = e instanceof LockedAccountException ? "locked" : e instanceof DisabledAccountException ? "disabled" : "incorrect";
			result.put("status", "false");
			result.put("error", error);
			result.put("msg", I18nUtils.getMessage("login." + error, request));
			LogServiceFacade.noteLoginoutLog(new LogMessage("用户[" + username + "]登录失败", LogConst.LOG_OPERATION_LOGIN,
					LogConst.LOG_STATUS_FAIL, LogConst.LOG_FUNCMODULE_LOGIN, LogConst.LOG_TYPE_LOGIN, 0));
			return result;
		}
		loginService.fillSession(subject.getSession(), username, request.getRemoteHost());
		LogServiceFacade.noteLoginoutLog(new LogMessage("用户[" + username + "]登录", LogConst.LOG_OPERATION_LOGIN,
				LogConst.LOG_STATUS_SUCCEED, LogConst.LOG_FUNCMODULE_LOGIN, LogConst.LOG_TYPE_LOGIN, 0));
		result.put("status", "true");
		return result;
	}

	@RequestMapping("/logout")
	public String logout() {
		Subject subject = SecurityUtils.getSubject();
		if (subject.getPrincipal() != null) {
			LogServiceFacade.noteLoginoutLog(new LogMessage("用户[" + subject.getPrincipal() + "]退出", LogConst.LOG_OPERATION_LOGOUT,
					LogConst.LOG_STATUS_SUCCEED, LogConst.LOG_FUNCMODULE_LOGOUT, LogConst.LOG_TYPE_LOGIN, 0));
			subject.logout();
		}
		return "redirect:/login";
	}

	@RequestMapping("/")
	public ModelAndView index(HttpServletRequest request) {
		TempoShiroFilterFactoryBean shiroFilter = (TempoShiroFilterFactoryBean) MupBeanUtils.getBean("&shiroFilter");
		Map<String, Object> text = I18nUtils.getI18nByType("login", request);
		List<Map<String, Object>> pages = new ArrayList<Map<String, Object>>();
		for (String[] page : PAGES) {
			if (shiroFilter.permits(page[0], SecurityUtils.getSubject().getSession())) {
				Map<String, Object> link = new LinkedHashMap<String, Object>();
				link.put("url", page[0]);
				link.put("title", text.get(page[1]));
				pages.add(link);
			}
		}
		ModelAndView m = new ModelAndView("index");
		m.addObject("title", I18nUtils.getTempoLoginTitle(request));
		m.addObject("pages", pages);
		m.addObject("username", SecurityUtils.getSubject().getSession().getAttribute("username"));
		m.addObject("i18ndict", JSONObject.fromObject(I18nUtils.listI18n(request, "login")).toString());
		return m;
	}
}
