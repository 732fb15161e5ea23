/*
 * JSP tag that, at the end of its element, writes the shared head for desktop pages: compatibility
 * and viewport meta tags, an optional CSRF meta tag, the title, favicon, stylesheets, jQuery and
 * polyfill scripts, and an inline block of global script variables. Browser detection switches to
 * IE8-compatible meta and jQuery for old IE. Values come from LoadProperties, the session and the
 * request. The name attribute sets the title, and mine controls whether the node id stays in the
 * authority info. LinkTag.getLink and ScriptTag build the markup.
 */
package com.valdarex.tempo.sysconfig.directive;

import com.valdarex.tempo.base.authority.AuthorityIdentifier;
import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.utils.BrowserUtil;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.JSONUtils;
import com.valdarex.tempo.utils.ThreeMemberUtil;
import com.valdarex.tempo.utils.Utils;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang3.StringUtils;

public class HeaderTag extends TagSupport {

	/**
	 * Static, so every instance shares it; each doEndTag overwrites it with the current context
	 * path before use.
	 */
	private static String contextPath;
	/**
	 * Optional page title; a blank value falls back to the localised platform label.
	 */
	private String name;
	/**
	 * Only the exact value "false" makes getTempoAuthUtil drop "nodeid".
	 */
	private String mine;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getMine() {
    return mine;
  }
  public void setMine(String mine) {
    this.mine = mine;
  }

	private static final long serialVersionUID = -6639492960000686313L;
	/**
	 * Read once per tag instance from tempo_version and appended as a query string to versioned
	 * assets; it is reread on later calls while it is still null.
	 */
	private String pfVersion=null;
	public int doEndTag() throws JspException {
		contextPath = pageContext.getServletContext().getContextPath();
		HttpSession session = this.pageContext.getSession();
		Writer out = this.pageContext.getOut();
		if(pfVersion==null){
	        Map<String, String> prop = LoadProperties.getProp();
            pfVersion = prop.get("tempo_version");
		}
		String csrftoken=null;
    	// The token is read only when a session exists and holds it; both the meta tag and
    	// __csrftoken are written only when it is non-null.
    	if(session!=null && session.getAttribute("Request-Csrf-Token")!=null){
    		csrftoken = (String) session.getAttribute("Request-Csrf-Token");
    	}
    			
        // Missing or empty flags become "false"; the value is written unquoted, so "true" becomes
        // the script literal in "var __csrfenable = true;".
        String csrfenable = LoadProperties.getPro("tempo_csrf_enable");
        if (csrfenable == null || "".equals(csrfenable)) {
            csrfenable = "false";
        }
    	String xssenable = LoadProperties.getPro("tempo_xss_enable");
        if (xssenable == null || "".equals(xssenable)) {
            xssenable = "false";
        }
        // Decides below between the plain and the minified three-member script.
        String isProductModel = LoadProperties.getPro("tempo_product_model");
        if (isProductModel == null || "".equals(isProductModel)) {
            isProductModel = "false";
        }
        BrowserUtil.Browser browser = BrowserUtil.getBrowser((HttpServletRequest) pageContext.getRequest());
		try {
			// A null browser takes the modern branch here and in each later browser check.
			if (null != browser && browser.isLTIE8()) {
				out.write("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=8\"> ");
			} else {
				out.write("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge,chrome=1\"> ");
				out.write("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,minimum-scale=1.0,maximum-scale=1.0,user-scalable=no,shrink-to-fit=no\">");
				out.write("<meta name=\"renderer\" content=\"webkit\"/>");
			}
			out.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
			if(csrftoken!=null) out.write("<meta name=\"csrf-token\" content=\""+csrftoken+"\"/>");
			String localLabel = "sysheader.data_analyse_platform";
			// A tempo version of "ai" switches the default title key.
			if(Utils.getTempoVersion().equals("ai")){
			  localLabel = "sysheader.ai_platform";
			}
			out.write("<title>" + (StringUtils.isNotBlank(getName()) ? getName() : I18nUtils.getMessage(localLabel,(HttpServletRequest) pageContext.getRequest())) + "</title> ");
			out.write("<link rel=\"shortcut icon\" href=\"" + contextPath + "/images/favicon.ico\"  type=\"image/x-icon\"/>");
			out.write(LinkTag.getLink(contextPath + "/css/jquery-ui.min.css"));
			out.write(LinkTag.getLink(contextPath + "/css/jquery-ui.theme.min.css"));
			out.write(LinkTag.getLink(contextPath + "/css/icon.css?" + pfVersion));
			out.write(LinkTag.getLink(contextPath + "/css/iconfont.css?" + pfVersion));
			if (null != browser && browser.isLTIE8()) {
				out.write(ScriptTag.getScript(contextPath + "/js/jquery-1.12.4.min.js"));
			} else {
				out.write(ScriptTag.getScript(contextPath + "/js/jquery.min.js"));
			}
			// The ES6 shims load for every browser except IE older than 8, including when
			// detection returns null.
			if (null == browser || !browser.isLTIE8()) {
			  out.write(ScriptTag.getScript(contextPath +"/js/es6-shim.js"));
        out.write(ScriptTag.getScript(contextPath +"/js/es6-sham.js"));
			}
			out.write(ScriptTag.getScript(contextPath + "/js/jquery.tempo.js?" + pfVersion));
			
			out.write(ScriptTag.getScript(contextPath + "/js/jquery-ui.js"));
			// These globals are written before the three-member, authority and utils scripts that
			// follow; locale is the request's preferred Locale rendered via toString.
			out.write(
					ScriptTag.getScriptCode("var contextPath = '"+contextPath+"';\n"
					      + "var globalLocale = '"+pageContext.getRequest().getLocale()+"';"+"\n"
		                  + "var contextLocale =  '"+pageContext.getRequest().getLocale()+"';\n"
					      + "var __csrfenable = "+csrfenable+";\n"
					      +"var __xssenable = "+xssenable+";\n"
					      + getThreeMemberUtil()
					      + getTempoAuthUtil()
					      + getTempoVersion()
					      )
					);
			// Only the exact value "true" selects the minified three-member script.
			if(!"true".equals(isProductModel)){
				out.write(ScriptTag.getScript(contextPath + "/js/tempo-threemember.js"));
			}else{
				out.write(ScriptTag.getScript(contextPath + "/js/tempo-threemember.yui.min.js"));
			}
			out.write(ScriptTag.getScript(contextPath + "/js/tempo-authority.js"));
			out.write(ScriptTag.getScript(contextPath + "/js/tempo-utils.js"));
			if(csrftoken!=null)  out.write(ScriptTag.getScriptCode("var __csrftoken = \""+csrftoken+"\";"));
			out.write(ScriptTag.getScriptCode("var _hide_helptip = "+("true".equals(LoadProperties.getPro("tempo_hide_helptip")))+";"));
		} catch (IOException e) {
			// An IOException is printed and swallowed, so the head may be partly written, and the
			// page still continues through EVAL_PAGE.
			e.printStackTrace();
		}
		return EVAL_PAGE;
	}

