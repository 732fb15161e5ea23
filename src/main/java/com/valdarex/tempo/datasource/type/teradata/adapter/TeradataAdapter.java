/*
 * Teradata support for DsBaseAdapter: the driver name, connection URLs, a map from Teradata type
 * names and short codes to java.sql.Types, and which schemas count as system ones. Table and
 * column listing query the server directly instead of using the driver's metadata. getTables reads
 * the dbc views filtered by the user's read rights, and getColumns turns the result metadata of a
 * one-row probe into a TeradataResultSet. Both use the connection of the supplied DatabaseMetaData
 * and leave it open.
 */
package com.valdarex.tempo.datasource.type.teradata.adapter;

import com.valdarex.tempo.datasource.adapter.DsBaseAdapter;
import com.valdarex.tempo.sql.gerator.factory.TableNameDealer;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TeradataAdapter extends DsBaseAdapter {

    /**
     * Upper-cases the name before the map lookup, so "varchar" gives Types.VARCHAR. dataType is
     * ignored, and a null or unmapped name returns null.
     */
    @Override
    public Integer getColumnJdbcType(String typeName,String dataType) {
        if(typeName==null){
            return null;
        }
        return types.get(typeName.toUpperCase());
    }

    public String getDriver(){
        return "com.teradata.jdbc.TeraDriver";
    }

public String buildUrl(String host, String port, String sid, String catalog, String schema, String params) {
    if(params==null){
        params="";
    }
    String url="";
        if(null != port && !"".equals(port)){
            url = "jdbc:teradata://" +  host +  ":" + port + "/" + sid+"/"+params;
        }else{
            url = "jdbc:teradata://" +  host  + "/" + sid+"/"+params;
        }
    return url;
}



/**
 * Keys are upper-case to match getColumnJdbcType. Each short code maps like its full name: integer
 * widths fold to INTEGER, decimal and float kinds to DOUBLE, and both TIMESTAMP and TS to DATE.
 */
public static Map<String,Integer> types=new HashMap<>();
    static {
        types.put("I"  ,Types.INTEGER);
        types.put("I2" ,Types.INTEGER);
        types.put("I8" ,Types.INTEGER);
        types.put("D"  ,Types.DOUBLE);
        types.put("N"  ,Types.DOUBLE);
        types.put("F"  ,Types.DOUBLE);
        types.put("CF" ,Types.CHAR);
        types.put("CV" ,Types.VARCHAR);
        types.put("LCV",Types.VARCHAR);
        types.put("DA" ,Types.DATE);
        types.put("AT" ,Types.TIME);
        types.put("TS" ,Types.DATE);
        types.put("BO" ,Types.BLOB);
        types.put("CO" ,Types.CLOB);
        types.put("INTEGER"    ,Types.INTEGER);
        types.put("SMALLINT"   ,Types.INTEGER);
        types.put("BIGINT"     ,Types.INTEGER);
        types.put("DECIMAL"    ,Types.DOUBLE);
        types.put("NUMERIC"    ,Types.DOUBLE);
        types.put("NUMBER"     , Types.DOUBLE);
        types.put("FLOAT"      ,Types.DOUBLE);
        types.put("REAL"       ,Types.DOUBLE);
        types.put("CHAR"       ,Types.CHAR);
        types.put("VARCHAR"    ,Types.VARCHAR);
        types.put("LONGVARCHAR",Types.VARCHAR);
        types.put("DATE"       ,Types.DATE);
        types.put("TIME"       ,Types.TIME);
        types.put("TIMESTAMP"  ,Types.DATE);
        types.put("BLOB"       ,Types.BLOB);
        types.put("CLOB"       ,Types.CLOB);

    }

    private List<String> systemSchemas = Arrays.asList(
            "DBC",
            "SYSBAR",
            "SYSLIB",
            "SYSTEMFE",
            "TDSTATS",
            "TD_SYSXML",
            "SYSJDBC",
            "LOCKLOGSHREDDER",
            "SYSADMIN",
            "SYSUDTLIB",
            "DBCMNGR",
            "SYS_CALENDAR",
            "TDQCD",
            "TD_SYSGPL",
            "SYSSPATIAL",
            "TD_SYSFNLIB",
            "SQLJ",
            "SYSUIF",
            "TDWM",
            "TD_SERVER_DB");

    /**
     * Returns the tables and views the connected user can read. A dbc.Tables row of kind T, O, Q
     * or V qualifies when a column-wide R right covers that table, or all tables of its database.
     * The right may be granted to the user directly, to one of the user's roles, or to a role
     * granted to one of those roles. V is reported as VIEW and the rest as TABLE; the catalog,
     * pattern and types arguments are not used.
     */
    @Override
    public ResultSet getTables(DatabaseMetaData meta, String  catalog,  String  schemaPattern,  String  tableNamePattern,  String[]  types) throws  SQLException{
        String sql = "select TRIM(TRAILING FROM t.tablename)  as TABLE_NAME, "+
                " TRIM(TRAILING FROM t.databasename) as TABLE_SCHEM, "+
                " TRIM(TRAILING FROM t.commentString) as REMARKS, "+
                " case t.tablekind when 'V' then 'VIEW' else 'TABLE' end  as TABLE_TYPE "+
                " from\tdbc.Tables t "+
                " where\texists ( "+
                " select 1 "+
                " from\tdbc.AllRights r "+
                " where r.username = ?  "+
                " and r.accessright = 'R'  "+
                " and t.tablekind in  "+
                " ('T','O','Q','V') "+
                " and t.databasename = r.databasename "+
                " and  (t.tablename=r.tablename or r.tablename = 'ALL') and r.columnname = 'ALL') "+
                " or exists (select 1 "+
                " from (select t.databaseName, t.tableName, "+
                " t.accessright, t.columnname from dbc.allrolerights t "+
                " where t.rolename in "+
                " (select rm.rolename from dbc.rolemembers rm "+
                " where rm.grantee = ? and rm.granteekind = 'User') "+
                " or t.rolename in "+
                " (select rb.grantee from dbc.rolemembers rb "+
                " where rb.rolename in "+
                " (select rm.rolename from dbc.rolemembers rm "+
                " where rm.grantee = ? and rm.granteekind = 'User') "+
                " and rb.granteekind = 'Role') ) rr "+
                " where t.databasename = rr.databaseName "+
                " and (t.tablename = rr.tablename or rr.tablename = 'All') and rr.accessright = 'R' and rr.columnname = 'ALL' "+
                " and t.tablekind in ('T','O','Q','V')) ";
        Connection conn = meta.getConnection();
        PreparedStatement stmt = conn.prepareStatement(sql);
        String  userName = meta.getUserName();
        // All three placeholders take the same user name: one for the direct grant check and one
        // for each role lookup.
        stmt.setString(1,userName);
        stmt.setString(2,userName);
        stmt.setString(3,userName);
        // The statement is not closed here, since under JDBC closing it would also close the
        // ResultSet handed back to the caller.
        ResultSet rs = stmt.executeQuery();
        return rs;
    }

    /**
     * Matches on the schema alone, ignoring case; the table name is not used, and a null schema is
     * never a system one.
     */
    @Override
    public boolean isSystemTable(String schema, String table) {
        if (schema == null) {
            return  false;
        }

        return systemSchemas.contains(schema.toUpperCase());
    }

    /**
     * Column descriptions come from the metadata of a live query, so the user must be able to
     * select from the table. Each column becomes a seven-slot row: catalog, schema pattern, table
     * pattern, label, name, JDBC type code and type name.
     */
    public ResultSet getColumns(DatabaseMetaData metaData, String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        String tableName = TableNameDealer.dealTeradataName(tableNamePattern, schemaPattern, null);
        // The running SUM(1) numbers the rows 1, 2, 3 and so on, so BETWEEN 1 AND 1 keeps at most
        // the first row; only the metadata is read.
        String query="SELECT * FROM "+tableName+" QUALIFY SUM(1) OVER(rows unbounded preceding)  BETWEEN  (1)  AND  (1)";
        Connection conn = metaData.getConnection();
        Statement stmt = conn.createStatement();
        try {
        ResultSet rs = stmt.executeQuery(query);
        ResultSetMetaData resultMetaData = rs.getMetaData();
        int count = resultMetaData.getColumnCount();

        List<Object[]> data = new ArrayList<>();
        Object[] obj = null;
        for(int i = 0;i<count;i++){
            int index = i+1;
            obj = new Object[7];
            String label = resultMetaData.getColumnLabel(index);
            int dataType = resultMetaData.getColumnType(index);
            String typeName = resultMetaData.getColumnTypeName(index);
            String columnName = resultMetaData.getColumnName(index);
            obj[0] = catalog;
            obj[1] = schemaPattern;
            obj[2] = tableNamePattern;
            obj[3] = label;
            obj[4] = columnName;
            obj[5] = dataType;
            obj[6] = typeName;
            data.add(obj);
        }

        return new TeradataResultSet(data);
        } finally {
            stmt.close();
        }
    }




}
