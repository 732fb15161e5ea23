package com.valdarex.tempo.com.valdarex.tempo.mine.cloud.evalutation.ahp;

import com.valdarex.tempo.mine.operator.insight.InsightData;
import java.util.ArrayList;
import java.util.List;

/**
 * 层次分析法的模型洞察：指标、指标权重、得分表与评价对象列
 */
public class AhpModelInsightData extends com.valdarex.tempo.mine.operator.insight.InsightData {
    private static final long serialVersionUID = 1L;
    private List<String> factors;
    private List<String> factorWeight;
    private ArrayList<ArrayList<String>> score;
    private String evalObj;

    public AhpModelInsightData() {
        super();
    }

    public AhpModelInsightData(String port) {
        super(port);
    }

    public List<String> getFactors() {
        return factors;
    }

    public void setFactors(List<String> factors) {
        this.factors = factors;
    }

    public List<String> getFactorWeight() {
        return factorWeight;
    }

    public void setFactorWeight(List<String> factorWeight) {
        this.factorWeight = factorWeight;
    }

    public ArrayList<ArrayList<String>> getScore() {
        return score;
    }

    public void setScore(ArrayList<ArrayList<String>> score) {
        this.score = score;
    }

    public String getEvalObj() {
        return evalObj;
    }

    public void setEvalObj(String evalObj) {
        this.evalObj = evalObj;
    }
}
