package com.valdarex.tempo.mine.cloud.regression.regressionBagging;

import com.valdarex.tempo.mine.operator.insight.InsightData;
import java.util.List;

/**
 * 回归装袋的模型洞察：各子模型的洞察
 */
public class RegressionBaggingInsightData extends com.valdarex.tempo.mine.operator.insight.InsightData {
    private static final long serialVersionUID = 1L;
    private List<InsightData> insightDataList;

    public RegressionBaggingInsightData() {
        super();
    }

    public RegressionBaggingInsightData(String port) {
        super(port);
    }

    public List<InsightData> getInsightDataList() {
        return insightDataList;
    }

    public void setInsightDataList(List<InsightData> insightDataList) {
        this.insightDataList = insightDataList;
    }
}
