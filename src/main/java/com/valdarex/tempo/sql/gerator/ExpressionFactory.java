package com.valdarex.tempo.sql.gerator;

/**
 * 写出列表达式语言(见 StatementVisitorBase)中的常用表达式.
 */
public class ExpressionFactory {

    public static String getSum(String column) {
        return "sum(" + column + ")";
    }

    public static String getAvg(String column) {
        return "avg(" + column + ")";
    }

    public static String getCount(String column) {
        return "count(" + column + ")";
    }

    public static String getCountDistinct(String column) {
        return "count(distinct " + column + ")";
    }

    public static String getMax(String column) {
        return "max(" + column + ")";
    }

    public static String getMin(String column) {
        return "min(" + column + ")";
    }

    public static String getStdDevPop(String column) {
        return "stddev_pop(" + column + ")";
    }

    public static String getVarPop(String column) {
        return "var_pop(" + column + ")";
    }

    /**
     * 日期按格式转为字符串, 如 getToChar("d", "yyyy-MM-dd")
     */
    public static String getToChar(String column, String format) {
        return "to_char(" + column + ",'" + format.replace("'", "''") + "')";
    }
}
