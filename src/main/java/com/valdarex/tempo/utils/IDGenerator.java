package com.valdarex.tempo.utils;

import java.util.UUID;

/**
 * 主键生成
 */
public class IDGenerator {

	/**
	 * 32 lower-case hex characters (a random UUID without dashes).
	 */
	public static String getUUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
