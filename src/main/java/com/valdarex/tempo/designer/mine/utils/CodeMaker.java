/*
 * Renders FreeMarker templates from the classpath into strings through one shared configuration,
 * which is set up once when the class loads.
 */
package com.valdarex.tempo.designer.mine.utils;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

public class CodeMaker {

	private static Configuration config = new Configuration();

	static{
		// Template names given to process are resolved under /META-INF/resources/ on the classpath
		// of this class.
		config.setClassForTemplateLoading(CodeMaker.class, "/META-INF/resources/");
	}
	/**
	 * 根据模板和参数处理成字符串
	 * @param template
	 * @param param
	 * @return
	 */
	public static String process(String template, Map<String, Object> param){
		// The template is read as UTF-8 and filled from param. Any I/O or template error is
		// printed and null is returned, so callers must check for null.
		try {
			Template temp = config.getTemplate(template, "utf-8");
			Writer out = new StringWriter();
			temp.process(param, out);
			return out.toString();
		} catch (IOException | TemplateException e) {
			e.printStackTrace();
			return null;
		}
	}
}
