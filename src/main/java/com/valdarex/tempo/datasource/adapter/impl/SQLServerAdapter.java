/*
 * Adapts the base data-source adapter to SQL Server. getColumns reads column names, descriptions,
 * sizes and type names for both tables and views from the sys catalog views, adding table and
 * schema filters only when they are given. A static map turns upper-cased type names into integer
 * codes. The schema reported for a data source is cut out of its JDBC URL, from the part after the
 * first '=' that buildUrl fills with the database name.
 */
package com.valdarex.tempo.datasource.adapter.impl;

import com.valdarex.tempo.datasource.adapter.DsBaseAdapter;
import com.valdarex.tempo.datasource.model.DataSourceModel;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/***
 * sqlServer 数据源适配
 */
public class SQLServerAdapter extends DsBaseAdapter{
	/**
	 * Keys are upper case because getColumnJdbcType upper-cases the name before the lookup.
	 */
	public static Map<String, Integer>  types = new HashMap<>();
	static {
		types.put("BIGINT", 4);    //BIGINT
		types.put("TINYINT", 4); //   TINYINT
		types.put("INT", 4); //  INT
		types.put("SMALLINT", 4); //   SMALLINT
		types.put("DECIMAL", 8); //    DECIMAL
		types.put("MONEY", 8); //  MONEY
		types.put("SMALLMONEY", 8); //   SMALLMONEY
		types.put("FLOAT", 8); //  FLOAT
		types.put("NUMERIC", 8); //    NUMERIC
		types.put("SMAILINT", 4); //       SMAILINT
		types.put("NCHAR", 12); //   NCHAR
		types.put("REAL", 4); //       REAL
		types.put("CHAR", 12); //         CHAR
		types.put("VARCHAR", 12); //  VARCHAR
		types.put("NVARCHAR", 12); //    NVARCHAR
		types.put("SMALLDATETIME", 91); //    SMALLDATETIME
		types.put("DATE", 91); //  DATE
		types.put("DATETIME", 91); //    DATETIME
		types.put("DATETIME2", 91); //   DATETIME2
		types.put("TEXT", 2005); //      TEXT
	}
	@Override
	public Integer getColumnJdbcType(String typeName, String dataType) {
		if (typeName == null){
			return null;
		}
		return types.get(typeName.toUpperCase());
	}

	@Override
	public String getDriver() {
		return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	}
	//返回 REMARKS，DATA_TYPE，TYPE_NAME ，COLUMN_SIZE 等字段
	//按 ORDINAL_POSITION 排序
	@Override
	public ResultSet getColumns(DatabaseMetaData metaData, String catalog, String schemaPattern,
			String tableNamePattern, String columnNamePattern) throws SQLException {
		// Each filter is added only for a non-empty argument and uses LIKE, so % and _ in the
		// names act as wildcards.
		String tableSQL = "";
		if(tableNamePattern != null && !tableNamePattern.isEmpty()) {
			tableSQL = "and a.name like ?";
		}
		String schemaSQL = "";
		if(schemaPattern != null && !schemaPattern.isEmpty()) {
			schemaSQL = "and s.name like ?";
		}
		// Tables and views are unioned so both kinds yield columns. The extended property joined
		// on object and column id supplies REMARKS, cast to nvarchar(100). The outer join to
		// sys.types on user_type_id turns the system type id into TYPE_NAME, and DATA_TYPE is the
		// constant 0.
		String sql = new StringBuilder()
				.append(" SELECT a.columnName as COLUMN_NAME, 0 as DATA_TYPE, b.name AS TYPE_NAME,")
				.append("a.DECIMAL_DIGITS AS DECIMAL_DIGITS,")
				.append("a.columnLabel as REMARKS,")
				.append("a.dataLength as COLUMN_SIZE,")
				.append("a.column_id as ORDINAL_POSITION")
				.append(" FROM")
				.append(" (")
				.append(" SELECT a.[name] AS tableName,b.[name] AS columnName,b.[scale] AS DECIMAL_DIGITS,")
				.append("CAST (C.[value] AS nvarchar(100)) AS columnLabel,")
				.append("b.[system_type_id] AS columnId,b.[max_length] AS dataLength,")
				.append("b.[is_nullable] nullable,b.column_id ")
				.append("FROM ")
				.append("(select ts.name, ts.schema_id, ts.object_id from sys.tables ts union all select vs.name, vs.schema_id, vs.object_id from sys.views vs) a")
				.append(" JOIN sys.schemas s ON a.schema_id = s.schema_id")
				.append(" INNER JOIN sys.columns b ON b.object_id = a.object_id")
				.append(" LEFT JOIN sys.extended_properties C")
				.append(" ON C.major_id = b.object_id")
				.append(" AND C.minor_id = b.column_id")
				.append(" WHERE 1=1 ").append(tableSQL).append(" ").append(schemaSQL)
				.append(") a")
				.append(" LEFT JOIN sys.types b ON a.columnId = b.user_type_id")
				.append(" order by a.column_id asc")
				.toString();


		Connection conn = metaData.getConnection();
		PreparedStatement stmt = conn.prepareStatement(sql);
		// Indexes follow the placeholders actually present, so with only a schema filter the
		// schema binds to index 1.
		int index = 0;
		if (!tableSQL.isEmpty()) {
			index += 1;
			stmt.setString(index, tableNamePattern);
		}
		if(!schemaSQL.isEmpty()) {
			index += 1;
			stmt.setString(index, schemaPattern );
		}

		ResultSet rs = stmt.executeQuery();
		return rs;
	}

	@Override
	public String buildUrl(String host, String port, String sid, String catalog, String schema, String params) {
		if (params == null){
			params = "";
		}
		return "jdbc:sqlserver://" + host +":" + port +";DatabaseName=" +sid + params ;
	}

	private List<String> systemSchemas = Arrays.asList(new String[]{"sys","information_schema"});

	@Override
	public boolean isSystemTable(String schema,String table) {
		if (schema == null){
			return false;
		} else {
			// Case-insensitive match of the schema against sys and information_schema.
			return systemSchemas.contains(schema.toLowerCase());
		}
	}
	@Override
	public Map<String, String> resolveDatasourceConfigMap(DataSourceModel dataSource) {
		// Returns null for a null data source or a blank URL. Otherwise it takes the text after
		// the first '=', cut at the first '?' and then at the first ';'. For example,
		// ...;DatabaseName=sales;encrypt=true gives sales.
		if(dataSource != null && !StringUtils.isBlank(dataSource.getUrl())){
			String url=dataSource.getUrl();
			String schema = url.substring(url.indexOf("=")+1);
			if(schema.indexOf("?") != -1){
				schema = schema.substring(0,schema.indexOf("?"));
			}
			if(schema.indexOf(";") != -1){
				schema = schema.substring(0,schema.indexOf(";"));
			}
			Map<String, String> result = new HashMap<>();
			result.put("schema", schema);
			return result;
		}
		return null;
	}
}
