/*
 * Extends the inherited preprocessing insight data with factor names, factor scores, an evaluation
 * target and a map of string lists, all held as plain references. Setters store the given objects
 * directly without copying or checking them, so later changes by the caller show through the
 * getters.
 */
package com.valdarex.tempo.com.valdarex.tempo.mine.cloud.evaluation.fce;

import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData;

import java.util.List;
import java.util.Map;

public class FceModelInsightData extends PreprocessInsightData {

    List<String> factors; // 因子
    /**
     * Scores are strings, and nothing here ties their count or order to the factors list.
     */
    List<String> factorScore; // 因子分数
    String evalObj; // 目标
    Map<String,List<String>> factorData;

    public FceModelInsightData() {
        super();
    }

    /**
     * Passes the port on to the parent constructor; the added fields still start as null.
     */
    public FceModelInsightData(String port) {
        super(port);
    }

    public List<String> getFactors() {
        return factors;
    }

    public void setFactors(List<String> factors) {
        this.factors = factors;
    }

    public List<String> getFactorScore() {
        return factorScore;
    }

    public void setFactorScore(List<String> factorScore) {
        this.factorScore = factorScore;
    }

    public String getEvalObj() {
        return evalObj;
    }

    public void setEvalObj(String evalObj) {
        this.evalObj = evalObj;
    }

    public Map<String, List<String>> getFactorData() {
        return factorData;
    }

    public void setFactorData(Map<String, List<String>> factorData) {
        this.factorData = factorData;
    }
}
