/*
 * Collects front-end switches read through LoadProperties into one map under fixed key names.
 */
package com.valdarex.tempo.base.util;

import com.valdarex.tempo.base.config.LoadProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * 平台公用方法类
 * <p>平台公用方法类
 */
public class PlatformUtil {
	
	/**
	 * 加载配置文件参數
	 * <p>加载配置文件参數
	 */
	public static Map<String, Object> loadPropMap() {
		Map<String, Object> result = new HashMap<String, Object>(); 
		String pro =LoadProperties.getPro("tempo_visul_offline_download_approve");
		String downloadSwitch = LoadProperties.getPro("tempo_visul_download_switch");
		String tempoDisableSubscribe = LoadProperties.getPro("tempo_disable_subscribe");
		String countDataOffLineSwitch = "false" ; 
		String detailDataOffLineSwitch = "false" ; 
		// The approve setting packs two flags joined by an underscore. "true_false" gives
		// countDataOffLineSwitch "true" and detailDataOffLineSwitch "false". Without an underscore
		// only the first flag changes, and an unset key leaves both at "false".
		if(null != pro) {
			String[] split = pro.split("_");
			countDataOffLineSwitch = split[0];
			if(split.length > 1) {
				detailDataOffLineSwitch = split[1];	
			}
		}
		// The remaining entries are copied exactly as read, so an unset key puts a null value in
		// the map.
		result.put("downloadSwitch", downloadSwitch);
		result.put("countDataOffLineSwitch", countDataOffLineSwitch);
		result.put("detailDataOffLineSwitch", detailDataOffLineSwitch);
		result.put("tempoDisableSubscribe", tempoDisableSubscribe);
		result.put("export_word_enabled", LoadProperties.getPro("tempo_export_word_enabled"));
		result.put("tempo_download_mydata", LoadProperties.getPro("tempo_download_mydata"));
		result.put("tempo_multidataset_enable", LoadProperties.getPro("tempo_multidataset_enable"));
		result.put("tempo_achieve_tool_bar_display", LoadProperties.getPro("tempo_achieve_tool_bar_display"));
		
		return result;
	}

}
