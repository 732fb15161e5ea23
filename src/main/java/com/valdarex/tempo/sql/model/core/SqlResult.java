package com.valdarex.tempo.sql.model.core;

/**
 * 模型生成的 SQL.
 */
public class SqlResult {

    private String sql;

    public SqlResult() {
    }

    public SqlResult(String sql) {
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }
}
