/*
 * Maps the database's column type codes and type names to java.sql.Types values, supplies the JDBC
 * driver class name, and replaces the default metadata lookups with its own queries against the
 * system catalog tables. The table, column and schema lookups each read the connection from the
 * given DatabaseMetaData and return the open ResultSet of a prepared query. The table and column
 * queries bind the connected user name, so they only see objects granted to that user or to
 * public. getColumnJdbcType tries the name map first and falls back on the code map, and both maps
 * are filled once in the static initializer and shared by every instance.
 */
package com.valdarex.tempo.datasource.type.gbase8t.adapter;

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

import org.apache.commons.lang3.StringUtils;

public class Gbase8tAdapter extends DsBaseAdapter {
    /**
     * Keyed by the numeric type code as a decimal string, not by an Integer, so callers must pass
     * the code text, for example "13" for VARCHAR.
     */
    public static Map<String, Integer> dataTypeMapping = new HashMap<String, Integer>();
    /**
     * Keys are upper-case names matched exactly by the HashMap, so a name such as "int" misses
     * here and falls through to the code map.
     */
    public static Map<String, Integer> dataTypeNameMapping = new HashMap<String, Integer>();

    static {
        dataTypeMapping.put("0", Types.VARCHAR); // "CHAR"
        dataTypeMapping.put("1", Types.INTEGER); // "SMALLINT"
        dataTypeMapping.put("2", Types.INTEGER); // "INT"
        dataTypeMapping.put("3", Types.DOUBLE); // "FLOAT"
        dataTypeMapping.put("4", Types.DOUBLE); // "SMALLFLOAT"   REAL
        dataTypeMapping.put("5", Types.DOUBLE); // "DECIMAL"
        dataTypeMapping.put("6", Types.DOUBLE); // "SERIAL"
        dataTypeMapping.put("7", Types.DATE); // date
        dataTypeMapping.put("8", Types.VARCHAR); // MONEY
        dataTypeMapping.put("9", Types.VARCHAR); // "NULL"
        dataTypeMapping.put("10", Types.DATE); // "DATETIME"
        dataTypeMapping.put("11", Types.BIT); // "BYTE"
        dataTypeMapping.put("12", Types.CLOB); // "TEXT"
        dataTypeMapping.put("13", Types.VARCHAR); //"VARCHAR" VARCHAR(40),VARCHAR(n,m)
        dataTypeMapping.put("14", Types.INTEGER); //"INTERVAL"
        dataTypeMapping.put("15", Types.VARCHAR); // NCHAR
        dataTypeMapping.put("16", Types.VARCHAR); // NVCHAR
        dataTypeMapping.put("17", Types.INTEGER); //"INT8"
        dataTypeMapping.put("18", Types.INTEGER); //"SERIAL8"
        dataTypeMapping.put("45", Types.VARCHAR); //"BOOLEAN"
        dataTypeMapping.put("52", Types.INTEGER); //"BIGINT"
        dataTypeMapping.put("53", Types.INTEGER); // "BIGSERIAL"

        dataTypeNameMapping.put("BIGINT",Types.INTEGER);
        dataTypeNameMapping.put("TINYINT",Types.INTEGER);
        dataTypeNameMapping.put("SMALLINT",Types.INTEGER);
        dataTypeNameMapping.put( "MEDIUMINT",Types.INTEGER);
        dataTypeNameMapping.put("INTEGER",Types.INTEGER);
        dataTypeNameMapping.put("INT",Types.INTEGER);

        dataTypeNameMapping.put("FLOAT",Types.DOUBLE);
        dataTypeNameMapping.put("DOUBLE",Types.DOUBLE);
        dataTypeNameMapping.put("NUMERIC",Types.DOUBLE);
        dataTypeNameMapping.put("DECIMAL",Types.DOUBLE);

        dataTypeNameMapping.put("CHAR",Types.VARCHAR);
        dataTypeNameMapping.put("VARCHAR",Types.VARCHAR);


        dataTypeNameMapping.put("DATE",java.sql.Types.DATE);
        dataTypeNameMapping.put("TIME",java.sql.Types.DATE);

        dataTypeNameMapping.put("YEAR",java.sql.Types.DATE);
        dataTypeNameMapping.put("DATETIME",java.sql.Types.DATE);
        dataTypeNameMapping.put("TIMESTAMP",java.sql.Types.DATE);
        dataTypeNameMapping.put("TEXT",Types.CLOB);
        // -1 is the value of Types.LONGVARCHAR.
        dataTypeNameMapping.put("LONGTEXT",-1);
    }

    @Override
    public boolean isSupportType(Integer dataType) {

        return super.isSupportType(dataType);
    }

