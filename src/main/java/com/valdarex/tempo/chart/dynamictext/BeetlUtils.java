/*
 * Renders text as a Beetl template through one shared GroupTemplate, which a static block builds
 * once with native Java calls turned off and the type.new function removed. render binds the given
 * variables and returns the output, or returns the input unchanged when setup failed.
 */
package com.valdarex.tempo.chart.dynamictext;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.beetl.core.Configuration;
import org.beetl.core.GroupTemplate;
import org.beetl.core.Template;
import org.beetl.core.resource.StringTemplateResourceLoader;

// beetl模板表达式执行类
public class BeetlUtils {

	/**
	 * Stays null when building the configuration throws IOException, and render then returns the
	 * raw template text.
	 */
	private static GroupTemplate gt;
	static {
		StringTemplateResourceLoader loader = new StringTemplateResourceLoader();
		try {
			Configuration cfg = Configuration.defaultConfiguration();
			// With native calls off, template text cannot call Java classes or methods directly.
			cfg.setNativeCall(false);
			// 模板文本来自请求，不提供按类名创建 Java 对象的 type.new 函数
			cfg.getFnMap().remove("type.new");
			gt = new GroupTemplate(loader, cfg);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 根据模版和值得到渲染后的内容
	public static String render(String templateString, Map<String,Object> params) {
		if (gt != null) {
			// StringTemplateResourceLoader treats the key as the template source itself, so the
			// passed string is parsed as-is and not looked up by name.
			Template template = gt.getTemplate(templateString);
			template.binding(params);
			return template.render();
		}

		return templateString;
	}
	
	
	/**
	 * Sample run: puts a number in place of a measure reference inside one <% %> block, prints the
	 * rewritten text, then renders it with no variables bound.
	 */
	public static void main(String[] args) {
		String templateText = "\t&nbsp; &nbsp; <%}else if ({26dd5760ce5a4a16bf40b38a249a7b2d.C1920767679__measure_SUM} > 3000){ %>";
		String measureRef = "{26dd5760ce5a4a16bf40b38a249a7b2d.C1920767679__measure_SUM}";
		StringBuffer sb = new StringBuffer();
		Pattern p = Pattern.compile("<%[^%]*%>");
		Matcher m = p.matcher(templateText);
		while (m.find()) {
			String g = m.group(0);
			int start = m.start(),  end =  m.end();
			sb.append(templateText.substring(0, start));
			//得到转换后的内容：
			String result = g.replace(measureRef, "888");
			sb.append(result);
			sb.append(templateText.substring(end));
		}
		System.out.println(sb);
		
		System.out.println(BeetlUtils.render(sb.toString(), null));
		
	}


}
