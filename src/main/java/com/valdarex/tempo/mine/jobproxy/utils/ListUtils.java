package com.valdarex.tempo.mine.jobproxy.utils;

import java.util.Collection;

/**
 * 集合工具
 */
public class ListUtils {

	/** The elements as text, separated by sep (命令行、日志行的拼接). */
	public static String join(String sep, Collection<?> items) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Object item : items) {
			if (!first) {
				sb.append(sep);
			}
			first = false;
			sb.append(item);
		}
		return sb.toString();
	}
}
