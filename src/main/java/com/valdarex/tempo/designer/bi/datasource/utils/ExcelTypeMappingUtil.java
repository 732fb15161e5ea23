package com.valdarex.tempo.designer.bi.datasource.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 单元格类型(ExcelUtilByStream读出的)到字段类型、字段类型到Hive列类型的映射
 */
public class ExcelTypeMappingUtil {

	private static final Map<String, String> CELL_TYPES = new HashMap<>();

	private static final Map<String, String> HIVE_TYPES = new HashMap<>();

	static {
		CELL_TYPES.put("STRING", "STRING");
		CELL_TYPES.put("NUMERIC", "DOUBLE");
		CELL_TYPES.put("BOOLEAN", "BOOL");
		CELL_TYPES.put("DATE", "DATE");
		CELL_TYPES.put("TIMESTAMP", "TIMESTAMP");

		HIVE_TYPES.put("STRING", "string");
		HIVE_TYPES.put("DOUBLE", "double");
		HIVE_TYPES.put("NUMBER", "double");
		HIVE_TYPES.put("INT", "int");
		HIVE_TYPES.put("BOOL", "boolean");
		HIVE_TYPES.put("BOOLEAN", "boolean");
		HIVE_TYPES.put("DATE", "date");
		HIVE_TYPES.put("TIMESTAMP", "timestamp");
	}

	/** the field type of a column of cells of this type; STRING for an unknown or empty one */
	public static String getCellTypeByMap(String cellType) {
		String type = cellType == null ? null : CELL_TYPES.get(cellType);
		return type == null ? "STRING" : type;
	}

	/** the Hive column type of a field type; string for an unknown one */
	public static String getHiveColumnType(String type) {
		String hive = type == null ? null : HIVE_TYPES.get(type.toUpperCase());
		return hive == null ? "string" : hive;
	}
}
