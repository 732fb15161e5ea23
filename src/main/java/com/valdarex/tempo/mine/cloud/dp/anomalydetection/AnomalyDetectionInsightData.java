/*
 * Gives PreprocessInsightData a distinct type for anomaly detection without adding any state or
 * behavior; both constructors simply defer to the superclass.
 */
package com.valdarex.tempo.mine.cloud.dp.anomalydetection;

import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData;

public class AnomalyDetectionInsightData extends PreprocessInsightData
{
    private static final long serialVersionUID = -2642227391313668211L;

    public AnomalyDetectionInsightData()
    {
        super();
    }

    public AnomalyDetectionInsightData(String port)
    {
        super(port);
    }
}
