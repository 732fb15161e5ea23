/*
 * Carries seven lists of strings and one String-to-Double map as mutable properties on top of
 * InsightData, and computes nothing itself. Each field stays null until its setter runs. A setter
 * keeps the caller's reference as given, so a later change to a passed-in list or map shows
 * through the matching getter.
 */
package com.valdarex.tempo.mine.cloud.evaluation.regression;

import com.valdarex.tempo.mine.operator.insight.InsightData;

import java.util.List;
import java.util.Map;

public class RegInsightModel extends InsightData {
    /**
     * A fixed UID keeps Java serialization compatible across edits to this class. Changing it
     * makes streams written with the old value fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 4497318733787035729L;
    private List<String> totalInfoList;
    private List<String> errorEvaluationList;
    private List<String> varAnalysisList;
    private List<String> errorScatterDiaList;
    private List<String> qqCheckDiaList;
    private List<String> modelNameList;
    private List<String> predictionDiagramList;
    /**
     * Keyed by a String with Double values. This class neither orders nor checks the entries, so
     * its iteration order is whatever the stored Map provides.
     */
    private Map<String,Double> algName2relativeError;
    /**
     * This is the only constructor, so every instance must be built with a port string, which goes
     * straight to InsightData.
     */
    public RegInsightModel(String port) {
        super(port);
    }

    public Map<String, Double> getAlgName2relativeError() {
        return algName2relativeError;
    }

    /**
     * The argument is stored under algName2relativeError despite its different name. Passing null
     * clears the field.
     */
    public void setAlgName2relativeError(Map<String, Double> regressionAlgNs) {
        this.algName2relativeError = regressionAlgNs;
    }

    public List<String> getPredictionDiagramList() {
        return predictionDiagramList;
    }

    public void setPredictionDiagramList(List<String> predictionDiagramList) {
        this.predictionDiagramList = predictionDiagramList;
    }

    public List<String> getTotalInfoList() {
        return totalInfoList;
    }

    public void setTotalInfoList(List<String> totalInfoList) {
        this.totalInfoList = totalInfoList;
    }

    public List<String> getErrorEvaluationList() {
        return errorEvaluationList;
    }

    public void setErrorEvaluationList(List<String> errorEvaluationList) {
        this.errorEvaluationList = errorEvaluationList;
    }

    public List<String> getVarAnalysisList() {
        return varAnalysisList;
    }

    public void setVarAnalysisList(List<String> varAnalysisList) {
        this.varAnalysisList = varAnalysisList;
    }

    public List<String> getErrorScatterDiaList() {
        return errorScatterDiaList;
    }

    public void setErrorScatterDiaList(List<String> errorScatterDiaList) {
        this.errorScatterDiaList = errorScatterDiaList;
    }

    public List<String> getQqCheckDiaList() {
        return qqCheckDiaList;
    }

    public void setQqCheckDiaList(List<String> qqCheckDiaList) {
        this.qqCheckDiaList = qqCheckDiaList;
    }

    public List<String> getModelNameList() {
        return modelNameList;
    }

    public void setModelNameList(List<String> modelNameList) {
        this.modelNameList = modelNameList;
    }
}
