/*
 * Data holder that adds nested-list result fields to ClassificationInsightData and has no logic of
 * its own. Each getter returns exactly the reference its setter last stored, so callers share and
 * can change the same lists. Every field starts null and stays null until set, whichever
 * constructor is used.
 */
package com.valdarex.tempo.mine.cloud.classification.clacrossvalidation;

import com.valdarex.tempo.mine.cloud.classification.Insight.ClassificationInsightData;

import java.util.List;

public class ClacrossvalidationInsightData extends ClassificationInsightData {
    /**
     * Java serialization compares this id when reading an instance back, so changing it stops
     * earlier written instances from loading.
     */
    private static final long serialVersionUID = -5012073711927436376L;
    // 混肴矩阵
    private List<List<List<Double>>> confusionMatrix;
    /**
     * No size relation between these lists is enforced here, so readers must check lengths before
     * indexing one list by another's positions.
     */
    private List<List<Double>> precisionArr;
    private List<List<Double>> recallArr;
    private List<Double> meanAccucyArr;
    private List<String> labelsValue;

    private List<List<Integer>> numTrainAndValition;

    public List<List<Integer>> getNumTrainAndValition() {
        return numTrainAndValition;
    }

    public void setNumTrainAndValition(List<List<Integer>> numTrainAndValition) {
        this.numTrainAndValition = numTrainAndValition;
    }

    /**
     * Leaves every list null, so callers must set fields before reading them.
     */
    public ClacrossvalidationInsightData() {
        super();
    }

    /**
     * Only forwards port to the superclass; the lists declared here stay null.
     */
    public ClacrossvalidationInsightData(String port) {
        super(port);
    }

    public List<List<List<Double>>> getConfusionMatrix() {
        return confusionMatrix;
    }

    public void setConfusionMatrix(List<List<List<Double>>> confusionMatrix) {
        this.confusionMatrix = confusionMatrix;
    }

    public List<List<Double>> getPrecisionArr() {
        return precisionArr;
    }

    public void setPrecisionArr(List<List<Double>> precisionArr) {
        this.precisionArr = precisionArr;
    }

    public List<List<Double>> getRecallArr() {
        return recallArr;
    }

    public void setRecallArr(List<List<Double>> recallArr) {
        this.recallArr = recallArr;
    }

    public List<Double> getMeanAccucyArr() {
        return meanAccucyArr;
    }

    public void setMeanAccucyArr(List<Double> meanAccucyArr) {
        this.meanAccucyArr = meanAccucyArr;
    }

    public List<String> getLabelsValue() {
        return labelsValue;
    }

    public void setLabelsValue(List<String> labelsValue) {
        this.labelsValue = labelsValue;
    }
}
