package com.valdarex.tempo.mine.cloud.evaluation.parameterselect;

import com.valdarex.tempo.mine.operator.insight.InsightData;
import java.util.Map;

/**
 * 参数寻优的模型洞察：最优参数与最优模型的洞察
 */
public class ParameterselectInsightData extends com.valdarex.tempo.mine.operator.insight.InsightData {
    private static final long serialVersionUID = 1L;
    private InsightData algNodeModelInsightInfo;
    private Map<String, String> params;

    public ParameterselectInsightData() {
        super();
    }

    public ParameterselectInsightData(String port) {
        super(port);
    }

    public InsightData getAlgNodeModelInsightInfo() {
        return algNodeModelInsightInfo;
    }

    public void setAlgNodeModelInsightInfo(InsightData algNodeModelInsightInfo) {
        this.algNodeModelInsightInfo = algNodeModelInsightInfo;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }
}
