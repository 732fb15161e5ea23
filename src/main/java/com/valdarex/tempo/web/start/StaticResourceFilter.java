package com.valdarex.tempo.web.start;

import com.valdarex.tempo.freemaker.web.ResourceCache;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Serves static files (/js/..., /css/..., /images/... under META-INF/resources) through the
 * ResourceCache bean; a path it does not hold goes on down the chain.
 */
public class StaticResourceFilter implements Filter {

	private ResourceCache resourceCache;

	@Override
	public void init(FilterConfig config) {
		resourceCache = WebApplicationContextUtils.getRequiredWebApplicationContext(config.getServletContext())
				.getBean(ResourceCache.class);
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		String path = req.getServletPath() + (req.getPathInfo() == null ? "" : req.getPathInfo());
		resourceCache.lookup(req, (HttpServletResponse) response, chain, path);
	}

	@Override
	public void destroy() {
	}
}
