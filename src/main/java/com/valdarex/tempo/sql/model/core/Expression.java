package com.valdarex.tempo.sql.model.core;

/**
 * 列的表达式: 一条列表达式语句(见 StatementVisitorBase), 由各数据库的 Factory 翻译为 SQL.
 */
public class Expression {

    private String statment;

    /** 表达式所属的列, 由 Column.setExpression 设置 */
    private Column parent;

    public Expression() {
    }

    public Expression(String statment) {
        this.statment = statment;
    }

    public String getStatment() {
        return statment;
    }

    public void setStatment(String statment) {
        this.statment = statment;
    }

    public Column getParent() {
        return parent;
    }

    public void setParent(Column parent) {
        this.parent = parent;
    }
}
