/*
 * Adapts the base data-source adapter to MySQL. Table and column listings come from prepared
 * queries on INFORMATION_SCHEMA rather than from the driver's metadata calls. getTables picks a
 * catalog-filtered or an unfiltered query from the connection's current catalog, and both queries
 * keep only rows the connected user holds a SELECT grant for. A static map turns upper-cased type
 * names into integer codes, and a fixed list of schema names marks system tables. Each listing
 * method hands its open ResultSet to the caller.
 */
package com.valdarex.tempo.datasource.adapter.impl;

import com.valdarex.tempo.datasource.adapter.DsBaseAdapter;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 完成对于MYSQL数据源的适配<br/>
 *
 */
public class MySqlAdapter extends DsBaseAdapter {
    /**
     * Keyed by upper-case base type name such as INT or VARCHAR. The static block below fills it
     * once, and getColumnJdbcType reads it.
     */
    public static Map<String, Integer>  types = new HashMap<>();

    @Override
    public Integer getColumnJdbcType(String typeName, String dataType) {
        if (typeName == null){
            return null;
        }
        // Only the first space-separated word is looked up, so "int unsigned" becomes INT and maps
        // to 4. A name missing from the map gives null.
        String uTypeName = typeName.toUpperCase().split(" ")[0];
        return types.get(uTypeName);
    }

    @Override
    public String getDriver() {
        return "com.mysql.jdbc.Driver";
    }

    @Override
    protected String addQuots(String name) {
        // Wraps an identifier in backticks, MySQL's identifier quote: orders becomes `orders`.
        return "`" + name + "`";
    }

    @Override
    public ResultSet getTables(DatabaseMetaData metaData, String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        Connection conn = metaData.getConnection();
        // The catalog comes from the connection, not from the catalog argument, so the database
        // selected in the URL decides which query runs and what it filters on.
        String currCatalog = conn.getCatalog();
		if (currCatalog == null || "".equals(currCatalog)) {
			//不给Catalog返回所有视图和表
			return getTablesNoCatalog(metaData,conn);
		}
        return getTablesByCatalog(metaData, conn, currCatalog);
    }

    private ResultSet getTablesByCatalog(DatabaseMetaData metaData, Connection conn, String currCatalog) throws SQLException{
        // A row passes when the user has a global SELECT privilege, or a schema-level or
        // table-level SELECT grant for it. REPLACE turns escaped underscores in the grant's schema
        // name back into plain ones before comparing. Views report their own name as REMARKS, and
        // BASE TABLE is renamed TABLE, so the columns look like a JDBC table listing.
        String sql = "select tb.TABLE_NAME, tb.TABLE_SCHEMA as TABLE_SCHEM, " +
				"CASE tb.TABLE_TYPE WHEN 'VIEW' THEN tb.TABLE_NAME " +
				"ELSE tb.TABLE_COMMENT END AS REMARKS, " +
				"case tb.TABLE_TYPE when 'BASE TABLE' then 'TABLE' " +
				"else tb.TABLE_TYPE end as TABLE_TYPE from INFORMATION_SCHEMA.`TABLES` tb where 1 = 1 " +
				"and (" +
				//是否存在用户级视图
				"EXISTS (select 1 as TT from INFORMATION_SCHEMA.USER_PRIVILEGES up " +
				"where up.GRANTEE like ? and up.PRIVILEGE_TYPE = 'SELECT') or " +
				//是否存在视图或表级的架构权限
				"EXISTS (" +
				"\tselect 1 as TT from INFORMATION_SCHEMA.SCHEMA_PRIVILEGES sp " +
				"where tb.TABLE_SCHEMA = REPLACE(sp.TABLE_SCHEMA, '\\_' , '_') and sp.PRIVILEGE_TYPE = 'select' " +
				"and sp.GRANTEE like ? " +
				"union all " +
				"select 1 as TT from INFORMATION_SCHEMA.TABLE_PRIVILEGES tp " +
				"where tp.PRIVILEGE_TYPE = 'select' and tb.TABLE_SCHEMA = REPLACE(tp.TABLE_SCHEMA,'\\_','_')  " +
				"and tp.TABLE_NAME = tb.TABLE_NAME and tp.GRANTEE like ?" +
				")" +
				")" +
				//过滤库
				" AND tb.TABLE_SCHEMA = ? ";
        PreparedStatement stmt = conn.prepareStatement(sql);
		//  设置用户名
		String username = conn.getMetaData().getUserName();
		// Drops the host part when the reported name has exactly one @ after the first character.
		// For example, app@somehost becomes app, while @x and a@b@c stay unchanged.
		if (username.indexOf("@") > 0 && username.split("@").length ==2){
			username = username.split("@")[0];
		}
		// GRANTEE holds values shaped like 'user'@'host'. The pattern quotes the name and uses %
		// as the LIKE wildcard for the host, so user app gives 'app'@%.
		stmt.setString(1, "'"+username+"'@%"); //GRANTEE  user
		stmt.setString(2, "'"+username+"'@%"); //GRANTEE  schema
		stmt.setString(3, "'"+username+"'@%"); //GRANTEE  view or table
		// The fourth placeholder limits rows to the connection's current database.
		stmt.setString(4,currCatalog);
		ResultSet rs = stmt.executeQuery();
		return rs;
	}

