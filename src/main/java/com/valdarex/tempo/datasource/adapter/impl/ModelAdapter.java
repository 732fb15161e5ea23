/*
 * Adapts the base data-source adapter to a model-center JDBC source. It supplies the driver class,
 * builds a jdbc:model URL from host, port, catalog and sid, and lists tables of three fixed types.
 */
package com.valdarex.tempo.datasource.adapter.impl;

import com.valdarex.tempo.datasource.adapter.DsBaseAdapter;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * 完成对于模型中心数据源的适配
 */
public class ModelAdapter extends DsBaseAdapter {
    public static Map<String, Integer> types = null;

    @Override
    public Integer getColumnJdbcType(String typeName, String dataType) {
        // Returns null for every type name, so this adapter resolves no column type.
        return null;
    }

    @Override
    public String getDriver() {
        return "merit.model.jdbc.ModelJdbcDriver";
    }

    @Override
    public String buildUrl(String host, String port, String sid, String catalog, String schema, String params) {
        if (params == null){
            params = "";
        }
        return "jdbc:model://" + host + ":" + port + "/" + catalog+"/"+sid;
    }

    @Override
    public ResultSet getTables(DatabaseMetaData metaData, String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        // The types argument is replaced by a fixed array, so every call asks for TABLE, VIEW and
        // MSQL entries.
        return metaData.getTables(catalog,schemaPattern,tableNamePattern,new String[]{"TABLE","VIEW","MSQL"});
    }
}
