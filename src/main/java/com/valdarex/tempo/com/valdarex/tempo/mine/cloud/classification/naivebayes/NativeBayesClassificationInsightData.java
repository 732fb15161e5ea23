package com.valdarex.tempo.com.valdarex.tempo.mine.cloud.classification.naivebayes;

import com.valdarex.tempo.mine.operator.insight.InsightData;
import java.util.ArrayList;
import java.util.Map;

/**
 * 朴素贝叶斯分类的模型洞察：条件概率表、类别与变量重要性
 */
public class NativeBayesClassificationInsightData extends com.valdarex.tempo.mine.operator.insight.InsightData {
    private static final long serialVersionUID = 1L;
    private ArrayList<ArrayList<String>> tableInfo;
    private ArrayList<String> classesArray;
    private String newNativeVersion;
    private Map<String, ?> var2Importance;

    public NativeBayesClassificationInsightData() {
        super();
    }

    public NativeBayesClassificationInsightData(String port) {
        super(port);
    }

    public ArrayList<ArrayList<String>> getTableInfo() {
        return tableInfo;
    }

    public void setTableInfo(ArrayList<ArrayList<String>> tableInfo) {
        this.tableInfo = tableInfo;
    }

    public ArrayList<String> getClassesArray() {
        return classesArray;
    }

    public void setClassesArray(ArrayList<String> classesArray) {
        this.classesArray = classesArray;
    }

    public String getNewNativeVersion() {
        return newNativeVersion;
    }

    public void setNewNativeVersion(String newNativeVersion) {
        this.newNativeVersion = newNativeVersion;
    }

    public Map<String, ?> getVar2Importance() {
        return var2Importance;
    }

    public void setVar2Importance(Map<String, ?> var2Importance) {
        this.var2Importance = var2Importance;
    }
}
