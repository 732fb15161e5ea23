/*
 * Holds FPGrowth operator results on top of the inherited InsightData state: two tables of string
 * rows and a confidence matrix length. Each is set and read through plain accessors. Nothing is
 * computed here, and every field stays null until its setter is called.
 */
package com.valdarex.tempo.com.valdarex.tempo.mine.cloud.association.fpgrowth;

import com.valdarex.tempo.mine.operator.insight.InsightData;

import java.util.ArrayList;

/**
 * <code>FPGrowthInsightData</code>
 * <p>
 * 类说明: FPGrowth算子过程数据类
 *
 */
public class FPGrowthInsightData extends InsightData {

    /**
     * 算子执行结果---NodeData
     */
    private ArrayList<ArrayList<String>> webNodeData;
    /**
     * 算子执行结果---表与规则的对照表
     */
    private ArrayList<ArrayList<String>> chartTableData;
    /**
     * 算子执行结果 置信度矩阵长度
     */
    private Integer confidenceDataLength;

    public FPGrowthInsightData() {
        super();
    }

    public ArrayList<ArrayList<String>> getWebNodeData() {
        return webNodeData;
    }

    /**
     * Keeps the caller's list reference itself, so later changes to that list show through the
     * getter.
     */
    public void setWebNodeData(ArrayList<ArrayList<String>> webNodeData) {
        this.webNodeData = webNodeData;
    }

    /**
     * Hands the port string to the InsightData constructor instead of using the parent's
     * no-argument form.
     */
    public FPGrowthInsightData(String port) {
        super(port);
    }

    public ArrayList<ArrayList<String>> getChartTableData() {
        return chartTableData;
    }

    public void setChartTableData(ArrayList<ArrayList<String>> chartTableData) {
        this.chartTableData = chartTableData;
    }

    /**
     * The field is a boxed Integer, so this returns null, not zero, when the length was never set.
     */
    public Integer getConfidenceDataLength() {
        return confidenceDataLength;
    }

    public void setConfidenceDataLength(Integer confidenceDataLength) {
        this.confidenceDataLength = confidenceDataLength;
    }
}
