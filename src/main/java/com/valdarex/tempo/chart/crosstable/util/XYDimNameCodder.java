/*
 * Gives each distinct X or Y dimension member a sequential integer code and maps codes back to
 * text. X and Y keep separate counters and maps, so both start at 0. Codes from codeByCode share
 * one map for both axes, checked only after the axis's own map.
 */
package com.valdarex.tempo.chart.crosstable.util;

import java.util.HashMap;
import java.util.Map;

/**
 * X,Y维度成员到编码的双向映射辅助类
 */
public class XYDimNameCodder {
	public static final int LAYERSTEP = 1000000;
	private Map<String, Integer> xMap = new HashMap<String, Integer>();
	private Map<Integer, String> xDecodeMap = new HashMap<Integer, String>();
	private Map<String, Integer> yMap = new HashMap<String, Integer>();
	private Map<Integer, String> yDecodeMap = new HashMap<Integer, String>();
	private Map<Integer, String> decodeMap = new HashMap<Integer, String>();
	
	public static final String SUFFIX_SUBTOTAL_LABEL = " [小计]";

	public int codeX(String v, int layerIndex) {
		// The new code is the count of values already coded, so "A", "B", "A" gives 0, 1, 0.
		int currIndex = xMap.size();

		Integer vInt = xMap.get(v);
		if (vInt != null)
			return vInt;

		xMap.put(v, currIndex);
		xDecodeMap.put(currIndex, v);
		return currIndex;
	}

	/**
	 * 根据特意编码对维度做编码，不生成索引记录此编码，只会在译码阶段发生作用
	 * 
	 * @param v
	 *            维度值
	 * @param code
	 *            指定的编码
	 * @return 指定的编码
	 */
	public int codeByCode(String v, int code) {
		// A later call with the same code replaces the earlier value for both axes.
		decodeMap.put(code, v);
		return code;
	}

	public String decodeX(int code) {
		// A sequential code wins over a codeByCode entry with the same number; an unknown code
		// decodes to NULLVALUE_REPLACER.
		String v = xDecodeMap.get(code);
		if (v != null)
			return Replacer.decodeString(v);
		if (decodeMap.get(code) != null)
			return Replacer.decodeString(decodeMap.get(code));
		return XMLBuilder.NULLVALUE_REPLACER;
	}

	public String decodeY(int code) {
		String v = yDecodeMap.get(code);
		if (v != null)
			return Replacer.decodeString(v);
		if (decodeMap.get(code) != null)
			return Replacer.decodeString(decodeMap.get(code));
		return XMLBuilder.NULLVALUE_REPLACER;
	}

	public int codeY(String v, int layerIndex) {
		int currIndex = yMap.size();

		Integer vInt = yMap.get(v);
		if (vInt != null)
			return vInt;

		yMap.put(v, currIndex);
		yDecodeMap.put(currIndex, v);
		return currIndex;
	}
}
