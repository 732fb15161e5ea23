package com.valdarex.tempo.utils;

import freemarker.cache.StringTemplateLoader;
import freemarker.core.TemplateClassResolver;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

public class FreeMarkerUtils {
	/**
	 * Templates are cached for the life of the class, keyed by the template source string.
	 * Entries are never removed.
	 */
	private static Map<String,Template> templates = new ConcurrentHashMap<>();
	public static String parseByStringTemplate(Map root,String templateSource) throws TemplateException, IOException{
		Template template = null;
		// A null templateSource throws NullPointerException here.
		if(templates.get(templateSource) != null){
			template = templates.get(templateSource);
		}else{
			Configuration cfg = new Configuration();
	        StringTemplateLoader loader = new StringTemplateLoader();
	        cfg.setTemplateLoader(loader);
	        // Classic compatibility renders null or missing values as empty output instead of
	        // failing.
	        cfg.setClassicCompatible(true);
	        // Some templates are written by users (uploaded map icons): ?new may instantiate no class.
	        cfg.setNewBuiltinClassResolver(TemplateClassResolver.ALLOWS_NOTHING_RESOLVER);
	        loader.putTemplate("freemaker", templateSource);
	        template = cfg.getTemplate("freemaker");
	        templates.put(templateSource, template);
		}
		StringWriter writer = new StringWriter();
        template.process(root, writer);
        return writer.toString();
	}
}
