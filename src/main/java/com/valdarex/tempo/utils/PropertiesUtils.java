/*
 * Copies the LoadProperties map into a static Properties object once, when the class loads, and
 * get reads only that copy.
 */
package com.valdarex.tempo.utils;

import com.valdarex.tempo.base.config.LoadProperties;

import java.util.Map;
import java.util.Properties;

/**
 * <p>
 * 该类已废弃
 * </p>
 * 
 */
@Deprecated
public class PropertiesUtils {
	private static Properties p = new Properties();
	static {
		Map<String, String> prop = LoadProperties.getProp();
		if (prop != null) {
			for (Map.Entry<String, String> entry : prop.entrySet()) {
				// Properties is a Hashtable and rejects null values, so entries with a null value
				// are skipped.
				if (entry.getValue() != null) {
					p.setProperty(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	public static String get(String key) {
		return p.getProperty(key);
	}
}
