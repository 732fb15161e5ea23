/*
 * Holds the configuration and values for a grouped line chart, adding to the state inherited from
 * PreprocessInsightData. Every field is a plain value set and read through a matching getter and
 * setter, with no checks, defaults or derived values. Callers fill it in any order, and unset
 * fields stay null.
 */
package com.valdarex.tempo.mine.cloud.graph.group.groupline;

import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 分组折线图洞察数据
 */
public class GroupLineInsightData extends PreprocessInsightData{

    /**
     * Under Java serialization, changing this value makes earlier serialized instances fail to
     * load.
     */
    private static final long serialVersionUID = 1618530474529844444L;

    /**
     * Two-level map from an outer string key to an inner map of string keys to numeric values.
     */
    private HashMap<String, HashMap<String, Double>> dataset;
    /**
     * x轴字段排序方式
     */
    private String xAxisSortType;
    private String timeFormat;
    private String timeStep;
    private String colorGroupIndex;
    private String xColumnName;
    private String yColumnName;
    private String seriesColumnName;

    /**
     * Leaves every field declared here null.
     */
    public GroupLineInsightData() {
    }

    /**
     * Hands the port to the superclass, while the fields declared here stay null.
     */
    public GroupLineInsightData(String port){
        super(port);
    }

    public String getColorGroupIndex() {
        return colorGroupIndex;
    }

    public void setColorGroupIndex(String colorGroupIndex) {
        this.colorGroupIndex = colorGroupIndex;
    }

    /**
     * The setter keeps the caller's list itself rather than a copy, so later changes to that list
     * show through the getter.
     */
    private ArrayList<String> seriesNames;

    public String getxColumnName() {
        return xColumnName;
    }

    public void setxColumnName(String xColumnName) {
        this.xColumnName = xColumnName;
    }

    public String getyColumnName() {
        return yColumnName;
    }

    public void setyColumnName(String yColumnName) {
        this.yColumnName = yColumnName;
    }

    public String getSeriesColumnName() {
        return seriesColumnName;
    }

    public void setSeriesColumnName(String seriesColumnName) {
        this.seriesColumnName = seriesColumnName;
    }

    public ArrayList<String> getSeriesNames() {
        return seriesNames;
    }

    public void setSeriesNames(ArrayList<String> seriesNames) {
        this.seriesNames = seriesNames;
    }

    public HashMap<String, HashMap<String, Double>> getDataset() {
        return dataset;
    }

    /**
     * Stores the given map by reference, so edits made by the caller after this call are seen
     * here.
     */
    public void setDataset(HashMap<String, HashMap<String, Double>> dataset) {
        this.dataset = dataset;
    }

    public String getxAxisSortType() {
        return xAxisSortType;
    }

    public void setxAxisSortType(String xAxisSortType) {
        this.xAxisSortType = xAxisSortType;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }

    public String getTimeStep() {
        return timeStep;
    }

    /**
     * Kept as raw text, with no parsing or validation at this point.
     */
    public void setTimeStep(String timeStep) {
        this.timeStep = timeStep;
    }
}
