package com.valdarex.tempo.sql.model.core;

/**
 * 模型中的列. name 是列在生成的 SQL 中的名称(别名), originName 是表中的原始列名,
 * expression 是取值的表达式.
 */
public class Column {

    /**
     * 列所处的位置, 决定 columnToSQL 如何输出该列.
     */
    public enum EUNDER_TYPE {
        /** 查询列: 输出 "表达式 AS 别名" */
        TABLE,
        /** 表间关联的连接列 */
        RELATION,
        /** 度量(聚合)列: 输出 "表达式 AS 别名" */
        MEASURE,
        /** 维度列(分组) */
        DIMEMSION,
        /** 表的分组列 */
        GROUPCOLUMNS,
        /** 过滤条件 */
        FILTER,
        /** 分组后过滤条件 */
        HAVING,
        /** 排序 */
        ORDER
    }

    /**
     * 列的种类.
     */
    public enum ECOLUMN_TYPE {
        /** 由数据库计算的 SQL 表达式, 查询时以列名为别名输出 */
        DBSQL,
        /** 原样输出表达式, 不加别名 */
        ORIGIN
    }

    private String name;
    private String originName;
    private String title;
    private Expression expression;
    private ECOLUMN_TYPE cType = ECOLUMN_TYPE.DBSQL;
    /** java.sql.Types 中的类型 */
    private int dataType;

    public Column() {
    }

    public Column(String name, String title, Expression expression, int dataType) {
        this.name = name;
        this.title = title;
        this.dataType = dataType;
        setExpression(expression);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOriginName() {
        return originName;
    }

    public void setOriginName(String originName) {
        this.originName = originName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Expression getExpression() {
        return expression;
    }

    public void setExpression(Expression expression) {
        this.expression = expression;
        if (expression != null) {
            expression.setParent(this);
        }
    }

    public ECOLUMN_TYPE getcType() {
        return cType;
    }

    public void setcType(ECOLUMN_TYPE cType) {
        this.cType = cType;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }
}
