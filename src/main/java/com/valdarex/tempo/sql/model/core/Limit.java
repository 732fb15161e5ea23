package com.valdarex.tempo.sql.model.core;

/**
 * 分页. 第一列的表达式为 "limit(start,end)", start 与 end 是从 1 开始且包含两端的行号.
 * columnAlia 是按行号列分页的数据库所用的行号列名.
 */
public class Limit extends Clause {

    private String columnAlia;

    public String getColumnAlia() {
        return columnAlia;
    }

    public void setColumnAlia(String columnAlia) {
        this.columnAlia = columnAlia;
    }
}
