package com.valdarex.tempo.mine.cloud.dp.outlierdetection;

import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData;

/**
 * 离群值检测的节点洞察
 */
public class OutlierDetectionData extends PreprocessInsightData {
    private static final long serialVersionUID = 1L;

    public OutlierDetectionData() {
        super();
    }

    public OutlierDetectionData(String port) {
        super(port);
    }
}