	/**
	 * 获取编号信息
	 */
	private String getTempoAuthUtil(){
  	// Removes "nodeid" from the map returned by getAuthorityMap when mine is "false", then
  	// serialises what remains.
  	Map<String, Object> info = AuthorityIdentifier.getAuthorityMap();
  	if(StringUtils.isNotBlank(getMine()) && "false".equals(getMine())){
      info.remove("nodeid");
  	}
  	
    String script = "var TempoSeriesNumberInfo" + " = " + JSONUtils.object2String(info) + ";\n";
  	return script;
  }
	
	/**
     * 获取三员管理信息
     */
    private String getThreeMemberUtil() {
        HttpSession session = this.pageContext.getSession();
        // Session-dependent config, serialised as JSON into _tempoThreeMemberInfo.
        Map<String, Object> info = ThreeMemberUtil.getThreeMemberConfig(session);
        String script = "var _tempoThreeMemberInfo" + " = " + JSONUtils.object2String(info) + ";\n";

        return script;
    }
    
    /**
     * Wraps the version in a one-key object under "tempoVersion", so scripts read
     * TempoVersion.tempoVersion.
     */
    private String getTempoVersion(){
      String tempoVersion = Utils.getTempoVersion();
      Map<String, Object> info = new HashMap<String,Object>();
      info.put("tempoVersion", tempoVersion);
      String script = "var TempoVersion" + " = " + JSONUtils.object2String(info) + ";";
      return script;
    }
   
}
