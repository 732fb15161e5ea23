/*
 * Holds the display data of a classification node, adding a feature-name-to-importance map on top
 * of InsightData.
 */
package com.valdarex.tempo.mine.cloud.classification.Insight;

import com.valdarex.tempo.mine.operator.insight.InsightData;

import java.util.Map;

/**
 * 分类算法节点用于展示的数据集合
 */
public class ClassificationInsightData extends InsightData {
    private static final long serialVersionUID = 1L;
    /**
     * 特征重要性
     */
    private Map<String, Double> var2Importance;

    public ClassificationInsightData() {
        super();
    }

    public ClassificationInsightData(String port) {
        super(port);
    }

    public Map<String, Double> getVar2Importance() {
        return var2Importance;
    }

    /**
     * The cast is unchecked, so values are not verified as Double here; the map is stored by
     * reference.
     */
    public void setVar2Importance(Map<String, ?> var2Importance) {
        this.var2Importance = (Map<String, Double>) var2Importance;
    }

    
}
