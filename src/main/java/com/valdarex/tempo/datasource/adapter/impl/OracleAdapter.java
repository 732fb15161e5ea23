/*
 * Adapts the base data-source adapter to Oracle. getTables merges the user's own tables and views,
 * tables granted to the user, and synonyms owned by the user or PUBLIC into one result shaped like
 * a JDBC table listing. getColumns first checks whether the requested name is such a synonym. If
 * it is, getColumns prepares a query against it and builds an in-memory OracleSqlResultSet from
 * that statement's result metadata. Otherwise it queries the dictionary views for column names,
 * comments, sizes and scales. A static map, shared by both paths and by getColumnJdbcType, turns
 * type names into integer codes.
 */
package com.valdarex.tempo.datasource.adapter.impl;

import com.valdarex.tempo.datasource.adapter.DsBaseAdapter;
import com.valdarex.tempo.datasource.model.DataSourceModel;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 完成对于 oracle 数据源的适配
 */
public class OracleAdapter extends DsBaseAdapter {
    /**
     * Column labels of the in-memory result built for synonyms. Their order in COLUMN_META_NAMES
     * matches the array positions that getColumns fills for each row.
     */
    private static final String COLUMN_NAME = "COLUMN_NAME";
    private static final String TYPE_NAME = "TYPE_NAME";
    private static final String DATA_TYPE = "DATA_TYPE";
    private static final String COLUMN_LABEL = "REMARKS";
    private static final String COLUMN_SIZE = "COLUMN_SIZE";
    private static final String DECIMAL_DIGITS = "DECIMAL_DIGITS";

    private static final String[] COLUMN_META_NAMES = new String[]{COLUMN_NAME, TYPE_NAME, DATA_TYPE, COLUMN_LABEL, COLUMN_SIZE, DECIMAL_DIGITS};

    /**
     * Splits a type text into name, size and scale. NUMBER(10,2) gives NUMBER, 10 and 2, and a
     * bare name such as NUMBER gives null size and scale. Text that does not match leaves the
     * column without a type.
     */
    private static Pattern columnTypePattern = Pattern.compile("(\\w+)(?:\\(\\s*(\\d+)\\s*(?:,\\s*(\\d+)\\s*)\\))?");
    /**
     * Maps upper-case Oracle type names to integer codes. The static block fills it, and both
     * getColumnJdbcType and the synonym path of getColumns read it.
     */
    public static Map<String, Integer>  types = new HashMap<>();

    static {
        types.put("INTEGER", 4);
        types.put("FLOAT", 8);
        types.put("CHAR", 12);
        types.put("VARCHAR", 12);
        types.put("DATE", 91);
        types.put("YEAR", 91);
        types.put("DATETIME", 91);
        types.put("TIMESTAMP", 91);
        types.put("VARCHAR2", 12);
        types.put("NVARCHAR2", 12);
        types.put("NUMBER", 8);
        types.put("DATE", 91);
        types.put("CLOB", 2005);
    }

    @Override
    public Integer getColumnJdbcType(String typeName, String dataType) {
        if (typeName == null){
            return null;
        }
        // Variants such as TIMESTAMP(6) are reduced to TIMESTAMP so they find the single map
        // entry. The prefix test is case-sensitive.
        if (typeName.startsWith("TIMESTAMP")) {
            typeName = "TIMESTAMP";
        }
        return types.get(typeName.toUpperCase());
    }

    @Override
    public String getValidationQuery() {
        // Oracle requires a FROM clause, so the validation probe selects from the one-row DUAL
        // table.
        return "select 1 from dual";
    }

    @Override
    public String getDriver() {
        return "oracle.jdbc.OracleDriver";
    }