	/**
	 * Runs the same privilege-filtered listing without the global-privilege check and without a
	 * schema filter. It returns tables and views in every database where the user has a schema or
	 * table SELECT grant.
	 */
	private ResultSet getTablesNoCatalog(DatabaseMetaData metaData,Connection conn) throws SQLException{
		String sql = "select tb.TABLE_NAME, tb.TABLE_SCHEMA as TABLE_SCHEM, " +
				"CASE tb.TABLE_TYPE WHEN 'VIEW' THEN tb.TABLE_NAME " +
				"ELSE tb.TABLE_COMMENT END AS REMARKS, " +
				"case tb.TABLE_TYPE when 'BASE TABLE' then 'TABLE' " +
				"else tb.TABLE_TYPE end as TABLE_TYPE from INFORMATION_SCHEMA.`TABLES` tb where 1 = 1 " +
				"and (" +
				//是否存在视图或表级的架构权限
				"EXISTS (" +
				"\tselect 1 as TT from INFORMATION_SCHEMA.SCHEMA_PRIVILEGES sp " +
				"where tb.TABLE_SCHEMA = REPLACE(sp.TABLE_SCHEMA, '\\_' , '_') and sp.PRIVILEGE_TYPE = 'select' " +
				"and sp.GRANTEE like ? " +
				"union all " +
				"select 1 as TT from INFORMATION_SCHEMA.TABLE_PRIVILEGES tp " +
				"where tp.PRIVILEGE_TYPE = 'select' and tb.TABLE_SCHEMA = REPLACE(tp.TABLE_SCHEMA,'\\_','_')  " +
				"and tp.TABLE_NAME = tb.TABLE_NAME and tp.GRANTEE like ?" +
				")" +
				")";
		PreparedStatement stmt = conn.prepareStatement(sql);
		String username = conn.getMetaData().getUserName();
		if (username.indexOf("@") > 0 && username.split("@").length ==2){
			username = username.split("@")[0];
		}
		stmt.setString(1,"'"+username+"'@%"); //GRANTEE  schema
		stmt.setString(2,"'"+username+"'@%"); //GRANTEE  view or table
		ResultSet rs = stmt.executeQuery();
		return rs;
	}

	// 返回 REMARKS，DATA_TYPE，TYPE_NAME ，COLUMN_SIZE 等字段
	// 按 ORDINAL_POSITION 排序
	@Override
	public ResultSet getColumns(DatabaseMetaData metaData, String catalog, String schemaPattern, String tableNamePattern,
								String columnNamePattern) throws SQLException{
		// The schema condition and its second parameter are added only for a non-empty schema.
		// Without one, the table name is matched in every database. The table name is compared
		// with =, so it is taken literally.
		String schemaSQL = "";
		if(schemaPattern != null && !schemaPattern.isEmpty()) {
			schemaSQL = "AND TABLE_SCHEMA = ?";
		}
		// DATA_TYPE is always 0, so callers derive the type from TYPE_NAME. DECIMAL_DIGITS carries
		// the numeric scale.
		String sql = "SELECT COLUMN_NAME, COLUMN_COMMENT AS REMARKS,0 AS DATA_TYPE, DATA_TYPE AS TYPE_NAME, " +
				"CHARACTER_MAXIMUM_LENGTH AS COLUMN_SIZE ,ORDINAL_POSITION, NUMERIC_SCALE AS DECIMAL_DIGITS " +
				"FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ? " + schemaSQL + " ORDER BY ORDINAL_POSITION ASC";
		Connection conn = metaData.getConnection();
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setString(1, tableNamePattern);
		if (!schemaSQL.isEmpty()){
			stmt.setString(2, schemaPattern);
		}
		ResultSet rs = stmt.executeQuery();
		return rs;
	}

	@Override
    public String buildUrl(String host, String port, String sid, String catalog, String schema, String params) {
	    if (params == null){
            params = "";
        }
        return "jdbc:mysql://" + host +":" + port +"/"+sid +(params);
    }
	
   @Override
    public ResultSet getShcemas(DatabaseMetaData metaData, Properties pro) throws SQLException {
       // Each distinct schema that owns at least one table or view becomes one row, with
       // TABLE_CATALOG always null.
       String sql = "SELECT table_schema AS TABLE_SCHEM,NULL AS TABLE_CATALOG FROM information_schema.tables GROUP BY table_schema";
       Connection conn = metaData.getConnection();
       PreparedStatement stmt = conn.prepareStatement(sql);
       ResultSet rs = stmt.executeQuery();
       return rs;
   }

    /**
     * Stored in lower case, because isSystemTable lower-cases the schema before looking it up.
     */
    private List<String> systemSchemas = Arrays.asList(new String[]{"information_schema","mysql","performance_schema"});


	static {
        // Keys must be upper case, because getColumnJdbcType upper-cases before the lookup.
        // Several SQL types share one code.
        types.put("BIGINT", 4);    //BIGINT
        types.put("TINYINT", 4);       //TINYINT
        types.put("SMALLINT", 4);      //SMALLINT
        types.put("MEDIUMINT", 4);     //MEDIUMINT
        types.put("INTEGER", 4);        //INTEGER
        types.put("INT", 4);          //INT
        types.put("FLOAT", 8);         //FLOAT
        types.put("DOUBLE", 8);        //DOUBLE
        types.put("NUMERIC", 8);       //NUMERIC
        types.put("DECIMAL", 8);       //DECIMAL
        types.put("CHAR", 12);         //CHAR
        types.put("VARCHAR", 12);      //VARCHAR
        types.put("DATE", 91);         //DATE
        types.put("TIME", 91);         //TIME
        types.put("YEAR", 12);         //VARCHAR
        types.put("DATETIME", 91);     //DATETIME
        types.put("TIMESTAMP", 91);    //TIMESTAMP
        types.put("TEXT", 2005);        //TEXT
        types.put("LONGTEXT", -1);   // LONGTEXT
    }
	@Override
	public boolean isSystemTable(String schema,String table) {
		if (schema == null){
			return false;
		} else {
			// Mysql and MYSQL both match mysql. The table name plays no part in the check.
			return systemSchemas.contains(schema.toLowerCase());
		}
	}
}
