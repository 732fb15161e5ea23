package com.valdarex.tempo.chart.crosstable.util;

/**
 * 维度成员值的编码与还原: 空值(取数时为空串)编码为空串, 展示时还原为 {@link XMLBuilder#NULLVALUE_REPLACER}.
 */
public class Replacer {

	public static String encodeString(String value) {
		return value == null ? "" : value;
	}

	public static String decodeString(String value) {
		return value == null || value.isEmpty() ? XMLBuilder.NULLVALUE_REPLACER : value;
	}
}
