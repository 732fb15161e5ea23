/*
 * Parses SQL text with JSqlParser to list table names and the output column names or aliases of
 * SELECT statements, and checks that no ${name} placeholder ends up inside such a name.
 * validParamAliasOrName swaps each placeholder for a generated token so the SQL can be parsed,
 * then calls findColNameOrAliasNameFromSQL. That method recurses into set-operation branches and
 * FROM subqueries, adding names to a caller-owned list. The tokens are then mapped back to their
 * placeholders to build a status/msg result keyed by SQL_IS_VALID or SQL_IS_INVALID.
 */
package com.valdarex.tempo.utils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.util.TablesNamesFinder;

public class SqlParserUtil {
	/**
	 * Group 1 captures the placeholder name, which may contain only letters, digits and
	 * underscores; for example "${startDate}" yields "startDate".
	 */
	public final static Pattern PARAM_PATTERN = Pattern
			.compile("\\$\\{([a-zA-Z0-9_]+)\\}");

	public static final String SQL_IS_VALID = "success"; // sql 正常
	public static final String SQL_IS_INVALID = "error"; // sql异常

	/**
	 * 
	 * <p>
	 * SQL解析，获取表名
	 * </p>
	 * @param statement
	 * @return
	 */
	public static List<String> findTableNameFromSQL(String statement) {
		List<String> tables = new ArrayList<>();
		CCJSqlParserManager parser = new CCJSqlParserManager();
		Statement stmt = null;
		try {
			StringReader reader = new StringReader(statement);
			stmt = parser.parse(reader);
		} catch (JSQLParserException e) {
			e.printStackTrace();
		} finally {
			// Returning from finally means a parse failure gives an empty list; a statement that
			// parses but is not a Select also gives an empty list.
			if (stmt == null)
				return tables;
		}

		if ((stmt instanceof Select)) {
			TablesNamesFinder finder = new TablesNamesFinder();
			Select selectStatement = (Select) stmt;
			List<String> tableList = finder.getTableList(selectStatement);
			if ((tableList != null) && (tableList.size() > 0)) {
				for (String tableName : tableList) {
					tables.add(tableName);
				}
			}
		}
		return tables;
	}

