/*
 * Extends classification insight data with a list of InsightData entries, which stays null until
 * setInsightDataList is called.
 */
package com.valdarex.tempo.mine.cloud.classification.bagging;

import com.valdarex.tempo.mine.cloud.classification.Insight.ClassificationInsightData;
import com.valdarex.tempo.mine.operator.insight.InsightData;

import java.util.List;

/**
 * @ClassName BaggingInsightData
 **/
public class BaggingInsightData extends ClassificationInsightData {

    private static final long serialVersionUID = 4623146160629755787L;

    /**
     * Held and returned by reference, so callers share the same list with this object.
     */
    private List<InsightData> InsightDataList;

    public BaggingInsightData() {

    }

    /**
     * Hands the port to the parent constructor and leaves the list unset.
     */
    public BaggingInsightData(String port) {
        super(port);
    }

    public List<InsightData> getInsightDataList() {
        return InsightDataList;
    }

    public void setInsightDataList(List<InsightData> insightDataList) {
        this.InsightDataList = insightDataList;
    }

}
