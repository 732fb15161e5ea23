/*
 * Holds multi-model time-series evaluation results on top of EvalInsightData: model names, error
 * table rows, error chart series and the best model's label. Every setter stores the given
 * reference as is and every getter returns it, so the caller and this object share the same
 * collections.
 */
package com.valdarex.tempo.mine.cloud.evaluation.timeseries;

import com.valdarex.tempo.mine.operator.insight.EvalInsightData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TimeSeriesEvalInsightData extends EvalInsightData {

    private static final long serialVersionUID = 8182752255277059398L;
    /**
     * 模型名字
     */
    private List<String> modelNameList;

    /**
     * 多模型误差分析表格数据
     */
    private ArrayList<HashMap<String,Double>> errorTableData;

    /**
     * 多模型误差分析图表数据
     */
    private HashMap<String,ArrayList<Double>>  errorChartData;

    /**
     * 最优模型
     */
    private String bestModelLabel;



    public List<String> getModelNameList() {
        return modelNameList;
    }
    public void setModelNameList(List<String> modelNameList) {
        this.modelNameList = modelNameList;
    }
    public ArrayList<HashMap<String,Double>> getErrorTableData() {
        return errorTableData;
    }

    /**
     * No copy is made, so later edits to the passed list or its maps show up here.
     */
    public void setErrorTableData(ArrayList<HashMap<String,Double>> errorTableData) {
        this.errorTableData = errorTableData;
    }
    public HashMap<String,ArrayList<Double>>  getErrorChartData() {
        return errorChartData;
    }

    public void setErrorChartData(HashMap<String,ArrayList<Double>> errorChartData) {
        this.errorChartData = errorChartData;
    }

    /**
     * Leaves every field null until its setter is called.
     */
    public TimeSeriesEvalInsightData() {
    }

    /**
     * Only the port goes to the superclass; the fields here stay null.
     */
    public TimeSeriesEvalInsightData(String port) {
        super(port);
    }


    public String getBestModelLabel() {
        return bestModelLabel;
    }

    public void setBestModelLabel(String bestModelLabel) {
        this.bestModelLabel = bestModelLabel;
    }

}
