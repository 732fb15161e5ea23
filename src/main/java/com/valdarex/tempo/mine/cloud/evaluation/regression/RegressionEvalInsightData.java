/*
 * Holds the same eight list and map properties as RegInsightModel, plus two plain strings, on top
 * of EvalInsightData. Nothing here derives one field from another. Callers fill whichever setters
 * they need and read the values back through the getters, which return the stored references
 * unchanged. Any property left unset reads as null.
 */
package com.valdarex.tempo.mine.cloud.evaluation.regression;

import com.valdarex.tempo.mine.operator.insight.EvalInsightData;

import java.util.List;
import java.util.Map;

public class RegressionEvalInsightData extends EvalInsightData{
    /**
     * A fixed UID keeps serialized instances readable after this class changes. Altering it makes
     * older streams fail with InvalidClassException.
     */
    private static final long serialVersionUID = -503423799762706137L;
    private String modelSetsName;
    private List<String> totalInfoList;
    private List<String> errorEvaluationList;
    private List<String> varAnalysisList;
    private List<String> errorScatterDiaList;
    private List<String> qqCheckDiaList;
    private List<String> modelNameList;
    private List<String> predictionDiagramList;
    private Map<String,Double> algName2relativeError;
    /**
     * Only a free-standing string. Nothing here checks that it matches an entry in modelNameList
     * or a key in algName2relativeError.
     */
    private String bestModelLabel;

    public Map<String, Double> getAlgName2relativeError() {
        return algName2relativeError;
    }

    /**
     * The map is stored without a copy. Later puts by the caller are visible through
     * getAlgName2relativeError.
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

    /**
     * This constructor lets the object be created empty, unlike RegInsightModel. Superclass state
     * is whatever EvalInsightData's own no-argument constructor sets.
     */
    public RegressionEvalInsightData() {
    }

    /**
     * Hands the port to EvalInsightData and leaves every field declared here null.
     */
    public RegressionEvalInsightData(String port) {
        super(port);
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

    public String getModelSetsName() {
        return modelSetsName;
    }

    /**
     * The value is stored as given, with no null or empty check.
     */
    public void setModelSetsName(String modelSetsName) {
        this.modelSetsName = modelSetsName;
    }

    public String getBestModelLabel() {
        return bestModelLabel;
    }

    /**
     * Like the name setter, this stores the value as given, and null is accepted.
     */
    public void setBestModelLabel(String bestModelLabel) {
        this.bestModelLabel = bestModelLabel;
    }
}
