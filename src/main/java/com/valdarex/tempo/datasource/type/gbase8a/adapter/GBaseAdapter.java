/*
 * Adapts the generic data-source layer to GBase. It maps column type names to java.sql.Types
 * codes, names the JDBC driver and builds connection URLs. Schema and table listings come from its
 * own INFORMATION_SCHEMA queries, while column listing is delegated to the driver's metadata. Each
 * query runs on the connection behind the given DatabaseMetaData, and the open ResultSet is handed
 * back.
 */
package com.valdarex.tempo.datasource.type.gbase8a.adapter;

import com.valdarex.tempo.datasource.adapter.DsBaseAdapter;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * 描述 : 连接GBase的适配对象.
 *
 */
public class GBaseAdapter extends DsBaseAdapter {


	/**
	 * GBase类型名到JDBC类型的映射
	 */
	public static Map<String, Integer> types = new HashMap<String, Integer>();
	static {
		// Keys are upper-case base type names. Every integer width becomes INTEGER, every exact or
		// floating numeric becomes DOUBLE, and every date or time kind becomes DATE.
		types.put("BIGINT", Types.INTEGER);
		types.put("TINYINT", Types.INTEGER);
		types.put("SMALLINT", Types.INTEGER);
		types.put("MEDIUMINT", Types.INTEGER);
		types.put("INTEGER", Types.INTEGER);
		types.put("INT", Types.INTEGER);

		types.put("FLOAT", Types.DOUBLE);
		types.put("DOUBLE", Types.DOUBLE);
		types.put("NUMERIC", Types.DOUBLE);
		types.put("DECIMAL", Types.DOUBLE);

		types.put("CHAR", Types.VARCHAR);
		types.put("VARCHAR", Types.VARCHAR);

		types.put("DATE", Types.DATE);
		types.put("TIME", Types.DATE);
		types.put("YEAR", Types.DATE);

		types.put("DATETIME", Types.DATE);
		types.put("TIMESTAMP", Types.DATE);

		types.put("TEXT", Types.CLOB);
		types.put("LONGTEXT", Types.LONGVARCHAR);
	}


	/**
	 * 将GBase类型名映射为JDBC类型.
	 * @param typeName 类型名
	 * @param dataType 数据类型值, 为-1的VARCHAR按CLOB处理
	 * @return JDBC类型, 未知类型返回null
	 */
	@Override
	public  Integer getColumnJdbcType(String typeName, String dataType){
		if(typeName == null) return null;
		// Keeps only the first space-separated word, in upper case, so "int unsigned" looks up
		// INT; a name missing from the map yields null.
		typeName = typeName.toUpperCase().split(" ")[0];
		// A dataType of -1 turns VARCHAR into CLOB: ("varchar", "-1") gives CLOB, while
		// ("varchar", "255") gives VARCHAR. dataType must parse as an integer.
		if(Integer.parseInt(dataType) == -1 && "VARCHAR".equals(typeName)){
			return Types.CLOB;
		}
		return types.get(typeName);
	}

	@Override
	public String getDriver() {
		return "com.gbase.jdbc.Driver";
	}

	/**
	 * Wraps an identifier in backticks, so order becomes `order`.
	 */
	protected String addQuots(String name) {
		return "`" + name + "`";
	}

