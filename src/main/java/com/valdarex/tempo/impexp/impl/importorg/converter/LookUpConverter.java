/*
 * Converts an organization type label from the sheet into its stored code: 机构 becomes 0 and 部门
 * becomes 1. Any other text, with only exact matches on toString counting, maps to null, which the
 * loaders record as this converter's error message.
 */
package com.valdarex.tempo.impexp.impl.importorg.converter;

import com.valdarex.tempo.impexp.imp.converter.Converter;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

/**
 * 对组织机构类型进行转换
 */

public class LookUpConverter extends Converter {

	private static final String ORG_TYPE_TEXT_0 = "机构";
	private static final String ORG_TYPE_TEXT_1 = "部门";
	private static final String ORG_TYPE_VALUE_0 = "0";
	private static final String ORG_TYPE_VALUE_1 = "1";
	/**
	 * Shared by all instances and filled once when the class is loaded.
	 */
	private static Map<String, String> mapping = new HashMap<>();
	static{
		mapping.put(ORG_TYPE_TEXT_0, ORG_TYPE_VALUE_0);
		mapping.put(ORG_TYPE_TEXT_1, ORG_TYPE_VALUE_1);
	}
	
	public LookUpConverter(Element converter) {
		super(converter);
	}

	public LookUpConverter(String converter) {
		super(converter);
	}
	
	@Override
	public Object convert(Object value) {
		if (value == null) {
			return null;
		}
		String valueStr = value.toString();
		return mapping.get(valueStr);
	}

	@Override
	public String errorMsg() {
		return "无法找到转换值";
	}

}
