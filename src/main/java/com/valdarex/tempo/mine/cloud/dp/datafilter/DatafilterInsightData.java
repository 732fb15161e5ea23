/*
 * Holds what one data-filter step reports as insight data: row counts in, filtered and out, the
 * filter condition with its field, operator and value lists, and row sets from before and after
 * filtering. It only adds plain fields with getters and setters to PreprocessInsightData, and
 * nothing here computes or checks them, so every value is whatever callers last set.
 */
package com.valdarex.tempo.mine.cloud.dp.datafilter;

import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData;

import java.util.ArrayList;
import java.util.List;

public class DatafilterInsightData extends PreprocessInsightData {

    /**
     * 输入数据个数
     */
    private long inDataNum;
    /**
     * 过滤出的数据个数
     */
    private long filterNum;
    /**
     * 输出数据数量
     */
    private long outDataNum;

    /**
     * 过滤条件
     */
    private String condition;

    /**
     * 过滤的字段名
     */
    private List<String> filterFields;

    /**
     * 每个字段对应的操作关系
     */
    private List<String> processMethods;

    /**
     * 过滤设置的值
     */
    private List<String> filterValues;

    /**
     * 过滤前的数据
     */
    private List<ArrayList<String>> filterPreDataSet;

    /**
     * 过滤后的数据
     */
    private List<ArrayList<String>> filterAfterDataSet;

    /**
     * All fields keep Java defaults: the three counts are zero, and the condition and every list
     * are null until set.
     */
    public DatafilterInsightData() {
        super();
    }

    /**
     * The port goes only to the superclass; this class's own fields start at the same defaults.
     */
    public DatafilterInsightData(String port) {
        super(port);
    }

    public long getInDataNum() {
        return inDataNum;
    }

    /**
     * Nothing here ties the three counts together, so any relation between them must be kept by
     * callers.
     */
    public void setInDataNum(long inDataNum) {
        this.inDataNum = inDataNum;
    }

    public long getFilterNum() {
        return filterNum;
    }

    public void setFilterNum(long filterNum) {
        this.filterNum = filterNum;
    }

    public long getOutDataNum() {
        return outDataNum;
    }

    public void setOutDataNum(long outDataNum) {
        this.outDataNum = outDataNum;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public List<String> getFilterFields() {
        return filterFields;
    }

    /**
     * The list is stored as given, not copied, so later changes to it show through the getter.
     */
    public void setFilterFields(List<String> filterFields) {
        this.filterFields = filterFields;
    }

    public List<ArrayList<String>> getFilterPreDataSet() {
        return filterPreDataSet;
    }

    public List<String> getProcessMethods() {
        return processMethods;
    }

    /**
     * No check keeps this list the same length as the field or value lists.
     */
    public void setProcessMethods(List<String> processMethods) {
        this.processMethods = processMethods;
    }

    public List<String> getFilterValues() {
        return filterValues;
    }

    public void setFilterValues(List<String> filterValues) {
        this.filterValues = filterValues;
    }

    /**
     * Both row sets are held by reference, like the other lists.
     */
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
