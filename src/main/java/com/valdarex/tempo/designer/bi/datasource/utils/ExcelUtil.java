package com.valdarex.tempo.designer.bi.datasource.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 上传Excel的校验：文件类型、列名、字段名长度
 */
public class ExcelUtil {

	/** the types the upload knows (only xlsx is read; the others are refused with a message of their own) */
	private static final List<String> SUPPORTED_TYPES = Arrays.asList("xlsx", "xls", "csv");

	/** letters (also Chinese), digits and underscores */
	private static final Pattern VALID_INPUT = Pattern.compile("^[\\w\\u4e00-\\u9fa5]+$");

	/** the longest field name a table takes */
	public static final int MAX_COLUMN_NAME_LENGTH = 64;

	public static boolean isSupportedFileType(String fileType) {
		return fileType != null && SUPPORTED_TYPES.contains(fileType.toLowerCase());
	}

	public static boolean isValidInput(String input) {
		return input != null && VALID_INPUT.matcher(input).matches();
	}

	/**
	 * Cuts a field name to the longest allowed and, when it is already taken (case aside), numbers it.
	 */
	public static String validColumnNameLength(String name, Set<String> names) {
		String result = name.length() > MAX_COLUMN_NAME_LENGTH ? name.substring(0, MAX_COLUMN_NAME_LENGTH) : name;
		int i = 1;
		while (contains(names, result)) {
			String suffix = "_" + i++;
			String base = name.length() + suffix.length() > MAX_COLUMN_NAME_LENGTH
					? name.substring(0, MAX_COLUMN_NAME_LENGTH - suffix.length()) : name;
			result = base + suffix;
		}
		return result;
	}

	private static boolean contains(Set<String> names, String name) {
		for (String n : names) {
			if (n.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}
}
