package com.valdarex.tempo.mine.cloud.recommendation.collaboratefilter;

import com.valdarex.tempo.mine.operator.insight.InsightData;
import java.util.ArrayList;

/**
 * 协同过滤的模型洞察：推荐结果预览
 */
public class CollaboratefilterInsightData extends com.valdarex.tempo.mine.operator.insight.InsightData {
    private static final long serialVersionUID = 1L;
    private ArrayList<ArrayList<String>> cfDataFrame;

    public CollaboratefilterInsightData() {
        super();
    }

    public CollaboratefilterInsightData(String port) {
        super(port);
    }

    public ArrayList<ArrayList<String>> getCfDataFrame() {
        return cfDataFrame;
    }

    public void setCfDataFrame(ArrayList<ArrayList<String>> cfDataFrame) {
        this.cfDataFrame = cfDataFrame;
    }
}