    @Override
    public ResultSet getTables(DatabaseMetaData metaData, String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        // Every placeholder receives the connecting user's name. It fills TABLE_SCHEM for the
        // user's own tables and views, filters grants to that grantee, and selects synonyms the
        // user owns. The first branch takes REMARKS, TABLE_TYPE and the owner from
        // ALL_TAB_COMMENTS through an inner join, so a name with no comment row there is dropped.
        // Synonyms get an empty remark and type TABLE, and those pointing at the listed system
        // owners are excluded.
        String sql = "select tv.*, ac.COMMENTS as REMARKS, ac.TABLE_TYPE, ac.OWNER AS TABLE_CAT from (" +
                "  select ut.TABLE_NAME, ? as TABLE_SCHEM from USER_TABLES ut" +
                " union all " +
                "SELECT uv.VIEW_NAME as TABLE_NAME, ? as TABLE_SCHEM from USER_VIEWS uv" +
                " union all " +
                //获取授权给当前用户的表
                "SELECT up.TABLE_NAME, up.OWNER as TABLE_SCHEM from " +
                "USER_TAB_PRIVS up where up.GRANTEE = ? and up.PRIVILEGE = 'SELECT'" +
                ") tv, ALL_TAB_COMMENTS ac" +
                " where ac.TABLE_NAME = tv.TABLE_NAME" +
                " and ac.OWNER = tv.TABLE_SCHEM union all" +
                " SELECT asy.SYNONYM_NAME as TABLE_NAME, asy.OWNER as TABLE_SCHEM,'' AS REMARKS,'TABLE' AS TABLE_TYPE ,asy.OWNER AS TABLE_CAT" +
                " FROM ALL_SYNONYMS asy" +
                " WHERE (asy.OWNER = ? OR asy.owner = 'PUBLIC')" +
                " AND TABLE_OWNER NOT IN('SYS','ORDSYS','MDSYS','OLAPSYS','EXFSYS','APEX_030200','WMSYS','CTXSYS' ,'XDB','SYSMAN','SYSTEM','APPQOSSYS','ORDDATA','FLOWS_FILES') ";

        Connection conn = metaData.getConnection();
        PreparedStatement stmt = conn.prepareStatement(sql);
        String userName = metaData.getUserName();
        stmt.setString(1, userName);
        stmt.setString(2,userName);
        stmt.setString(3,userName);
        stmt.setString(4, userName);
        ResultSet rs = stmt.executeQuery();
        return rs;
    }

    @Override
    public String buildUrl(String host, String port, String sid, String catalog, String schema, String params) {
        if (params == null){
            params = "";
        }
        // The sid is used as the service name after a slash, and params is appended as given.
        // Example: host h, port 1521 and sid svc give jdbc:oracle:thin:@h:1521/svc.
        return "jdbc:oracle:thin:@"+ host + ":" + port + "/" + sid+(params);
    }

