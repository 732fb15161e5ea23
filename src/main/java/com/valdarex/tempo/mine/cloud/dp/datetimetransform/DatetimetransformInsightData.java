/*
 * Subclass of PreprocessInsightData that adds no fields or methods of its own, only constructors.
 */
package com.valdarex.tempo.mine.cloud.dp.datetimetransform;

import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData;

public class DatetimetransformInsightData extends PreprocessInsightData {

    public DatetimetransformInsightData() {
        super();
    }

    /**
     * Passes port unchanged to the superclass constructor.
     */
    public DatetimetransformInsightData(String port) {
        super(port);
    }

}
