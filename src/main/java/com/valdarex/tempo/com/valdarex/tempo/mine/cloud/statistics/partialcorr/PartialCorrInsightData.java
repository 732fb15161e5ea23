package com.valdarex.tempo.com.valdarex.tempo.mine.cloud.statistics.partialcorr;

import com.valdarex.tempo.mine.operator.insight.InsightData;
import java.util.ArrayList;

/**
 * 偏相关分析的洞察：变量与相关、偏相关系数表
 */
public class PartialCorrInsightData extends com.valdarex.tempo.mine.operator.insight.InsightData {
    private static final long serialVersionUID = 1L;
    private ArrayList<String> numColList;
    private ArrayList<String> controlVarList;
    private ArrayList<String> corrVarList;
    private ArrayList<ArrayList<String>> corrList;
    private ArrayList<ArrayList<String>> partialCorrList;

    public PartialCorrInsightData() {
        super();
    }

    public PartialCorrInsightData(String port) {
        super(port);
    }

    public ArrayList<String> getNumColList() {
        return numColList;
    }

    public void setNumColList(ArrayList<String> numColList) {
        this.numColList = numColList;
    }

    public ArrayList<String> getControlVarList() {
        return controlVarList;
    }

    public void setControlVarList(ArrayList<String> controlVarList) {
        this.controlVarList = controlVarList;
    }

    public ArrayList<String> getCorrVarList() {
        return corrVarList;
    }

    public void setCorrVarList(ArrayList<String> corrVarList) {
        this.corrVarList = corrVarList;
    }

    public ArrayList<ArrayList<String>> getCorrList() {
        return corrList;
    }

    public void setCorrList(ArrayList<ArrayList<String>> corrList) {
        this.corrList = corrList;
    }

    public ArrayList<ArrayList<String>> getPartialCorrList() {
        return partialCorrList;
    }

    public void setPartialCorrList(ArrayList<ArrayList<String>> partialCorrList) {
        this.partialCorrList = partialCorrList;
    }
}
