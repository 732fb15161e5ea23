/*
 * Configures a Hive JDBC connection for the data-source layer. It names the HiveServer2 driver,
 * builds jdbc:hive2 URLs and gives a validation query. Type names are mapped to java.sql.Types
 * codes through one shared static table, and qualified column names are cut down before the base
 * class's special-name handling.
 */
package com.valdarex.tempo.datasource.type.inceptor.adapter;

import com.valdarex.tempo.datasource.adapter.DsBaseAdapter;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * Hive适配器
 *
 */
public class InceptorAdapter extends  DsBaseAdapter{

    /**
     * Public, static and mutable, so it is shared by every instance. Keys are upper-case, which is
     * why lookups upper-case the incoming name. All integer kinds map to INTEGER, FLOAT and
     * DECIMAL map to DOUBLE, and both DATE and TIMESTAMP map to DATE.
     */
    public static Map<String,Integer> types = new HashMap<String, Integer>();
    static{
        types.put("STRING", Types.VARCHAR);
        types.put("VARCHAR", Types.VARCHAR);
        types.put("CHAR", Types.CHAR);
        types.put("TINYINT", Types.INTEGER);
        types.put("SMALLINT", Types.INTEGER);
        types.put("INT", Types.INTEGER);
        types.put("BIGINT", Types.INTEGER);
        types.put("FLOAT", Types.DOUBLE);
        types.put("DOUBLE", Types.DOUBLE);
        types.put("DECIMAL", Types.DOUBLE);
        types.put("BOOLEAN", Types.BOOLEAN);
        types.put("BINARY", Types.BINARY);
        types.put("DATE", Types.DATE);
        types.put("TIMESTAMP", Types.DATE);
    }

    @Override
    public Integer getColumnJdbcType(String sqlTypeName, String className) {

        // A null type name returns null without a lookup. An unlisted name such as "array" also
        // returns null because it has no entry. className is never consulted.
        if(sqlTypeName != null){
            return types.get(sqlTypeName.toUpperCase());
        }

        return null;
    }

    @Override
    public String getDriver() {
        return "org.apache.hive.jdbc.HiveDriver";
    }

    @Override
    public String buildUrl(String ip,String port,String databaseName,String catalogName,String schema,String suffix) {
        if(suffix == null){suffix = "";}
        return "jdbc:hive2://"+ip+":"+ port +"/"+databaseName+suffix;
    }

    protected String addQuots(String input){
        // The input is placed between backticks as-is, e.g. order becomes `order`.
        return "`"+input+"`";
    }

    @Override
    public String getValidationQuery() {
        return "show databases";
    }

    @Override
    public String dealColumnName(String columnName){
        // split takes a regex, hence the escaped dot. Only the last segment is kept, so t.col
        // becomes col and a name without dots passes through unchanged.
        String[] split = columnName.split("\\.");
        columnName = split[split.length-1];
        return super.dealSpecialName(columnName);
    }

}
