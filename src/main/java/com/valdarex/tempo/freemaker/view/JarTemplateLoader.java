/*
 * FreeMarker template loader that reads templates out of the jars in WEB-INF/lib.
 * findTemplateSource asks JarUtils for every jar entry named META-INF/resources/<name> and returns
 * the resulting map of entry time to bytes as the template source. getLastModified and getReader
 * then read that map's first entry. The servlet context is static and must be set through
 * setServletContext before the first lookup.
 */
package com.valdarex.tempo.freemaker.view;

import freemarker.cache.TemplateLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JarTemplateLoader implements TemplateLoader {

	Log log = LogFactory.getLog(JarTemplateLoader.class);

	/**
	 * Static, so a context set through one instance is seen by every instance.
	 */
	private static ServletContext servletContext;

	private static final String BASE_PATH = "META-INF/resources/";

	public void setServletContext(ServletContext servletContext) {
		JarTemplateLoader.servletContext = servletContext;
	}
	
	@Override
	public Object findTemplateSource(String path) throws IOException {
		// Jar entry names carry no leading slash, so a template "page/index.ftl" is matched
		// against the entry "META-INF/resources/page/index.ftl".
		String qpath = BASE_PATH + path;
		
		String paths = servletContext.getRealPath("/WEB-INF/lib");
		Map<Long, byte[]> matches = JarUtils.findPathMatch(paths, qpath);
		
		// With no match the map is empty, and null is returned so the template is reported as not
		// found.
		return (matches == null || matches.isEmpty()) ? null : matches;
	}

	@Override
	public long getLastModified(Object templateSource) {
		try {
			if (templateSource instanceof Map) {
				if (((Map<?, ?>) templateSource).size() > 0) {
					// When several jars hold the same entry, the first entry of the time-keyed map
					// is used, not the first jar.
					Map.Entry<Long, byte []> entry = (Map.Entry<Long, byte []>) ((Map<?, ?>) templateSource).entrySet().iterator().next();
					return entry.getKey();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 0 is returned when the source is not a non-empty map.
		return 0;
	}

	@Override
	public Reader getReader(Object templateSource, String encoding) throws IOException {
		try {
			if (templateSource instanceof Map) {
				if (((Map<?, ?>) templateSource).size() > 0) {
					Map.Entry<Long, byte []> entry = (Map.Entry<Long, byte []>) ((Map<?, ?>) templateSource).entrySet().iterator().next();
					return new InputStreamReader(new ByteArrayInputStream(entry.getValue()), encoding); 
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(templateSource);
		}
		return new InputStreamReader(new ByteArrayInputStream(new byte[]{1}), encoding);
	}

	/**
	 * The source holds only in-memory bytes, so there is nothing to release.
	 */
	@Override
	public void closeTemplateSource(Object templateSource) throws IOException {
	}

}
