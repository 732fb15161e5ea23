package com.valdarex.tempo.mine.cloud.dp.loacalpolyregfitting;

import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData;

/**
 * 局部多项式回归拟合的节点洞察
 */
public class LocalPolyRegFittingData extends PreprocessInsightData {
    private static final long serialVersionUID = 1L;

    public LocalPolyRegFittingData() {
        super();
    }

    public LocalPolyRegFittingData(String port) {
        super(port);
    }
}
