/*
 * Describes a Sybase IQ data source: JDBC driver class and URL, a case-insensitive mapping from
 * native column type names to java.sql.Types codes, and table and column metadata lookups.
 * getTables runs its own catalog query over the connection behind the given DatabaseMetaData,
 * while getColumns hands off to the driver's metadata after picking a catalog.
 */
package com.valdarex.tempo.datasource.type.sybaseiq.adapter;

import com.valdarex.tempo.datasource.adapter.DsBaseAdapter;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class SybaseIQAdapter extends DsBaseAdapter {
    /**
     * Keys are upper-case native type names, and several share one JDBC code; for example DECIMAL,
     * FLOAT and MONEY all map to DOUBLE.
     */
    public static Map<String, Integer> types = new HashMap<String, Integer>();

    static {
        types.put("BIGINT", java.sql.Types.INTEGER);
        types.put("CHAR", java.sql.Types.VARCHAR);
        types.put("DATE", java.sql.Types.DATE);
        types.put("TIMESTAMP", java.sql.Types.DATE);
        types.put("DECIMAL", java.sql.Types.DOUBLE);
        types.put("FLOAT", java.sql.Types.DOUBLE);
        types.put("REAL", java.sql.Types.DOUBLE);
        types.put("INT", java.sql.Types.INTEGER);
        types.put("NUMERIC", java.sql.Types.DOUBLE);
        types.put("SMALLINT", java.sql.Types.INTEGER);
        types.put("TINYINT", java.sql.Types.INTEGER);
        types.put("UNSIGNED INT", java.sql.Types.INTEGER);
        types.put("UNSIGNED BIGINT", java.sql.Types.INTEGER);
        types.put("VARCHAR", java.sql.Types.VARCHAR);
        types.put("DATETIME", java.sql.Types.DATE);
        types.put("SMALLDATETIME", java.sql.Types.DATE);
        types.put("MONEY", java.sql.Types.DOUBLE);
        types.put("SMALLMONEY", java.sql.Types.DOUBLE);
        types.put("SMAILINT", java.sql.Types.INTEGER);
        types.put("TEXT", java.sql.Types.CLOB);

    }

    @Override
    public Integer getColumnJdbcType(String typeName, String dataType) {
        // A null name returns null before toUpperCase can fail; an unknown name also gets null
        // from the map, while "int" becomes "INT" and returns INTEGER.
        if (typeName == null) {
            return null;
        }
        return types.get(typeName.toUpperCase());
    }

    @Override
    public String getDriver() {
        return "com.sybase.jdbc4.jdbc.SybDriver";
    }

    @Override
    public String buildUrl(String host, String port, String sid, String catalog, String schema, String params) {
        // Only host, port and sid are used; host db1, port 2638 and sid iqdemo give
        // jdbc:sybase:Tds:db1:2638/iqdemo.
        return "jdbc:sybase:Tds:" + host + ":" + port + "/" + sid;
    }

    public ResultSet getTables(DatabaseMetaData metaData, String catalog, String schemaPattern, String tableNamePattern, String[] types)
            throws SQLException {
        //        获取用户下的 表和 挂载表
        String sql = "SELECT" +
                " trim(sc.creator) as TABLE_SCHEM, trim(sc.tname) as TABLE_NAME,trim(sc.tabletype) as TABLE_TYPE,trim(sta.remarks) as REMARKS " +
                "FROM SYSCATALOG sc LEFT JOIN SYSTABLE sta on sc.TNAME = sta.TABLE_NAME " +
                "WHERE sta.table_id in ( SELECT table_id FROM systable   WHERE CREATOR = ( SELECT SUID FROM SYSUSERS WHERE upper(name)=?)" +
                " union " +
                " select stable_id as table_id from SYSTABLEPERM where grantee = ( SELECT SUID FROM SYSUSERS WHERE upper(name)=?) )";
        Connection conn = metaData.getConnection();
        // The upper-cased login name fills both placeholders to match upper(name) in SYSUSERS, so
        // rows are the tables that user created plus those granted to it.
        String name = conn.getMetaData().getUserName().toUpperCase();
        PreparedStatement stmt = conn.prepareStatement(sql);
        try {
            stmt.setString(1, name);
            stmt.setString(2, name);
            ResultSet rs = stmt.executeQuery();
            return rs;
        } catch (SQLException e) {
            // The statement is closed only on failure, because the returned ResultSet still needs
            // it.
            stmt.close();
            throw e;
        }
    }

    public ResultSet getColumns(DatabaseMetaData metaData, String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)
            throws SQLException {
        // Takes the first catalog the driver reports and passes a null column pattern, so every
        // column of the matching tables comes back.
        ResultSet crs = metaData.getCatalogs();
        crs.next();
        String currCatalog = crs.getString(1);
        crs.close();
        ResultSet rs = metaData.getColumns(currCatalog, schemaPattern, tableNamePattern, null);
        return rs;
    }
}
