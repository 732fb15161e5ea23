package com.valdarex.tempo.com.valdarex.tempo.mine.cloud.dp.variableselection;

import com.valdarex.tempo.mine.operator.insight.InsightData;
import java.util.List;

/**
 * 变量选择的洞察：各变量的名称、类型与重要性
 */
public class VariableSelectionInsightData extends com.valdarex.tempo.mine.operator.insight.InsightData {
    private static final long serialVersionUID = 1L;
    private List<String> colNames;
    private List<String> colType;
    private List<String> colImp;

    public VariableSelectionInsightData() {
        super();
    }

    public VariableSelectionInsightData(String port) {
        super(port);
    }

    public List<String> getColNames() {
        return colNames;
    }

    public void setColNames(List<String> colNames) {
        this.colNames = colNames;
    }

    public List<String> getColType() {
        return colType;
    }

    public void setColType(List<String> colType) {
        this.colType = colType;
    }

    public List<String> getColImp() {
        return colImp;
    }

    public void setColImp(List<String> colImp) {
        this.colImp = colImp;
    }
}
