/*
 * Gives the transpose step its own insight data type, adding no fields or behaviour to
 * PreprocessInsightData.
 */
package com.valdarex.tempo.com.valdarex.tempo.mine.cloud.dp.transpose;

import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData;

public class TransposeInsightData extends PreprocessInsightData {
    private static final long serialVersionUID = 4081305805932180759L;

    public TransposeInsightData() {
        super();
    }

    /**
     * Hands the port unchanged to the parent constructor.
     */
    public TransposeInsightData(String port) {
        super(port);
    }
}
