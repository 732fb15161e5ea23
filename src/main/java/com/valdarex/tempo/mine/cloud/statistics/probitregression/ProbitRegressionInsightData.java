/*
 * Holds four result tables, each as rows of string cells, on top of the data inherited from
 * PreprocessInsightData. Each table sits in its own field with a plain getter and setter, and
 * nothing here fills them, so a caller must set a table before reading it.
 */
package com.valdarex.tempo.mine.cloud.statistics.probitregression;

import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData;

import java.util.ArrayList;

/**
 * Each result table is stored as rows of string cells.
 */
public class ProbitRegressionInsightData extends PreprocessInsightData {

    /**
     * 系数估计
     */
    private ArrayList<ArrayList<String>> coefEstimate;
    /**
     * 计数和错误
     * df：自由度
     */
    private ArrayList<ArrayList<String>> countAndErrorDf;
    /**
     * 置信极限
     */
    private ArrayList<ArrayList<String>> confidenceLimit;

    /**
     * 概率变换响应
     */
    private ArrayList<ArrayList<String>> probitTransResponse;

    public ProbitRegressionInsightData() {
    }
    /**
     * Passes the port string to the superclass constructor; all four tables stay null.
     */
    public ProbitRegressionInsightData(String port) {
        super(port);
    }
    /**
     * Each getter returns the stored list itself, or null if its setter was never called.
     */
    public ArrayList<ArrayList<String>> getCoefEstimate() { return coefEstimate; }
    /**
     * Each setter keeps the caller's list reference, so later changes to that list show through
     * the getter.
     */
    public void setCoefEstimate(ArrayList<ArrayList<String>> coefEstimate) { this.coefEstimate = coefEstimate; }
    public ArrayList<ArrayList<String>> getCountAndErrorDf() { return countAndErrorDf; }
    public void setCountAndErrorDf(ArrayList<ArrayList<String>> countAndErrorDf) { this.countAndErrorDf = countAndErrorDf; }
    public ArrayList<ArrayList<String>> getConfidenceLimit() { return confidenceLimit; }
    public void setConfidenceLimit(ArrayList<ArrayList<String>> confidenceLimit) { this.confidenceLimit = confidenceLimit; }
    public ArrayList<ArrayList<String>> getProbitTransResponse() { return probitTransResponse; }
    public void setProbitTransResponse(ArrayList<ArrayList<String>> probitTransResponse) { this.probitTransResponse = probitTransResponse; }
}
