/*
 * Adds nothing to PreprocessInsightData; both constructors only forward to the parent's.
 */
package com.valdarex.tempo.mine.cloud.dp.order;

import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData;

public class OrderInsightData extends PreprocessInsightData {

    public OrderInsightData() {
        super();
    }

    /**
     * Hands port straight to the parent constructor.
     */
    public OrderInsightData(String port) {
        super(port);
    }
}
