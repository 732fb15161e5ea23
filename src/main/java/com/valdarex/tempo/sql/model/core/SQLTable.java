package com.valdarex.tempo.sql.model.core;

/**
 * 数据库中的表: 一张表或视图(以 catalog/schema/name 定位), 或一条 SQL 语句(type 为 SQL).
 */
public abstract class SQLTable extends Table {

    public enum EPTableType {
        TABLE, VIEW, SQL
    }

    private EPTableType type = EPTableType.TABLE;
    private String sql;
    private String schema;
    private String catalog;

    public EPTableType getType() {
        return type;
    }

    public void setType(EPTableType type) {
        this.type = type;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }
}
