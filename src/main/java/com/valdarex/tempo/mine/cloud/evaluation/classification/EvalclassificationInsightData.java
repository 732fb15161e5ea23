/*
 * Holds the results of a classification evaluation as an insight object, extending EvalInsightData
 * so it can be used wherever that base type is accepted. Every metric lives in a private field
 * that starts as null and is filled only through its setter; nothing here computes, checks or
 * copies values. Scalar results are Strings, per-key results are Maps keyed by String, and curves
 * are Maps whose values are lists of String rows. Getters and setters pass on the very references
 * they receive, so a caller that mutates a returned map or list changes this object's contents
 * too.
 */
package com.valdarex.tempo.mine.cloud.evaluation.classification;

import com.valdarex.tempo.mine.operator.insight.EvalInsightData;

import java.util.List;
import java.util.Map;

/**
 * 节点分类评估实体类
 */
public class EvalclassificationInsightData extends EvalInsightData {


    /**
     * Fixed serialization version so objects written with Java serialization can be read back
     * while the class shape stays compatible; changing this number makes previously serialized
     * instances fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 2428051332836921352L;

    private String modelNames; // 模型名字
    private String averageAccuracy; // 平均准确率
    private Map<String, String> maxAccuracy; // 最大准确率
    private Map<String, String> minAccuracy; // 最小准确率
    private Map<String, String> classificationPrecision; // 精确率
    private Map<String, String> classificationF1; // F1
    private Map<String, String> classificationRecall;  // 召回率
    private Map<String, List<List<String>>> classificationRocCurve; // ROC曲线数据
    private Map<String, List<List<String>>> classificationPrCurve; // PR曲线数据
    /**
     * Per-key flat lists of Strings for the ROC area; unlike the curve maps above, each key holds
     * one list rather than a list of rows.
     */
    private Map<String, List<String>> classficationRocArea;
    private Map<String, List<String>> classficationPrArea;
    /**
     * A single list covering everything, not keyed by String like most metrics in this class.
     */
    private List<String> allModelcorrectRatio;
    /**
     * One of only two maps here with numeric values, Double in this one and Integer in
     * label2Index; every other metric is held as a String.
     */
    private Map<String, Double> algName2CorrectRation;
    private Map<String, Integer> label2Index;
    private String bestModelNodeLabel;
    private List<String> labelList;
    private Map<String, List<List<String>>> classificationKsCurve; // KS曲线数据
    private Map<String, List<String>> classificationGinis;
    private Map<String, List<List<String>>> classificationLiftCurve; // Lift曲线数据
    private Map<String, List<List<String>>> classificationGainCurve; // Gain曲线数据
    /**
     * Rows of Strings with no key, so one table serves the whole evaluation instead of one per key
     * as with the curve maps.
     */
    private List<List<String>> confusionMatrixList;

    /**
     * Returns the stored map itself, or null if it was never set; this pair sits above the
     * constructors but behaves like every other accessor.
     */
    public Map<String, Double> getAlgName2CorrectRation() {
        return algName2CorrectRation;
    }

    public void setAlgName2CorrectRation(Map<String, Double> algName2CorrectRation) {
        this.algName2CorrectRation = algName2CorrectRation;
    }

    /**
     * Leaves every field of this class null, so a reader sees null for any metric a producer did
     * not set.
     */
    public EvalclassificationInsightData() {
        super();

    }

    /**
     * 分类评估Insight返回值
     */
    public EvalclassificationInsightData(String port) {
        // Hands the port string to the base constructor; all fields declared here still start as
        // null.
        super(port);

    }


    public String getAverageAccuracy() {
        return averageAccuracy;
    }

    public void setAverageAccuracy(String averageAccuracy) {
        this.averageAccuracy = averageAccuracy;
    }

    public Map<String, String> getMaxAccuracy() {
        return maxAccuracy;
    }

    public void setMaxAccuracy(Map<String, String> maxAccuracy) {
        this.maxAccuracy = maxAccuracy;
    }

    public Map<String, String> getMinAccuracy() {
        return minAccuracy;
    }

    public void setMinAccuracy(Map<String, String> minAccuracy) {
        this.minAccuracy = minAccuracy;
    }

