/*
 * Converts the gender texts "男" and "女" into the numeric codes 1 and 2 as BigDecimal values, and
 * returns null for anything else; errorMsg supplies the message text for a value that could not be
 * converted.
 */
package com.valdarex.tempo.impexp.impl.importemp.converter;

import com.valdarex.tempo.impexp.imp.converter.Converter;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

/**
 * 性别字典项转换
 */
public class SexConverter extends Converter {
	
	private static final String SEX_TEXT_1 = "男";
	private static final String SEX_TEXT_2 = "女";
	
	private static final String SEX_VALUE_1 = "1";
	private static final String SEX_VALUE_2 = "2";
	
	/**
	 * Keys are the display texts and values are the code strings; the map is filled once when the
	 * class loads.
	 */
	private static final Map<String, String> mapping;
	
	static {
		mapping = new HashMap<String, String>();
		mapping.put(SEX_TEXT_1, SEX_VALUE_1);
		mapping.put(SEX_TEXT_2, SEX_VALUE_2);
	}
	
	public SexConverter(String converter) {
		super(converter);
	}
	
	public SexConverter(Element converter) {
		super(converter);
	}

	@Override
	public Object convert(Object value) {
		// Null or empty input returns null, the same result as a text with no mapping.
		if (value == null || "".equals(value)) {
			return null;
		}
		// Because the lookup uses toString, any value whose text matches a key is converted.
		String target = mapping.get(value.toString());
		if (target == null) {
			return null;
		}
		// For example, "男" maps to "1" and is returned as BigDecimal 1.
		return new BigDecimal(target);
	}

	@Override
	public String errorMsg() {
		return "无法找到转换值";
	}

}
