/*
 * Holds, beside what PreprocessInsightData carries, two tables of string rows: the data before and
 * after an attribute filter. Each row is an ArrayList of cell strings, and both tables stay null
 * until set.
 */
package com.valdarex.tempo.mine.cloud.dp.attributefilter;

import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData;

import java.util.ArrayList;
import java.util.List;

public class AttributefilterInsightData extends PreprocessInsightData {
    //过滤前数据
    public List<ArrayList<String>> filterPreDataSet;
    //过滤后数据
    public List<ArrayList<String>> filterAfterDataSet;

    public AttributefilterInsightData() {
    }

    /**
     * Passes the port straight to the superclass constructor and leaves both tables null.
     */
    public AttributefilterInsightData(String port) {
        super(port);
    }

    public List<ArrayList<String>> getFilterPreDataSet() {
        return filterPreDataSet;
    }

    public void setFilterPreDataSet(List<ArrayList<String>> filterPreDataSet) {
        this.filterPreDataSet = filterPreDataSet;
    }

    public List<ArrayList<String>> getFilterAfterDataSet() {
        return filterAfterDataSet;
    }

    public void setFilterAfterDataSet(List<ArrayList<String>> filterAfterDataSet) {
        this.filterAfterDataSet = filterAfterDataSet;
    }
}