	@Override
	public ResultSet getTables(DatabaseMetaData metaData, String catalog, String schemaPattern,
			String tableNamePattern, String[] types) throws SQLException{
		// Lists only tables the user may select through a global, schema-level or table-level
		// grant. Views report their own name as REMARKS, and BASE TABLE is reported as TABLE. The
		// three GRANTEE placeholders come first.
		String sql = "select tb.TABLE_NAME, tb.TABLE_SCHEMA as TABLE_SCHEM, CASE tb.TABLE_TYPE "
				+ "WHEN 'VIEW' THEN tb.TABLE_NAME ELSE tb.TABLE_COMMENT END AS REMARKS, "
				+ "case tb.TABLE_TYPE when 'BASE TABLE' then 'TABLE' else tb.TABLE_TYPE end as TABLE_TYPE "
				+ "from INFORMATION_SCHEMA.`TABLES` tb where 1 = 1 "
				+ "and (EXISTS (select 1 as TT from INFORMATION_SCHEMA.USER_PRIVILEGES up "
				+ "where up.GRANTEE like ? and up.PRIVILEGE_TYPE = 'SELECT') or EXISTS ("
				+ "\tselect 1 as TT from INFORMATION_SCHEMA.SCHEMA_PRIVILEGES sp where sp.GRANTEE like ? and sp.TABLE_SCHEMA = tb.TABLE_SCHEMA and sp.PRIVILEGE_TYPE = 'select' "
				+ "union all select 1 as TT from INFORMATION_SCHEMA.TABLE_PRIVILEGES tp "
				+ "where tp.GRANTEE like ? and tp.PRIVILEGE_TYPE = 'select' and tp.TABLE_SCHEMA = tb.TABLE_SCHEMA and tp.TABLE_NAME = tb.TABLE_NAME))";
		// As in DatabaseMetaData.getTables, a null argument does not filter and the patterns are LIKE patterns.
		List<String> filters = new ArrayList<String>();
		// Filters are appended in the order schema, table name, types, and the bind loop below
		// relies on that order.
		if(schemaPattern != null){
			sql += " and tb.TABLE_SCHEMA like ?";
			filters.add(schemaPattern);
		}
		if(tableNamePattern != null){
			sql += " and tb.TABLE_NAME like ?";
			filters.add(tableNamePattern);
		}
		if(types != null && types.length > 0){
			// Compares against the renamed type, so callers pass TABLE rather than BASE TABLE.
			sql += " and (case tb.TABLE_TYPE when 'BASE TABLE' then 'TABLE' else tb.TABLE_TYPE end) in ("
					+ StringUtils.repeat("?", ",", types.length) + ")";
			Collections.addAll(filters, types);
		}

		Connection conn = metaData.getConnection();

		// The statement is not closed here; it stays open behind the returned result set.
		PreparedStatement stmt = conn.prepareStatement(sql);

		String username = conn.getMetaData().getUserName();
		// Strips the host only when the name splits into exactly two parts with text before the @.
		// For example, reader@localhost is bound as 'reader'@%, which matches that grantee on any
		// host.
		if(username.indexOf("@") > 0 && username.split("@").length == 2){
			username = username.split("@")[0];
		}
		stmt.setString(1, "'" + username + "'@%");
		stmt.setString(2, "'" + username + "'@%");
		stmt.setString(3, "'" + username + "'@%");
		// Filter parameters start at index 4, after the three grantee placeholders.
		for(int i = 0; i < filters.size(); i++){
			stmt.setString(4 + i, filters.get(i));
		}
		ResultSet rs = stmt.executeQuery();
		return rs;
	}

	@Override
	public ResultSet getColumns(DatabaseMetaData metaData, String catalog, String schemaPattern,
			String tableNamePattern, String columnNamePattern) throws SQLException{
		return metaData.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
	}

	@Override
	public String buildUrl(final String host, final String port, final String sid, String catalog, String schema, String params) {
		if(params == null){
			params = "";
		}
		String surl = "jdbc:gbase://"+host+":"+port+"/"+sid+params;
		return surl;
	}

	private List<String> systemSchemas = Arrays.asList(new String[]{
			"information_schema", "gbase", "performance_schema"});
	@Override
	public boolean  isSystemTable(String schema, String table){
		if(schema == null){
			return false;
		}
		// Decides by schema alone, compared in lower case, so GBASE counts as a system schema; a
		// null schema never does.
		return systemSchemas.contains(schema.toLowerCase());
	}

	@Override
	public ResultSet getShcemas(DatabaseMetaData metaData, Properties pro) throws SQLException {
		// Returns each schema that owns at least one row in information_schema.tables, with a null
		// catalog column.
		String sql = "SELECT table_schema AS TABLE_SCHEM,NULL AS TABLE_CATALOG FROM information_schema.tables GROUP BY table_schema";
		Connection conn = metaData.getConnection();
		PreparedStatement stmt = conn.prepareStatement(sql);
		ResultSet rs = stmt.executeQuery();
		return rs;
	}

}
