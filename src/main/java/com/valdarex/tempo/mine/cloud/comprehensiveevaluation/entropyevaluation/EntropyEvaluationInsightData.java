package com.valdarex.tempo.mine.cloud.comprehensiveevaluation.entropyevaluation;

import com.valdarex.tempo.mine.operator.insight.InsightData;
import java.util.ArrayList;
import java.util.List;

/**
 * 熵值法综合评价的模型洞察：指标、指标权重与得分表
 */
public class EntropyEvaluationInsightData extends com.valdarex.tempo.mine.operator.insight.InsightData {
    private static final long serialVersionUID = 1L;
    private List<String> factors;
    private List<?> factorWeight;
    private ArrayList<ArrayList<String>> score;

    public EntropyEvaluationInsightData() {
        super();
    }

    public EntropyEvaluationInsightData(String port) {
        super(port);
    }

    public List<String> getFactors() {
        return factors;
    }

    public void setFactors(List<String> factors) {
        this.factors = factors;
    }

    public List<?> getFactorWeight() {
        return factorWeight;
    }

    public void setFactorWeight(List<?> factorWeight) {
        this.factorWeight = factorWeight;
    }

    public ArrayList<ArrayList<String>> getScore() {
        return score;
    }

    public void setScore(ArrayList<ArrayList<String>> score) {
        this.score = score;
    }
}
