package com.valdarex.tempo.utils;

import java.util.Map;

import org.antlr.stringtemplate.StringTemplate;

/**
 * <p>
 * StringTemplate模板引擎的常用方法封装。
 * </p>
 */
public class StringTemplateUtils {


	/**
	 * 使用StringTemplate解析模板
	 * 
	 * @param root 数据模型
	 * @param template 模板内容
	 * @return
	 */
	public static String parseByStringTemplate(Map root,String template){
		StringTemplate tmp = new StringTemplate(template);
		tmp.setAttributes(root);
		return tmp.toString();
	}
}
