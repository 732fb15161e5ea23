/*
 * Keeps named settings in a static in-process map, backed by the shared system cache through
 * SysCacheServiceFacade, so that most reads skip the facade. Writes go to both stores. A local
 * entry goes stale once the clock enters a later wall-clock hour; the value is then reloaded from
 * the facade and stored again.
 */
package com.valdarex.tempo.utils;

import com.valdarex.tempo.syscache.service.SysCacheServiceFacade;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 临时缓存设置项
 */
public class TempCacheSetting {

	private static final long UPDATE_PERIOD = 1000 * 60 * 60;
	private static Map<String, Setting> settingMap = new HashMap<String, Setting>();

	private static class Setting implements Serializable {
		private static final long serialVersionUID = -2727450257691628761L;

		String key;
		Object value;
		long lastTime;

		/** 构造 */
		public Setting(String key, Object value) {
			this.key = key;
			this.value = value;
			updateLastTime();
		}
		/** 是否超时 */
		boolean isOutOfTime() {
			// Compares hour numbers since the epoch, so an entry stored at 10:59 goes stale at
			// 11:00, one minute later.
			return (System.currentTimeMillis() / UPDATE_PERIOD) - (lastTime / UPDATE_PERIOD) >= 1;
		}
		/** 更新数据有效时间 */
		void updateLastTime() {
			lastTime = System.currentTimeMillis();
		}
	}


	public static void setGismapManagerShow(boolean isShow) {
		setCacheSetting("MSG_SYS_SHOW_GISMANAGER_KEY", String.valueOf(isShow));
	}

	public static boolean isGismapManagerShow(boolean isShow) {
		// The default is passed as a String because setGismapManagerShow stores the flag as text,
		// which toString and parseBoolean turn back into a boolean.
		Object isAutoStartGisWgh = getCacheSetting("MSG_SYS_SHOW_GISMANAGER_KEY", String.valueOf(isShow));
		boolean isAutoStartGisWghb = Boolean.parseBoolean(isAutoStartGisWgh.toString());
		return isAutoStartGisWghb;
	}

	private static void setCacheSetting(String key, Object value) {
		Setting setting = new Setting(key, value);
		SysCacheServiceFacade.put(key, value);
		settingMap.put(key, setting);
	}

	private static Object getCacheSetting(String key, Object defaultValue){
		Setting setting = settingMap.get(key);
		if (setting != null && setting.isOutOfTime()) {
			setting = null;//超时，做置空处理
		}
		if (setting == null) {
			Object cacheValue = SysCacheServiceFacade.get(key);
			if (cacheValue != null) {
				// Storing again also writes the value back to the facade and resets lastTime.
				setCacheSetting(key, cacheValue);
				setting = settingMap.get(key);
			}
		}
		if (setting == null) {
			return defaultValue;
		}

		return setting.value;
	}
}