    /**
     * Returns null when dataType is null, even if typeName alone would match. A non-blank typeName
     * found in dataTypeNameMapping wins, so ("VARCHAR", "2") gives VARCHAR, not INTEGER. Otherwise
     * the code is parsed, so a non-numeric dataType throws NumberFormatException, and a code with
     * no entry, such as "19", yields null.
     */
    @Override
    public Integer getColumnJdbcType(String typeName, String dataType) {
        if (dataType == null) {
            return null;
        }

        Integer type = null;
        if (StringUtils.isNotBlank(typeName)) {
            type = dataTypeNameMapping.get(typeName);
        }

        if (type == null) {
            // Codes 256 to 511 (not-null columns) are reduced by 256, so "258" becomes "2" and maps
            // to INTEGER. Code 512 is looked up unchanged.
            if (Integer.parseInt(dataType) >= 256 && Integer.parseInt(dataType) < 512) {
                dataType = (Integer.parseInt(dataType) - 256) + "";
            }

            // Example: "262" has become "6" and maps to DOUBLE, while a plain "6" maps to DOUBLE
            // directly.
            type = dataTypeMapping.get(dataType);
        }


        return type;
    }

    @Override
    public String getDriver() {
        // The class name the base adapter is expected to load to open connections.
        return "com.informix.jdbc.IfxDriver";
    }

    @Override
    protected String addQuots(String name) {
        // Identifiers are returned as given, without surrounding quotes.
        return name;
    }

    /**
     * Stored in lower case because isSystemTable lowercases the schema before the lookup; the same
     * four names are filtered out in the getShcemas SQL.
     */
    private List<String> systemSchemas = Arrays.asList(new String[]{"sysmaster", "sysutils", "sysuser", "sysadmin"});

    @Override
    public ResultSet getTables(DatabaseMetaData metaData, String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {

        Connection conn = metaData.getConnection();
        // The login name from the connection's own metadata is bound as the second grantee in
        // systabauth.
        String username = conn.getMetaData().getUserName();
        String sql = "select tab.tabname TABLE_NAME,decode(NULL,NULL,NULL) TABLE_SCHEM,comm.comments REMARKS,tab.tabtype TABLE_TYPE" +
                " from (select * from systables t " +
                " where t.tabid > 99 and (t.tabtype= 'T' or t.tabtype='V')" +
                " and t.tabid in(select tabid from systabauth auth where auth.tabid = t.tabid and (auth.grantee = 'public' or auth.grantee = ?))) tab " +
                " left join syscomms comm" +
                " on tab.tabid = comm.tabid ";

        PreparedStatement stmt = conn.prepareStatement(sql);
        stmt.setString(1, username);

        ResultSet rs = stmt.executeQuery();
        return rs;
    }

    @Override
    public ResultSet getColumns(DatabaseMetaData metaData, String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        Connection conn = metaData.getConnection();

        String username = conn.getMetaData().getUserName();
        String sql = "select '' TYPE_NAME,'' TABLE_SCHEM,t.tabname TABLE_NAME," +
                "t.colname COLUMN_NAME,t.coltype DATA_TYPE," +
                "t.collength COLUMN_SIZE,0 DECIMAL_DIGITS,'' NULLABLE," +
                "colcomm.comments REMARKS," +
                "t.colno ORDINAL_POSITION from(" +
                "select tab.tabid,tab.tabname,cols.colname,cols.coltype,cols.collength,cols.colno "+
                        "from systables tab join syscolumns cols on tab.tabid = cols.tabid and tab.tabname = ?"+
                ") t left join syscolcomms colcomm " +
                "on t.colno = colcomm.colno and colcomm.tabid = t.tabid" +
                " and t.colno in (select auth.colno from " +
                " syscolauth auth where auth.tabid = t.tabid " +
                " and auth.colno = t.colno and (auth.grantee = 'public' or auth.grantee = ?))";

        PreparedStatement stmt = conn.prepareStatement(sql);
        stmt.setString(1, tableNamePattern);
        stmt.setString(2, username);

        ResultSet rs = stmt.executeQuery();
        return rs;
    }

    @Override
    public boolean isSystemTable(String schema, String table) {
        if (schema == null) {
            return false;
        }
        return systemSchemas.contains(schema.toLowerCase());
    }

    @Override
    public ResultSet getShcemas(DatabaseMetaData metaData, Properties pro) throws SQLException {
        String sql = "select name AS TABLE_SCHEM, NULL AS TABLE_CATALOG from sysmaster.sysdatabases where name not in ('sysmaster', 'sysutils', 'sysuser', 'sysadmin')";
        Connection conn = metaData.getConnection();
        PreparedStatement stmt = conn.prepareStatement(sql);
        ResultSet rs = stmt.executeQuery();
        return rs;
    }

    @Override
    public String buildUrl(String host, String port, String sid, String catalog, String schema, String params) {
        return null;
    }

    @Override
    public String getTableType(String tableType) {

        if ("T".equals(tableType)) {
            return "TABLE";
        } else if ("V".equals(tableType)) {
            return "VIEW";
        }
        return tableType;
    }
}
