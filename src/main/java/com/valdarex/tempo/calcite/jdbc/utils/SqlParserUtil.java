/*
 * Parses one SQL string with JSqlParser and lists the table names a SELECT reads. Each name is cut
 * to the part after its last dot and stripped of double quotes. Any other statement type gives an
 * empty list, and a parse error is caught without being rethrown.
 */
package com.valdarex.tempo.calcite.jdbc.utils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.util.TablesNamesFinder;

public class SqlParserUtil {
	public static List<String> extractTables(String statement) {
		List<String> tables = new ArrayList<String>();
		try {
			CCJSqlParserManager parser = new CCJSqlParserManager();
			Statement stmt = parser.parse(new StringReader(statement));
			// INSERT, UPDATE and other non-SELECT statements add nothing, so the caller gets an
			// empty list.
			if (stmt instanceof Select) {
				TablesNamesFinder finder = new TablesNamesFinder();
				Select selectStatement = (Select) stmt;
				List<String> tableList = finder.getTableList(selectStatement);
				if (tableList != null && tableList.size() > 0) {
					for (String tableName : tableList) {
						// 如果有'.'要去除,双引号要去除
						String targetName = tableName;
						if (tableName.indexOf(".") >= 0) {
							// A qualified name keeps its last part: schema.orders becomes
							// orders, and "S"."T" becomes T once the quotes are removed.
							targetName = tableName.substring(tableName.lastIndexOf(".") + 1);
						}
						// Quotes are also removed from unqualified names, so "Orders" becomes
						// Orders and then matches a model key without regard to case.
						targetName = targetName.replaceAll("\"", "");
						tables.add(targetName);
					}
				}
			}
		} catch (Exception e) {
			// 解析失败时返回已找到的表
		} finally {
			if (tables.size() <= 0) {
				return tables;
			}
		}
		return tables;
	}
}
