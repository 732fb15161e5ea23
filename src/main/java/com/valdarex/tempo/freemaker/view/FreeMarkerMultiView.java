/*
 * Extends Spring's FreeMarker view so that a template is looked for first through the already
 * configured loader, then on the classpath under META-INF/resources, then inside the jars in
 * WEB-INF/lib. When the servlet context arrives, the detected configuration's loader is wrapped in
 * a MultiTemplateLoader, which tries the loaders in array order and uses the first one that finds
 * the name. Both extra loaders are static, so every view instance shares them.
 */
package com.valdarex.tempo.freemaker.view;

import freemarker.cache.ClassTemplateLoader;
import freemarker.cache.MultiTemplateLoader;
import freemarker.cache.TemplateLoader;

import javax.servlet.ServletContext;

import org.springframework.beans.BeansException;
import org.springframework.web.servlet.view.freemarker.FreeMarkerConfig;
import org.springframework.web.servlet.view.freemarker.FreeMarkerView;

public class FreeMarkerMultiView extends FreeMarkerView{
	
	static ClassTemplateLoader classLoader = new ClassTemplateLoader(FreeMarkerMultiView.class, "/META-INF/resources/");  
	
	static JarTemplateLoader jarLoader = new JarTemplateLoader();
	
	@Override
	protected void initServletContext(ServletContext servletContext) throws BeansException {
		super.initServletContext(servletContext);
		FreeMarkerConfig config = autodetectConfiguration();
		// The jar loader needs the context to locate WEB-INF/lib, so it must be set before any
		// template is requested.
		jarLoader.setServletContext(servletContext);
		TemplateLoader tl = config.getConfiguration().getTemplateLoader();
		TemplateLoader [] loaders = new TemplateLoader[] { tl, classLoader, jarLoader};
		MultiTemplateLoader mtl = new MultiTemplateLoader(loaders);
		config.getConfiguration().setTemplateLoader(mtl);
		// With localized lookup off, a name such as "page.ftl" is requested as is rather than
		// first as locale-suffixed variants, which would cost a full jar scan each.
		config.getConfiguration().setLocalizedLookup(false);
		setConfiguration(config.getConfiguration());
	}
}
