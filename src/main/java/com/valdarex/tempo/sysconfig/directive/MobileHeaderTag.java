/*
 * JSP tag that writes the head for mobile pages at the end of its element: charset, viewport and
 * format-detection meta tags, an empty base element, the favicon, jQuery Mobile 1.4.5 stylesheets
 * and scripts, and an inline block of global script variables. The CSRF and XSS flags come from
 * LoadProperties, and the CSRF token comes from the session when one is present. Markup is built
 * through LinkTag.getLink and ScriptTag.
 */
package com.valdarex.tempo.sysconfig.directive;

import com.valdarex.tempo.base.config.LoadProperties;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class MobileHeaderTag extends TagSupport {

	private static final long serialVersionUID = 2280586584902837127L;
	/**
	 * Static and shared across instances; each call reassigns it before use.
	 */
	private static String contextPath;
	/**
	 * Loaded once per tag instance from tempo_version and reread on later calls while still null;
	 * it versions iconfont.css and jquery.tempo.js.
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
        // Missing or empty flags become "false" and are written as unquoted script literals.
        String csrfenable = LoadProperties.getPro("tempo_csrf_enable");
        if (csrfenable == null || "".equals(csrfenable)) {
            csrfenable = "false";
        }
        String xssenable = LoadProperties.getPro("tempo_xss_enable");
        if (xssenable == null || "".equals(xssenable)) {
            xssenable = "false";
        }
		try {
			out.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n");
			out.write("<meta name=\"viewport\" content=\"initial-scale=1.0, maximum-scale=1.0, user-scalable=no\" />\n");
			out.write("<meta name=\"format-detection\" content=\"telephone=no,email=no,address=no\" />\n");//防止手机浏览器自动识别电话号码、邮箱等
			out.write("<base />\n");
			out.write("<link rel=\"shortcut icon\" href=\"" + contextPath +"/images/favicon.ico\"  type=\"image/x-icon\"/>\n");
			out.write(LinkTag.getLink(contextPath + "/css/jquerymobile/jquery.mobile-1.4.5.css"));
			out.write(LinkTag.getLink(contextPath + "/css/jquerymobile/jquery.mobile.theme-1.4.5.min.css"));
			out.write(LinkTag.getLink(contextPath + "/css/jquerymobile/jquery.mobile.icons-1.4.5.min.css"));
			out.write(LinkTag.getLink(contextPath + "/css/iconfont.css?" + pfVersion));
			out.write(ScriptTag.getScript(contextPath + "/js/jquery.min.js"));
			out.write(ScriptTag.getScript(contextPath +"/js/jquery.tempo.js?" + pfVersion));
			out.write(ScriptTag.getScript(contextPath +"/js/es6-shim.min.js"));
			out.write(ScriptTag.getScript(contextPath +"/js/jquerymobile/jquery.mobile-1.4.5.js"));
			// The variables are written before any later page scripts; locale is the request's
			// preferred Locale rendered via toString.
			out.write(
					ScriptTag.getScriptCode("var contextPath = '"+contextPath+"';\n"
					        + "var globalLocale = '"+pageContext.getRequest().getLocale()+"';"+"\n"
		                    + "var contextLocale =  '"+pageContext.getRequest().getLocale()+"';"
						   + "var __csrfenable = "+csrfenable+";\n"
						   +"var __xssenable = "+xssenable+";")
					       
					);
			// Written only when a session exists and holds the token; the value is placed between
			// double quotes as it is.
			if(session!=null && session.getAttribute("Request-Csrf-Token")!=null)  out.write(ScriptTag.getScriptCode("var __csrftoken = \""+session.getAttribute("Request-Csrf-Token")+"\";"));
		} catch (IOException e) {
			// An IOException is printed and swallowed, so output may be partial while the page
			// continues.
			e.printStackTrace();
		}
		return EVAL_PAGE;
	}

}
