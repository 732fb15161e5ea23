/*
 * Carries the results of an LDA classification on top of the shared classification insight data: a
 * map of center vectors and a map of best projection vectors, each keyed by string and stored as
 * lists of doubles.
 */
package com.valdarex.tempo.com.valdarex.tempo.mine.cloud.classification.lda;

import com.valdarex.tempo.mine.cloud.classification.Insight.ClassificationInsightData;

import java.util.List;
import java.util.Map;

public class LdaInsightData extends ClassificationInsightData{
    private static final long serialVersionUID = -8920021175403414180L;

    /**
     * 中心向量矩阵：X_i
     */
    private Map<String,List<Double>> centerVectorM;

    /**
     * 最佳投影 矩阵：W
     */
    private Map<String,List<Double>> bestProjectionVectorM;

    /**
     * Leaves both maps null until their setters are called.
     */
    public LdaInsightData() {

    }

    public LdaInsightData(final String port) {
        super(port);
    }

    public Map<String, List<Double>> getCenterVectorM() {
        return centerVectorM;
    }

    /**
     * The cast is unchecked, so elements are not verified as Double here; the map is stored as
     * given.
     */
    public void setCenterVectorM(Map<String, ? extends List<?>> centerVectorM) {
        this.centerVectorM = (Map<String, List<Double>>) centerVectorM;
    }

    public Map<String, List<Double>> getBestProjectionVectorM() {
        return bestProjectionVectorM;
    }

    /**
     * Same unchecked cast as the center-vector setter.
     */
    public void setBestProjectionVectorM(Map<String, ? extends List<?>> bestProjectionVectorM) {
        this.bestProjectionVectorM = (Map<String, List<Double>>) bestProjectionVectorM;
    }
}
