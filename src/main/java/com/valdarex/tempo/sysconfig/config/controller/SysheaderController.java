/*
 * Renders header views for two URL families, /header/{page} and /header/portal/{page}, each
 * resolving to a view named after the path segment once checkPageName accepts it. Both handlers
 * read the same session attributes (roleCodes, username, rootorgnization), derive an admin flag
 * and an organisation name from them, and add these to the model with the platform-choose
 * addresses, platform properties as JSON and the warning text from getWarnText. Only the plain
 * header handler also adds the independent-portal setting and a portal URL chosen from it.
 */
package com.valdarex.tempo.sysconfig.config.controller;

import com.valdarex.tempo.base.authority.AuthorityIdentifier;
import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.base.util.PlatformUtil;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.JSONUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/header")
public class SysheaderController {
  /**
   * Role code whose presence in the session's comma-separated role list sets isAdmin.
   */
  private static final String ADMIN_ROLE_CODE = "XTGLY";

  /**
   * Injected from the "params" bean's entry and handed to both views unchanged.
   */
  @Value("#{params['tempo_platform_choose_addrs']}")
  private String platformChooseUrls;


  @RequestMapping("/{page}")
  public ModelAndView header(@PathVariable String page, HttpServletRequest request) {
    ModelAndView m = new ModelAndView();
    // The name check runs before any session read, so a rejected name throws at once; for example,
    // "top" gives the view "sysheader/top".
    m.setViewName("sysheader/" + checkPageName(page));
    String roleCode = (String) request.getSession().getAttribute("roleCodes");
    String userName = (String) request.getSession().getAttribute("username");
    @SuppressWarnings("unchecked")
    Map<String, String> orgMap = (Map<String, String>) request.getSession()
        .getAttribute("rootorgnization");
    // A missing root organisation map falls back to the localised default; a map without a "name"
    // entry yields null instead.
    String orgName = orgMap == null ? I18nUtils.getMessage("sysheader.organization")
        : orgMap.get("name");
    
    boolean isAdmin = false;
    // Entries are matched exactly after splitting on commas and are not trimmed, so "A,XTGLY" sets
    // isAdmin but "A, XTGLY" does not; a null or empty roleCode leaves it false.
    if(roleCode!=null && roleCode.length()>0){
      String[] roleCodes = roleCode.split(",");
      List<String> codes = Arrays.asList(roleCodes);
      if (codes.contains(ADMIN_ROLE_CODE)) {
        isAdmin = true;
      }
    }
    m.addObject("isAdmin", isAdmin);
    m.addObject("platformChooseUrls", platformChooseUrls);
    m.addObject("platformProp", JSONUtils.object2String(PlatformUtil.loadPropMap()));
    m.addObject("roleCode", roleCode);
    m.addObject("userName", userName);
    m.addObject("orgName", orgName);
    m.addObject("request", request);
    m.addObject("tempo_use_independent_portal", LoadProperties.getPro("tempo_use_independent_portal"));
    // Only the exact string "true" selects the portal page; any other value, including null,
    // selects index.jsp with shortcuts hidden.
    m.addObject("portal_url", "true".equals(LoadProperties.getPro("tempo_use_independent_portal")) ? "/portal/portal.jsp" : "/index.jsp?showshortcut=false");
    m.addObject("tempoWarningText", getWarnText());
    return m;
  }
  
  @RequestMapping("portal/{page}")
  public ModelAndView portal(@PathVariable String page, HttpServletRequest request) {
    ModelAndView m = new ModelAndView();
    // Same flow as header, but with the "/portal/header/" view prefix and without the portal URL
    // entries.
    m.setViewName("/portal/header/" + checkPageName(page));
    String roleCode = (String) request.getSession().getAttribute("roleCodes");
    String userName = (String) request.getSession().getAttribute("username");
    @SuppressWarnings("unchecked")
    Map<String, String> orgMap = (Map<String, String>) request.getSession()
        .getAttribute("rootorgnization");
    String orgName = orgMap == null ? I18nUtils.getMessage("sysheader.organization")
        : orgMap.get("name");
    
    boolean isAdmin = false;
    if(roleCode!=null && roleCode.length()>0){
      String[] roleCodes = roleCode.split(",");
      List<String> codes = Arrays.asList(roleCodes);
      if (codes.contains(ADMIN_ROLE_CODE)) {
        isAdmin = true;
      }
    }
    m.addObject("isAdmin", isAdmin);
    m.addObject("platformChooseUrls", platformChooseUrls);
    m.addObject("platformProp", JSONUtils.object2String(PlatformUtil.loadPropMap()));
    m.addObject("roleCode", roleCode);
    m.addObject("userName", userName);
    m.addObject("orgName", orgName);
    m.addObject("request", request);
    m.addObject("tempoWarningText", getWarnText());
    return m;
  }
  
  /**
   * Rejects null and any name containing "..", "/" or "\\", so the page stays a single segment
   * under the view prefix; the IllegalArgumentException leaves the handler uncaught.
   */
  private static String checkPageName(String page) {
    if (page == null || page.contains("..") || page.contains("/") || page.contains("\\")) {
      throw new IllegalArgumentException("Invalid page name: " + page);
    }
    return page;
  }

  /**
   * 预警提醒
   * @return 预警提醒文本
   */
  public String getWarnText(){
    // Gathers four localised fragments keyed by their message keys;
    // AuthorityIdentifier.getWarningText builds the final text from this map.
    Map<String,String> i18nMap = new HashMap<String,String>();
    i18nMap.put("sysheader.authority_version1", I18nUtils.getMessage("sysheader.authority_version1"));
    i18nMap.put("sysheader.authority_version2", I18nUtils.getMessage("sysheader.authority_version2"));
    i18nMap.put("sysheader.authority_systip1", I18nUtils.getMessage("sysheader.authority_systip1"));
    i18nMap.put("sysheader.authority_systip2", I18nUtils.getMessage("sysheader.authority_systip2"));
    return AuthorityIdentifier.getWarningText(i18nMap);
  }

}
