/*
 * Adapts the data-source layer to TiDB through the MySQL JDBC driver. It builds jdbc:mysql URLs,
 * maps TiDB type names to java.sql.Types codes through a static table, and reads table, column and
 * schema lists by querying INFORMATION_SCHEMA on the metadata's own connection. Each listing
 * method returns an open ResultSet whose column labels follow the JDBC metadata names, such as
 * TABLE_SCHEM and REMARKS.
 */
package com.valdarex.tempo.datasource.type.tidb.adapter;

import com.valdarex.tempo.datasource.adapter.DsBaseAdapter;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class TidbAdapter extends DsBaseAdapter{

    /**
     * Shared mutable map keyed by upper-case base type name: every integer width maps to INTEGER,
     * every fractional type to DOUBLE and every date or time type to DATE. Unlisted names such as
     * BLOB or JSON give null.
     */
    public static Map<String, Integer> types = new HashMap<String, Integer>();

    static {
        types.put("BIGINT", Types.INTEGER);
        types.put("TINYINT", Types.INTEGER);
        types.put("SMALLINT", Types.INTEGER);
        types.put("MEDIUMINT", Types.INTEGER);
        types.put("INTEGER", Types.INTEGER);
        types.put("INT",Types.INTEGER);
        types.put("FLOAT",Types.DOUBLE);
        types.put("DOUBLE",Types.DOUBLE);
        types.put("NUMERIC",Types.DOUBLE);
        types.put("DECIMAL",Types.DOUBLE);
        types.put("CHAR",Types.VARCHAR);
        types.put("VARCHAR",Types.VARCHAR);
        types.put("DATE",Types.DATE);
        types.put("TIME",Types.DATE);
        types.put("YEAR",Types.DATE);
        types.put("DATETIME",Types.DATE);
        types.put("TIMESTAMP",Types.DATE);
        types.put("TEXT",Types.CLOB);
        types.put("LONGTEXT",-1);
    }

    /**
     * Upper-cases typeName and keeps only the text before the first space, so "int unsigned" finds
     * INT, while "varchar(255)" stays "VARCHAR(255)" and is not found. A null typeName returns
     * null first; after that, dataType must parse as an integer or parseInt throws
     * NumberFormatException.
     */
    @Override
    public Integer getColumnJdbcType(String typeName,String dataType) {
        if (typeName == null) {
            return null;
        }
        String uTypeName = typeName.toUpperCase().split(" ")[0];
        // A VARCHAR reported with data type -1 is returned as 2005, Types.CLOB, the same code TEXT
        // maps to.
        if (Integer.parseInt(dataType) == -1 && "VARCHAR".equals(uTypeName)) {
            return 2005;
        } else {
            return types.get(uTypeName);
        }
    }

    @Override
    public String getDriver() {
        return "com.mysql.jdbc.Driver";
    }

    protected String addQuots(String name) {
        return "`" + name + "`";
    }

    @Override
    public ResultSet getTables(DatabaseMetaData metaData, String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        // Has no WHERE clause, so it lists every table in every schema. Views report their own
        // name as REMARKS, and 'BASE TABLE' is renamed to the JDBC value TABLE.
        String sql = "select tb.TABLE_NAME, tb.TABLE_SCHEMA as TABLE_SCHEM, " +
                "CASE tb.TABLE_TYPE WHEN 'VIEW' THEN tb.TABLE_NAME ELSE tb.TABLE_COMMENT END AS REMARKS, " +
                "case tb.TABLE_TYPE when 'BASE TABLE' then 'TABLE' else tb.TABLE_TYPE end as TABLE_TYPE " +
                "from INFORMATION_SCHEMA.`TABLES` tb ";
        Connection conn = metaData.getConnection();
        PreparedStatement stmt = conn.prepareStatement(sql);
        ResultSet rs = stmt.executeQuery();
        return rs;
    }

    @Override
    public ResultSet getColumns(DatabaseMetaData metaData, String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        String schemaSQL = "";
        // The schema condition, and with it the second bound parameter, is added only for a
        // non-empty schemaPattern; otherwise the table name is matched in every schema.
        if (schemaPattern != null && !schemaPattern.isEmpty()) {
            schemaSQL = "AND TABLE_SCHEMA = ?";
        }

        // DATA_TYPE is a constant 0 and the TiDB name comes back as TYPE_NAME. Rows are sorted by
        // ORDINAL_POSITION so the table's column order is kept.
        String sql = "SELECT COLUMN_NAME, COLUMN_COMMENT AS REMARKS,0 AS DATA_TYPE, DATA_TYPE AS TYPE_NAME, " +
                "CHARACTER_MAXIMUM_LENGTH AS COLUMN_SIZE ,ORDINAL_POSITION, NUMERIC_SCALE AS DECIMAL_DIGITS " +
                "FROM INFORMATION_SCHEMA.COLUMNS " +
                "WHERE TABLE_NAME = ? "+ schemaSQL +" ORDER BY ORDINAL_POSITION ASC";

        Connection conn = metaData.getConnection();
        PreparedStatement stmt = conn.prepareStatement(sql);
        stmt.setString(1, tableNamePattern);
        if (!schemaSQL.isEmpty()) {
            stmt.setString(2, schemaPattern);
        }

        ResultSet rs = stmt.executeQuery();
        return rs;
    }

    @Override
    public String buildUrl(String host, String port, String sid, String catalog, String schema, String params) {
        if(params == null) {
            params = "";
        }
        return "jdbc:mysql://" + host + ":" + port + "/" + sid + params;
    }

    @Override
    public ResultSet getShcemas(DatabaseMetaData metaData, Properties pro) throws SQLException {
        String sql = "SELECT table_schema AS TABLE_SCHEM,NULL AS TABLE_CATALOG FROM information_schema.tables GROUP BY table_schema";
        Connection conn = metaData.getConnection();
        PreparedStatement stmt = conn.prepareStatement(sql);
        ResultSet rs = stmt.executeQuery();
        return rs;
    }

    private List<String> systemSchemas = Arrays.asList(new String[]{
            "information_schema", "mysql", "performance_schema"
    });

    @Override
    public boolean isSystemTable(String schema, String table) {
        if (schema == null) {
            return false;
        }

        // Only the schema decides, in any letter case; a null schema is never a system one.
        return systemSchemas.contains(schema.toLowerCase());
    }
}