    /**
     * 同义词通过查询结果的元数据获取列信息，其余表从 all_col_comments、all_tab_columns 获取<br/>
     * 返回的类只需要XXX_NAME 、TYPE_NAME、DATA_TYPE、REMARKS、COLUMN_SIZE、DECIMAL_DIGITS 这些字段就可以了 <br/>
     * @param metaData 元数据
     * @param catalog 表目录
     * @param schemaPattern 模式
     * @param tableNamePattern 表名
     * @param columnNamePattern 列名
     */
    @Override
    public ResultSet getColumns(DatabaseMetaData metaData, String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        // 判断该表是否为当前模式下的同义词
        String synonymSql = "SELECT asy.SYNONYM_NAME as TABLE_NAME, asy.OWNER as TABLE_SCHEM,'' AS REMARKS,'TABLE' AS TABLE_TYPE ,asy.OWNER AS TABLE_CAT" +
                " FROM ALL_SYNONYMS asy" +
                " WHERE (asy.OWNER = ? OR asy.owner = 'PUBLIC')" +
                " AND TABLE_OWNER NOT IN('SYS','ORDSYS','MDSYS','OLAPSYS','EXFSYS','APEX_030200','WMSYS','CTXSYS' ,'XDB','SYSMAN','SYSTEM','APPQOSSYS','ORDDATA','FLOWS_FILES')";
        Connection conn1 = metaData.getConnection();
        PreparedStatement stmt1 = conn1.prepareStatement(synonymSql);
        // Binds the schema as the synonym owner, so the scan covers synonyms of that schema plus
        // all PUBLIC ones.
        stmt1.setString(1, schemaPattern);

        ResultSet rs1 = stmt1.executeQuery();
        boolean isSynonym = false;
        while (rs1.next()){
            String name = rs1.getString("TABLE_NAME");
            String owner = rs1.getString("TABLE_SCHEM");
            // Name and owner must both equal the requested ones, ignoring case. A PUBLIC synonym
            // therefore counts only when the schema argument itself is PUBLIC.
            if (name.equalsIgnoreCase(tableNamePattern) && owner.equalsIgnoreCase(schemaPattern)) {
                isSynonym = true;
            }
        }
        // Releases the probe statement and its rows before the second statement is prepared.
        stmt1.close();
        rs1.close();
        if (isSynonym){
            // WHERE 1 != 1 matches no rows. The statement is only prepared and never executed, and
            // its result metadata supplies the column list. The schema is double-quoted, so it
            // must match the owner's stored case.
            String sql = "SELECT * FROM \""+schemaPattern+"\"." + tableNamePattern +" WHERE 1 != 1";
            Connection conn = metaData.getConnection();
            PreparedStatement stmt =  conn.prepareStatement(sql);
            ResultSetMetaData rsMetaData = stmt.getMetaData();
            List<Object[]> data = new ArrayList<>();
            int counts = rsMetaData.getColumnCount();
            for(int i = 0 ; i < counts ; i ++){
                // JDBC result metadata columns are numbered from 1.
                int index = i + 1;
                Object[] obj = new Object[6];
                String columnName = rsMetaData.getColumnName(index);
                String columnLabel = rsMetaData.getColumnLabel(index);
                String columnTypeText = rsMetaData.getColumnTypeName(index);
                String columnType = null;
                String columnSize = null;
                String columnDigits = null;
                Integer localType = null;

                Matcher matcher = columnTypePattern.matcher(columnTypeText);

                if(matcher.matches()) {

                    columnType = matcher.group(1);
                    columnSize = matcher.group(2);
                    columnDigits = matcher.group(3);
                    localType = types.get(columnType.toUpperCase());

                }
                // A column whose type text fails the pattern, or whose type is missing from types,
                // is skipped. The result can therefore hold fewer columns than the synonym
                // exposes.
                if (localType != null){
                    obj[0] = columnName;
                    obj[1] = columnType.toUpperCase();
                    obj[2] = localType;
                    obj[3] = columnLabel;
                    // Size and scale stay null in the row when the type text carried none.
                    if (columnSize != null){
                        obj[4] = Integer.parseInt(columnSize);
                    }
                    if (columnDigits != null){
                        obj[5] = Integer.parseInt(columnDigits);
                    }
                    data.add(obj);
                }
            }
            stmt.close();
            // Each row follows COLUMN_META_NAMES: name, upper-case type name, type code, label,
            // size, scale.
            ResultSet rs = new OracleSqlResultSet(data, COLUMN_META_NAMES);
            return rs;
        }else {
            // Joins column comments with column definitions on owner, table and column name, and
            // orders rows by column position. DATA_TYPE is an empty literal, and ORDINAL_POSITION
            // is included as well.
            String sql = new StringBuilder()
                    .append("SELECT * FROM (")
                    .append("select a.column_name as COLUMN_NAME,a.comments as REMARKS,b.column_id as ORDINAL_POSITION, b.data_type as TYPE_NAME, '' AS DATA_TYPE,b.data_length as COLUMN_SIZE,b.DATA_SCALE as DECIMAL_DIGITS from sys.all_col_comments a, sys.all_tab_columns b  where a.TABLE_NAME = b.TABLE_NAME AND a.OWNER = b.OWNER AND A.column_name = B.COLUMN_NAME and a.table_name = ?")
                     .append(" and a.owner = ?")
                     .append(" ORDER BY b.COLUMN_ID")
                     .append(") ").toString();
            Connection conn = metaData.getConnection();
            PreparedStatement stmt =  conn.prepareStatement(sql);
            stmt.setString(1, tableNamePattern);
            stmt.setString(2, schemaPattern);
            ResultSet rs = stmt.executeQuery();
            return rs;
        }
    }

    @Override
	public Map<String, String> resolveDatasourceConfigMap(DataSourceModel dataSource) {
    	Map<String, String> result = new HashMap<>();
    	// The login user's name stands as the schema, matching how getTables treats the user as
    	// owner.
    	result.put("schema",dataSource.getUserName());
    	return result;
	}
}
