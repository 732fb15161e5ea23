/*
 * Extends InsightData so one insight record can also hold a second, nested InsightData, read and
 * written directly through its getter and setter.
 */
package com.valdarex.tempo.mine.cloud.io.applymodel;

import com.valdarex.tempo.mine.operator.insight.InsightData;

public class ApplymodelInsightData extends InsightData {

    private static final long serialVersionUID = -6420289257277939915L;
    
    /** 模型内部节点结果 **/
    private InsightData algNodeModelInsightInfo;

    public ApplymodelInsightData() {
        super();
    }

    /**
     * The nested insight stays null until the setter is called.
     */
    public ApplymodelInsightData(String port) {
        super(port);
    }

    public InsightData getAlgNodeModelInsightInfo() {
        return algNodeModelInsightInfo;
    }

    /**
     * Stores the reference as given, replacing any earlier one; passing null clears it.
     */
    public void setAlgNodeModelInsightInfo(InsightData algNodeModelInsightInfo) {
        this.algNodeModelInsightInfo = algNodeModelInsightInfo;
    }
}
