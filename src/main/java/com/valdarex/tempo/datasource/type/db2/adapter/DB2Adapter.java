/*
 * Supplies the DB2 specifics that DsBaseAdapter asks for: the JCC driver class, a jdbc:db2 URL, a
 * one-row validation query and a map from DB2 type names to java.sql.Types codes. Column metadata
 * comes from a catalog query run on the connection behind the given DatabaseMetaData, and the
 * TYPE_NAME it returns is the kind of name getColumnJdbcType looks up.
 */
package com.valdarex.tempo.datasource.type.db2.adapter;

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

public class DB2Adapter  extends DsBaseAdapter {

    /**
     * java.sql.Types
     */
    public static Map<String, Integer> types     = new HashMap<String, Integer>();

    static {

        // NUMERIC, DECIMAL, REAL and DECFLOAT all map to DOUBLE, and CHAR and CHARACTER map to
        // VARCHAR, so this map does not carry precision or fixed length.
        types.put("SMALLINT", java.sql.Types.SMALLINT);
        types.put("INTEGER", java.sql.Types.INTEGER);
        types.put("INT", java.sql.Types.INTEGER);
        types.put("BIGINT", java.sql.Types.BIGINT);
        types.put("NUMERIC", java.sql.Types.DOUBLE);
        types.put("DECIMAL", java.sql.Types.DOUBLE);
        types.put("REAL", java.sql.Types.DOUBLE);
        types.put("DOUBLE", java.sql.Types.DOUBLE);
        types.put("DECFLOAT", java.sql.Types.DOUBLE);
        types.put("CHAR", java.sql.Types.VARCHAR);
        types.put("CHARACTER", java.sql.Types.VARCHAR);
        types.put("VARCHAR", java.sql.Types.VARCHAR);
        types.put("LONG VARCHAR", java.sql.Types.LONGVARCHAR);
        types.put("CLOB", java.sql.Types.CLOB);
        types.put("DATE", java.sql.Types.DATE);
        types.put("TIMESTAMP", java.sql.Types.TIMESTAMP);
    }

    /**
     * jdbcType is not consulted, and a null or unknown name gives null; for example "decimal" is
     * upper-cased to "DECIMAL" and gives Types.DOUBLE.
     */
    public Integer getColumnJdbcType(String dbSpecificType, String jdbcType) {
        if (dbSpecificType == null) {
            return null;
        }
        return types.get(dbSpecificType.toUpperCase());
    }

    @Override
    public String getDriver() {
        return "com.ibm.db2.jcc.DB2Driver";
    }

    @Override
    public String buildUrl(String host, String port, String sid, String offlineDir, String schema, String profile) {
        if (profile == null) {
            profile = "";
        }
        return "jdbc:db2://" + host + ":" + port + "/" + sid + profile;
    }

    @Override
    public String getValidationQuery() {
        return "select 1 from sysibm.sysdummy1";
    }

    private List<String> systemSchemas = Arrays.asList(new String[]{"syscat", "sysfun", "sysibm", "sysibmadm",
                                                       "sysibminternal", "sysibmts", "sysproc", "syspublic", "sysstat", "systools"});

    public boolean isSystemTable(String tableSchema, String tableName) {
        if (tableSchema == null) {
            return false;
        }
        // Only the schema decides the result, and it is lower-cased to match the list.
        return systemSchemas.contains(tableSchema.toLowerCase());
    }

    @Override
    public ResultSet getColumns(DatabaseMetaData meta, String catalog, String schemaPattern, String tableNamePattern,
                                String columnNamePattern) throws SQLException {

        Connection conn = meta.getConnection();
        // DATA_TYPE is always 0 and NULLABLE is the raw NULLS value; where the type matches a
        // SYSIBM.UDT_S row, nvl prefers its ORDERING_ROUT_NAME, CHAR_MAX_LENGTH and NUMERIC_SCALE.
        // Schema and table are bound by equality, so wildcards in the patterns are not expanded.
        String sql = "select nvl(us.ORDERING_ROUT_NAME, sc.TYPENAME) as TYPE_NAME, sc.TABSCHEMA as TABLE_SCHEM,sc.TABNAME as TABLE_NAME,sc.COLNAME as COLUMN_NAME,0 as DATA_TYPE,nvl(us.CHAR_MAX_LENGTH, sc.LENGTH) as COLUMN_SIZE,nvl(us.NUMERIC_SCALE, sc.SCALE) as DECIMAL_DIGITS,sc.NULLS as NULLABLE,sc.REMARKS as REMARKS,sc.COLNO as ORDINAL_POSITION "
                     + "from (select * from SYSCAT.COLUMNS where TABSCHEMA = ? and TABNAME = ?) sc "
                     + "left join SYSIBM.UDT_S us on us.UDT_NAME = sc.TYPENAME and us.UDT_SCHEMA = sc.TABSCHEMA";

        System.out.println("DB2 Columns SQL：" + sql);

        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setString(1, schemaPattern);
        ps.setString(2, tableNamePattern);
        // The statement is left open because closing it would close the returned ResultSet.
        ResultSet result = ps.executeQuery();

        return result;
    }
}