    public Map<String, String> getClassificationPrecision() {
        return classificationPrecision;
    }

    public void setClassificationPrecision(Map<String, String> classificationPrecision) {
        this.classificationPrecision = classificationPrecision;
    }

    public Map<String, String> getClassificationF1() {
        return classificationF1;
    }

    public void setClassificationF1(Map<String, String> classificationF1) {
        this.classificationF1 = classificationF1;
    }

    public Map<String, String> getClassificationRecall() {
        return classificationRecall;
    }

    public void setClassificationRecall(Map<String, String> classificationRecall) {
        this.classificationRecall = classificationRecall;
    }

    public String getModelNames() {
        return modelNames;
    }

    public void setModelNames(String modelNames) {
        this.modelNames = modelNames;
    }

    public Map<String, List<List<String>>> getClassificationRocCurve() {
        return classificationRocCurve;
    }

    public void setClassificationRocCurve(Map<String, List<List<String>>> classificationRocCurve) {
        this.classificationRocCurve = classificationRocCurve;
    }

    public Map<String, List<List<String>>> getClassificationPrCurve() {
        return classificationPrCurve;
    }

    public void setClassificationPrCurve(Map<String, List<List<String>>> classificationPrCurve) {
        this.classificationPrCurve = classificationPrCurve;
    }

    public List<String> getAllModelcorrectRatio() {
        return allModelcorrectRatio;
    }

    public void setAllModelcorrectRatio(List<String> allModelcorrectRatio) {
        this.allModelcorrectRatio = allModelcorrectRatio;
    }

    public List<List<String>> getConfusionMatrixList() {
        return confusionMatrixList;
    }

    /**
     * Writes confusionMatrixList, the field read back by getConfusionMatrixList, even though this
     * method's name leaves off the List suffix.
     */
    public void setConfusionMatrix(List<List<String>> confusionMatrixList) {
        this.confusionMatrixList = confusionMatrixList;
    }

    public Map<String, List<String>> getClassficationRocArea() {
        return classficationRocArea;
    }

    public void setClassficationRocArea(Map<String, List<String>> classficationRocArea) {
        this.classficationRocArea = classficationRocArea;
    }

    public Map<String, List<String>> getClassficationPrArea() {
        return classficationPrArea;
    }

    public void setClassficationPrArea(Map<String, List<String>> classficationPrArea) {
        this.classficationPrArea = classficationPrArea;
    }

    public Map<String, Integer> getLabel2Index() {
        return label2Index;
    }

    public void setLabel2Index(Map<String, Integer> label2Index) {
        this.label2Index = label2Index;
    }

    public String getBestModelNodeLabel() {
        return bestModelNodeLabel;
    }

    public void setBestModelNodeLabel(String bestModelNodeLabel) {
        this.bestModelNodeLabel = bestModelNodeLabel;
    }

    public List<String> getLabelList() {
        return labelList;
    }

    public void setLabelList(List<String> labelList) {
        this.labelList = labelList;
    }

    public Map<String, List<String>> getClassificationGinis() {
        return classificationGinis;
    }

    public void setClassificationGinis(Map<String, List<String>> classificationGinis) {
        this.classificationGinis = classificationGinis;
    }

    public Map<String, List<List<String>>> getClassificationLiftCurve() {
        return classificationLiftCurve;
    }

    public void setClassificationLiftCurve(Map<String, List<List<String>>> classificationLiftCurve) {
        this.classificationLiftCurve = classificationLiftCurve;
    }

    public Map<String, List<List<String>>> getClassificationGainCurve() {
        return classificationGainCurve;
    }

    public void setClassificationGainCurve(Map<String, List<List<String>>> classificationGainCurve) {
        this.classificationGainCurve = classificationGainCurve;
    }

    public Map<String, List<List<String>>> getClassificationKsCurve() {
        return classificationKsCurve;
    }

    /**
     * Last accessor pair; like the others it stores the reference with no copy or validation, so
     * passing null clears the KS curves.
     */
    public void setClassificationKsCurve(Map<String, List<List<String>>> classificationKsCurve) {
        this.classificationKsCurve = classificationKsCurve;
    }
}
