package com.valdarex.tempo.com.valdarex.tempo.mine.cloud.statistics.ppcheck;

import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData;
import java.util.List;

/**
 * P-P 图检验的洞察数据
 */
public class PpCheckInsightData extends PreprocessInsightData {
    private static final long serialVersionUID = 1L;
    private List<String> varName;
    private List<String> xLabel;
    private List<String> yLabel1;
    private List<String> yLabel2;

    public PpCheckInsightData() {
        super();
    }

    public PpCheckInsightData(String port) {
        super(port);
    }

    public List<String> getVarName() {
        return varName;
    }

    public void setVarName(List<String> varName) {
        this.varName = varName;
    }

    public List<String> getxLabel() {
        return xLabel;
    }

    public void setxLabel(List<String> xLabel) {
        this.xLabel = xLabel;
    }

    public List<String> getyLabel1() {
        return yLabel1;
    }

    public void setyLabel1(List<String> yLabel1) {
        this.yLabel1 = yLabel1;
    }

    public List<String> getyLabel2() {
        return yLabel2;
    }

    public void setyLabel2(List<String> yLabel2) {
        this.yLabel2 = yLabel2;
    }
}
