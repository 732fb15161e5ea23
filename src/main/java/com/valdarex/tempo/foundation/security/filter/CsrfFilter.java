package com.valdarex.tempo.foundation.security.filter;

import com.valdarex.tempo.base.config.LoadProperties;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.web.filter.PathMatchingFilter;
import org.apache.shiro.web.util.WebUtils;

/**
 * "csrf": with tempo_csrf_enable=true, a request that is not a GET, HEAD or OPTIONS must carry the
 * session's token (session attribute Request-Csrf-Token, set at login; the pages get it as
 * __csrftoken) in the header Request-Csrf-Token or the parameter __csrftoken; else 403.
 */
public class CsrfFilter extends PathMatchingFilter {

	public static final String TOKEN = "Request-Csrf-Token";

	public static final String PARAMETER = "__csrftoken";

	@Override
	protected boolean onPreHandle(ServletRequest request, ServletResponse response, Object mappedValue) throws Exception {
		HttpServletRequest http = WebUtils.toHttp(request);
		String method = http.getMethod();
		if (!"true".equals(LoadProperties.getPro("tempo_csrf_enable")) || "GET".equals(method) || "HEAD".equals(method)
				|| "OPTIONS".equals(method)) {
			return true;
		}
		String given = http.getHeader(TOKEN);
		if (given == null) {
			given = http.getParameter(PARAMETER);
		}
		Object expected = SecurityUtils.getSubject().getSession().getAttribute(TOKEN);
		if (expected != null && expected.equals(given)) {
			return true;
		}
		WebUtils.toHttp(response).sendError(HttpServletResponse.SC_FORBIDDEN, "CSRF token missing or wrong");
		return false;
	}
}
