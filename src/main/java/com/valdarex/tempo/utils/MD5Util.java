package com.valdarex.tempo.utils;

/**
 * 缓存键的MD5摘要
 */
public class MD5Util {

	public static String getMD5(String text) {
		return MD5.get(text);
	}
}
