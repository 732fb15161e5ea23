/*
 * Connects the data source layer to a database reached through the JDBC driver class that
 * getDriver names. It maps that database's column type names to a few java.sql.Types codes, wraps
 * table metadata in DM6ResultSet, reads host and port from a URL, and quotes names through
 * TableNameDealer. The static block fills types and disableSchemas once, at class load.
 */
package com.valdarex.tempo.datasource.type.dm6.adapter;

import com.valdarex.tempo.datasource.adapter.DsBaseAdapter;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.sql.gerator.factory.TableNameDealer;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class Dm6Adapter extends DsBaseAdapter {
	
	/**
	 * Keys are upper-case type names, and many names share one code: CHAR and VARCHAR2 both give
	 * VARCHAR, NUMBER and MONEY give DOUBLE, and TIME and TIMESTAMP give DATE.
	 */
	public static Map<String, Integer> types;

	private static List<String> disableSchemas;// 系统schema

	static {
		types = new HashMap<String, Integer>();
		types.put("CHAR", Types.VARCHAR);
		types.put("CHARACTER", Types.VARCHAR);
		types.put("VARCHAR", Types.VARCHAR);
		types.put("LONGVARCHAR", Types.VARCHAR);
		types.put("VARCHAR2", Types.VARCHAR);

		types.put("NUMERIC", Types.DOUBLE);
		types.put("NUMBER", Types.DOUBLE);
		types.put("DECIMAL", Types.DOUBLE);
		types.put("DEC", Types.DOUBLE);
		types.put("MONEY", Types.DOUBLE);

		types.put("BIT", Types.INTEGER);
		types.put("BOOL", Types.INTEGER);
		types.put("BOOLEAN", Types.INTEGER);
		types.put("INTEGER", Types.INTEGER);
		types.put("INT", Types.INTEGER);
		types.put("BIGINT", Types.INTEGER);
		types.put("TINYINT", Types.INTEGER);
		types.put("BYTE", Types.INTEGER);
		types.put("SMALLINT", Types.INTEGER);

		types.put("FLOAT", Types.DOUBLE);

		types.put("DOUBLE", Types.DOUBLE);
		types.put("DOUBLE PRECISION", Types.DOUBLE);
		types.put("REAL", Types.DOUBLE);

		types.put("BINARY", Types.BINARY);
		types.put("VARBINARY", Types.VARBINARY);
		types.put("LONGVARBINARY", Types.VARBINARY);

		types.put("DATE", Types.DATE);
		types.put("TIME", Types.DATE);
		types.put("TIMESTAMP", Types.DATE);
		types.put("DATETIME", Types.DATE);

		disableSchemas = new ArrayList<String>();
		disableSchemas.add("SYSDBA");
		disableSchemas.add("GUEST");
		disableSchemas.add("SYSAUDITOR");
		disableSchemas.add("AUDIT_GUEST");
		disableSchemas.add("SYSSSO");
		disableSchemas.add("POLICY_GUEST");
		disableSchemas.add("INFORMATION_SCHEMA");
		disableSchemas.add("INFO_SCHEM");
	}

	/**
	 * The name lookup wins over the driver's code: "decimal" is upper-cased to DECIMAL and gives
	 * Types.DOUBLE. An unmapped "CLOB" with code "2005" falls back to 2005. A non-numeric code
	 * makes Integer.valueOf throw NumberFormatException.
	 */
	@Override
	public Integer getColumnJdbcType(String originDataType,String dbDataTypeCode) {
		Integer mType;
		if(originDataType!=null){
			mType=types.get(originDataType.toUpperCase());
			if(mType!=null){
				return mType;
			}
		}
		return dbDataTypeCode!=null?Integer.valueOf(dbDataTypeCode):null;
	}
	

	@Override
	public String getDriver() {
		return "dm.jdbc.driver.DmDriver";
	}
	
	public ResultSet getTables(DatabaseMetaData meta,
			String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException{
		// A null or empty array becomes TABLE and VIEW, so only those kinds are requested rather
		// than every kind the driver reports.
		if (types == null || types.length == 0)
			types = new String[] { "TABLE", "VIEW" };
		ResultSet rs = meta.getTables(catalog, schemaPattern, tableNamePattern, types);
		return new DM6ResultSet(rs);
	}


	@Override
	public String buildUrl(String host, String port, String sid, String catalog, String schema,
			String params) {
		return null;
	}

	

	@Override
	public Map<String, String> resolveDatasourceConfigMap(
			DataSourceModel dataSource) {
		if (dataSource == null || StringUtils.isBlank(dataSource.getUrl())) {
			return null;
		}
		String mUrl = dataSource.getUrl();// jdbc:dm://localhost:5236/SYSDBA?mutationAvail=TRUE&useChange=FALSE
		Pattern p = Pattern.compile("jdbc:dm://([\\w.\\-]+):(\\d+)");
		Matcher m = p.matcher(mUrl);
		Map<String,String> result=new HashMap<String,String>();
		if (m.find()) {
			result.put("host", m.group(1));
			result.put("port", m.group(2));
		}
		return result;
	}

	@Override
	public String dealTableName(String catalog, String schema, String originName) {
		return TableNameDealer.dealNameWithQuot(originName, schema, catalog);
	}

	@Override
	public String dealColumnName(String columnName) {
		return TableNameDealer.dealNameWithQuot(columnName, null, null);
	}
	
	
	@Override
	public boolean isSystemTable(String schema, String table) {
		// The schema must exactly equal a listed name, so "sysdba" in lower case is not matched,
		// and the table name is ignored.
		return schema != null && disableSchemas.contains(schema);
	}
}
