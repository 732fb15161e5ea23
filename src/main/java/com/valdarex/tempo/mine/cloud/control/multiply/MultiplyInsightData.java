/*
 * Extends InsightData with one extra nested InsightData, held by reference and set after
 * construction.
 */
package com.valdarex.tempo.mine.cloud.control.multiply;

import com.valdarex.tempo.mine.operator.insight.InsightData;

/**
 * @title: MultiplyInsightData
 */
public class MultiplyInsightData extends InsightData {
	private static final long serialVersionUID = 1L;

    /**
     * Stays null until the setter is called; the getter returns the stored reference, not a copy.
     */
    private InsightData algNodeModelInsightInfo;

    public MultiplyInsightData() {
        super();
    }

    /**
     * Passes the port straight to the parent constructor.
     */
    public MultiplyInsightData(String port) {
        super(port);
    }

    public InsightData getAlgNodeModelInsightInfo() {
        return algNodeModelInsightInfo;
    }

    public void setAlgNodeModelInsightInfo(InsightData algNodeModelInsightInfo) {
        this.algNodeModelInsightInfo = algNodeModelInsightInfo;
    }
}
