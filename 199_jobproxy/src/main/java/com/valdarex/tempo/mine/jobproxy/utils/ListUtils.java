package com.valdarex.tempo.mine.jobproxy.utils;

import java.util.Collection;

/**
 * 集合工具
 */
public class ListUtils {

	/** The elements as text, separated by sep (命令行、日志行的拼接). */
	public static String join(String sep, Collection<?> items) {
		StringBuilder sb = new StringBuilder();
		for (Object item : items) {
			if (sb.length() > 0) {
				sb.append(sep);
			}
			sb.append(item);
		}
		return sb.toString();
	}
}
