package com.valdarex.tempo.designer.bicommon.datasource.utils;

import com.valdarex.tempo.designer.bicommon.datasource.model.DataColumn;
import com.valdarex.tempo.sql.model.core.Column;
import com.valdarex.tempo.sql.model.core.Expression;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 元数据字段(DbUtils.getColumns 的 COLUMN_NAME、ORIGIN_NAME、REMARKS、DATA_TYPE、JDBC_TYPE、DECIMAL_DIGITS)的转换,
 * 结果以 COLUMN_NAME 为键, 保持字段顺序.
 */
public class DataSourceUtils {

	/**
	 * 查询模型的列: 列名与取值都是 COLUMN_NAME.
	 */
	public static Map<String, Column> transPColumn(List<Map<String, Object>> columns, String tableName, String schema,
			String catalog, String ruleId) {
		Map<String, Column> map = new LinkedHashMap<String, Column>();
		if (columns == null) {
			return map;
		}
		for (Map<String, Object> meta : columns) {
			String name = string(meta.get("COLUMN_NAME"));
			Column c = new Column();
			c.setName(name);
			c.setOriginName(meta.get("ORIGIN_NAME") != null ? string(meta.get("ORIGIN_NAME")) : name);
			c.setTitle(meta.get("REMARKS") != null ? string(meta.get("REMARKS")) : name);
			c.setExpression(new Expression(name));
			if (meta.get("JDBC_TYPE") instanceof Number) {
				c.setDataType(((Number) meta.get("JDBC_TYPE")).intValue());
			}
			map.put(name, c);
		}
		return map;
	}

	/**
	 * 表的字段: alias 为 COLUMN_NAME(查询结果的列名), name 为数据库中的字段名, title 为备注(没有时为字段名),
	 * type 为平台类型, digits 为小数位数.
	 */
	public static Map<String, DataColumn> transColumn(List<Map<String, Object>> columns, String tableName,
			String schema, String catalog, String ruleId) {
		Map<String, DataColumn> map = new LinkedHashMap<String, DataColumn>();
		if (columns == null) {
			return map;
		}
		for (Map<String, Object> meta : columns) {
			String alias = string(meta.get("COLUMN_NAME"));
			DataColumn c = new DataColumn();
			c.setAlias(alias);
			c.setName(meta.get("ORIGIN_NAME") != null ? string(meta.get("ORIGIN_NAME")) : alias);
			Object remarks = meta.get("REMARKS");
			c.setTitle(remarks != null && !remarks.toString().isEmpty() ? remarks.toString() : c.getName());
			c.setType(string(meta.get("DATA_TYPE")));
			if (meta.get("DECIMAL_DIGITS") instanceof Number) {
				c.setDigits(((Number) meta.get("DECIMAL_DIGITS")).intValue());
			}
			map.put(alias, c);
		}
		return map;
	}

	private static String string(Object o) {
		return o == null ? null : o.toString();
	}
}