	/**
	 * 
	 * <p>
	 * 将sql语句的字段名和别名加入集合，支持子查询
	 * </p>
	 * @param sql
	 */
	public static void findColNameOrAliasNameFromSQL(String sql,
			List<String> colNameOrAliaNames) {
		// 建立语句解析器
		CCJSqlParserManager parser = new CCJSqlParserManager();
		// 声明语句
		Statement stmt = null;
		try {
			// 实例化解析器，并接解析输入的语句
			stmt = parser.parse(new StringReader(sql));
		} catch (JSQLParserException e1) {
		} finally {
			// Parse errors are swallowed, so unparseable SQL leaves the caller's list unchanged.
			if (stmt == null)
				return;
		}

		// 判断解析的语句是否为Select语句
		if ((stmt != null) && (stmt instanceof Select)) {
			// 类型转换为Select语句
			Select selectStatement = (Select) stmt;
			// 获取SelectBody类
			if (selectStatement.getSelectBody() instanceof SetOperationList) {
				// Each branch of a UNION-style body is turned back into text and parsed again, so
				// names from all branches merge into the same list, still without duplicates.
				for (Object body : ((SetOperationList) selectStatement.getSelectBody()).getSelects()) {
					findColNameOrAliasNameFromSQL(body.toString(), colNameOrAliaNames);
				}
				return;
			}
			PlainSelect plain = (PlainSelect) selectStatement.getSelectBody();
			// 获取语句的Select部分
			List<SelectItem> selectItems = plain.getSelectItems();
			// 获取Select的from部分，子查询则递归解析
			FromItem fromItem = plain.getFromItem();
			// A subquery in FROM is found by text alone. For "(SELECT a FROM t) x", removing the
			// leading "(" and everything from the last ")" leaves "SELECT a FROM t", which is
			// parsed recursively before this level's items are added.
			if ((null != fromItem)
					&& (fromItem.toString().toLowerCase().contains("select "))) {
				String fromStr = fromItem.toString();
				if (fromStr.startsWith("(")) {
					fromStr = fromStr.substring(1, fromStr.length());
				}
				if (fromStr.lastIndexOf(")") >= 0) {
					fromStr = fromStr.substring(0, fromStr.lastIndexOf(")"));
				}
				findColNameOrAliasNameFromSQL(fromStr, colNameOrAliaNames);
			}
			// 遍历Select部分
			for (int i = 0; i < selectItems.size(); i++) {
				SelectItem selectItem = selectItems.get(i);
				try {
					// Items that are not SelectExpressionItem, such as "*", throw
					// ClassCastException here and are skipped by the empty catch.
					SelectExpressionItem sei = (SelectExpressionItem) selectItem;
					Alias alias = sei.getAlias();
					Expression expression = sei.getExpression();
					String colName = "";
					// An alias takes precedence. Otherwise a plain column gives its bare name, and
					// any other expression, for example count(id), falls back to its full text.
					if (alias != null) {
						colName = alias.getName();
					} else {
						try {
							Column column = (Column) expression;
							colName = column.getColumnName();

						} catch (Exception e) {
							colName = expression.toString();
						}
					}

					// Blank names and names already in the list are not added.
					if ((!colName.trim().equals(""))
							&& (!colNameOrAliaNames.contains(colName))) {
						colNameOrAliaNames.add(colName);
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 
	 * <p>
	 * 验证sql语句的字段名和别名是否包含参数
	 * </p>
	 * @param sql
	 * @return
	 */
	public static Map<String, Object> validParamAliasOrName(String sql) {
		Map<String, Object> res = new HashMap<String, Object>();
		List<String> colNameOrAliaNames = new ArrayList<String>();
		// The result starts as valid with an empty message. It is returned as is for null or blank
		// SQL, SQL with no placeholders, or an exception during name collection.
		res.put("status", SQL_IS_VALID);
		res.put("msg", "");
		if ((sql == null) || (sql.trim().equals("")))
			return res;
		Matcher m = PARAM_PATTERN.matcher(sql);
		Boolean hasParam = Boolean.valueOf(false);
		Map<String, String> colUuids = new HashMap<String, String>();
		List<String> uidTemp = new ArrayList<String>();
		while (m.find()) {
			String key = m.group(1);
			if ((key == null) || (key.trim().equals(""))) {
				continue;
			}
			hasParam = Boolean.valueOf(true);
			String uid = "a" + IDGenerator.getUUID() + "a";
			colUuids.put(uid, "\\$\\{" + key + "\\}");
			// The matcher keeps scanning the original string, while the replacement rewrites every
			// occurrence of this placeholder in the copy that will be parsed.
			sql = sql.replaceAll("\\$\\{" + key + "\\}", uid);
			uidTemp.add(uid);
		}
		if (!hasParam.booleanValue())
			return res;
		try {
			findColNameOrAliasNameFromSQL(sql, colNameOrAliaNames);
		} catch (Exception e) {
			return res;
		}
		String msg = "";
		for (int i = 0; i < uidTemp.size(); i++) {
			String uid = uidTemp.get(i);
			for (int j = 0; j < colNameOrAliaNames.size(); j++) {
				String aliasName = colNameOrAliaNames.get(j);
				if (aliasName.contains(uid)) {
					// Used as a replacement string, the stored escaped pattern turns back into the
					// literal "${key}", so the message shows the column as the user wrote it.
					msg = msg + aliasName.replaceAll(uid, colUuids.get(uid)) + " , ";
				}
			}
		}
		if (!msg.equals("")) {
			// Dropping the last two characters removes the trailing ", " separator, so "a${x} , "
			// becomes "a${x} ".
			msg = "字段名中不能使用参数，请检查字段 " + msg.substring(0, msg.length() - 2);
			res.put("status", SQL_IS_INVALID);
			res.put("msg", msg);
			return res;
		}
		return res;
	}
}
