/*
 * Supplies the database-specific details the base adapter asks for: column type names mapped to
 * java.sql.Types codes, the PostgreSQL driver class and connection URL, a schema test for system
 * tables, and the regex for names that need special handling. The type map and the pattern are
 * static, so every instance shares them.
 */
package com.valdarex.tempo.datasource.type.gp.adapter;

import com.valdarex.tempo.datasource.adapter.DsBaseAdapter;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GpAdapter extends DsBaseAdapter {
	/**
	 * Keys are upper-case and are filled once by the static block; any type name not listed is
	 * simply absent.
	 */
	public static Map<String, Integer> types = new HashMap<String, Integer>();
	static {
		
		types.put("SMALLINT",	java.sql.Types.INTEGER);
		types.put("INTEGER", 	java.sql.Types.INTEGER);
		types.put("BIGINT", 	java.sql.Types.INTEGER);
			
		types.put("DECIMAL", 	java.sql.Types.DOUBLE);
		types.put("NUMERIC", 	java.sql.Types.DOUBLE);
		types.put("TINYINT", 	java.sql.Types.INTEGER);
		types.put("REAL",    	java.sql.Types.DOUBLE);
		types.put("MEDIUMINT", 	java.sql.Types.INTEGER);
		types.put("SERIAL", 	java.sql.Types.INTEGER);
		types.put("BIGSERIAL", 	java.sql.Types.INTEGER);
		types.put("INT", 		java.sql.Types.INTEGER);
		types.put("FLOAT", 		java.sql.Types.DOUBLE);
		types.put("DOUBLE", 	java.sql.Types.DOUBLE);

		types.put("CHAR", 		java.sql.Types.VARCHAR);
		types.put("VARCHAR", 	java.sql.Types.VARCHAR);

		types.put("DATE", 		java.sql.Types.DATE);
		types.put("YEAR", 		java.sql.Types.DATE);
		types.put("DATETIME", 	java.sql.Types.DATE);
		types.put("TIMESTAMP", 	java.sql.Types.DATE);
		
		types.put("BPCHAR", 	java.sql.Types.CHAR);
		types.put("FLOAT4", 	java.sql.Types.DOUBLE);
		types.put("FLOAT8", 	java.sql.Types.DOUBLE);
		types.put("INT2", 		java.sql.Types.INTEGER);
		types.put("INT4", 		java.sql.Types.INTEGER);
		types.put("INT8", 		java.sql.Types.INTEGER);
		types.put("SERIAL", 	java.sql.Types.INTEGER);
		types.put("TEXT", 		java.sql.Types.CLOB);
		
	}
	@Override
	public Integer getColumnJdbcType(String typeName, String dataType) {
		// Ignores dataType and letter case, so "int4" gives INTEGER; unlisted names return null.
		if(typeName==null) return null;
		return types.get(typeName.toUpperCase());
	}

	@Override
	public String getDriver() {
		return "org.postgresql.Driver";
	}

	@Override
	public String buildUrl(String host, String port, String sid,
			String catalog, String schema, String params) {
		if(params==null) params="";
		return "jdbc:postgresql://"+host+":"+port+"/"+sid+params;
	}
	private List<String> systemSchemas = Arrays.asList(new String[] { "gp_toolkit" });
	
	@Override
	public boolean isSystemTable(String schema, String table) {
		if(schema==null) return false;
		// The table name plays no part; "GP_TOOLKIT" counts as system after lower-casing.
		return systemSchemas.contains(schema.toLowerCase());
	}
	// matches names that start with a digit or contain special characters, Chinese characters or upper-case letters
	public static String namePattern="(?:^\\d.*)|(?:.*[` ·!！@#$%^&*()（）+=:：;；'‘\"”<>《》?？/\\、~￥.。|\u4e00-\u9fa5A-Z-].*)";
	@Override
	protected String getSpectialPattern() {
		// Reassigning namePattern changes what every instance returns.
		return namePattern;
	}
}
