/*
 * Reads one comma-separated property once, when the class loads, and splits it into three row
 * limits: table import rows, profile rows and dictionary value rows, in that order; any missing,
 * blank or unparsable part falls back to that limit's default.
 */
package com.valdarex.tempo.datasource.dicconfig.utils;

import com.valdarex.tempo.base.config.LoadProperties;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据字典工具类
 */
public class DictionaryUtils {

	/**
	 * 数据字典相关的配置key
	 */
	private static final String DIC_LIMITS_CONFIG_KEY = "tempo_dictionary_limit_tablerows_profilerows_itemrows";
	
	/**
	 * 数据字典相关配置值，解析传递
	 */
	private static String dicLimitsConfigVal = LoadProperties.getPro(DIC_LIMITS_CONFIG_KEY);
	
	/**
	 * 获取数据字典表导入配置的最大行数，默认200000
	 */
	public static int getDicTableRowsLimit() {
		int defaultVal = 200000;
		try {
			if(StringUtils.isNotBlank(dicLimitsConfigVal)) {
				// For "500000, 200" the first part trims to 500000; a value of "," splits to an
				// empty array, so the index throws.
				String tableLimit = dicLimitsConfigVal.split(",")[0];
				defaultVal = Integer.parseInt(tableLimit.trim());
			}
		}catch (Exception e) {}
		// Parse and index errors are swallowed, so the default survives.
		return defaultVal;
	}
	
	/**
	 * 获取数据字典表分析配置的分析行数，默认100
	 */
	public static int getDicProfileRowsLimit() {
		int defaultVal = 100;
		try {
			if(StringUtils.isNotBlank(dicLimitsConfigVal)&& dicLimitsConfigVal.split(",").length >=2) {
				String limit = dicLimitsConfigVal.split(",")[1];
				defaultVal = Integer.parseInt(limit.trim());
			}
		}catch (Exception e) {}
		return defaultVal;
	}
	
	/**
	 * 获取数据字典值得最大配置的最大行数，默认10000
	 */
	public static int getDicKVRowsLimit() {
		int defaultVal = 10000;
		try {
			// With only two parts, for example "500000, 200", this check fails and 10000 is
			// returned.
			if(StringUtils.isNotBlank(dicLimitsConfigVal)&& dicLimitsConfigVal.split(",").length>2) {
				String limit = dicLimitsConfigVal.split(",")[2];
				defaultVal = Integer.parseInt(limit.trim());
			}
		}catch (Exception e) {}
		return defaultVal;
	}
	
}
