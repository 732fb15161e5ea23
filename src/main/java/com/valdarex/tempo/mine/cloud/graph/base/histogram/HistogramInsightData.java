/*
 * Holds the results of a histogram insight as a mutable bean on top of PreprocessInsightData: a
 * flat and a nested string result array, a total, a column name, a position and a color, with only
 * field access and no logic.
 */
package com.valdarex.tempo.mine.cloud.graph.base.histogram;

import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData;

public class HistogramInsightData extends PreprocessInsightData {

    /**
     * Leaves every field of this class null, including both Boolean flags.
     */
    public HistogramInsightData() {
    }
    /**
     * Hands the port to the superclass constructor; this class's fields still start null.
     */
    public HistogramInsightData(String port) {
        super(port);
    }

    /**
     * Returns a boxed Boolean that stays null until set, so unboxing it in a condition would throw
     * NullPointerException.
     */
    public Boolean getIsNumeric() {
        return isNumeric;
    }

    public void setIsNumeric(Boolean isNumeric) {
        this.isNumeric = isNumeric;
    }

    public String[] getNumResultData() {
        return numResultData;
    }

    /**
     * Keeps the caller's array itself, so later edits to it show through the getter;
     * setCharResultData behaves the same.
     */
    public void setNumResultData(String[] numResultData) {
        this.numResultData = numResultData;
    }

    public String[][] getCharResultData() {
        return charResultData;
    }

    public void setCharResultData(String[][] charResultData) {
        this.charResultData = charResultData;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getUdfColor() {
        return udfColor;
    }

    public void setUdfColor(String udfColor) {
        this.udfColor = udfColor;
    }

    public String getTotalValue() {
        return totalValue;
    }

    /**
     * The total stays a String; nothing here parses or checks it.
     */
    public void setTotalValue(String totalValue) {
        this.totalValue = totalValue;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public Boolean getIsDate() {
        return isDate;
    }

    public void setIsDate(Boolean date) {
        isDate = date;
    }

    private Boolean isNumeric;
    private String[] numResultData;

    private String[][] charResultData;

    private String position;

    private String udfColor;

    private String totalValue;

    private String columnName;

    private Boolean isDate;
}
