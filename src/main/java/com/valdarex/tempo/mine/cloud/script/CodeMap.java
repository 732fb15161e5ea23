/*
 * Maps a script language key to the file extension its source file gets; unlisted keys come back
 * unchanged, so get("go") gives "go".
 */
package com.valdarex.tempo.mine.cloud.script;

import java.util.HashMap;
import java.util.Map;

public class CodeMap {

	private static final Map<String, String> suffix;
	static{
		suffix = new HashMap<>();
		suffix.put("python", "py");
		suffix.put("r", "r");
		suffix.put("scala", "scala");
		suffix.put("java", "java");
		suffix.put("cpp", "c");
		suffix.put("matlab", "m");
	}
	
	public static String get(String key){
		// The lookup is case-sensitive, so "Python" is treated as unlisted and returned as is.
		return suffix.containsKey(key)? suffix.get(key) : key;
	}
}
