package com.valdarex.tempo.utils;

import com.valdarex.tempo.base.config.LoadProperties;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * 平台通用工具
 */
public class Utils {

	/**
	 * Fills "{0}", "{1}" ... of the text with the values at those indexes.
	 */
	public static String replaceArray(String text, Object[] values) {
		if (text == null || values == null) {
			return text;
		}
		for (int i = 0; i < values.length; i++) {
			text = text.replace("{" + i + "}", String.valueOf(values[i]));
		}
		return text;
	}

	/**
	 * The edition named by tempo_version (e.g. "ai"), "" when not set.
	 */
	public static String getTempoVersion() {
		String version = LoadProperties.getPro("tempo_version");
		return version == null ? "" : version.trim();
	}

	/**
	 * The language of the session as "language-COUNTRY", e.g. "zh-CN".
	 */
	public static String getLocale(HttpServletRequest request) {
		Locale locale = I18nUtils.getLocale(request);
		return locale.getLanguage() + "-" + locale.getCountry();
	}

	/**
	 * Escapes the characters that let a value open markup or a script in a page.
	 */
	public static String cleanXss(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}
}
