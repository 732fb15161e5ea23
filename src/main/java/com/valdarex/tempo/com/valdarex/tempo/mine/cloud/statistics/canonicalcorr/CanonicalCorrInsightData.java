package com.valdarex.tempo.com.valdarex.tempo.mine.cloud.statistics.canonicalcorr;

import com.valdarex.tempo.mine.operator.insight.InsightData;

/**
 * 典型相关分析的洞察：结果 XML
 */
public class CanonicalCorrInsightData extends com.valdarex.tempo.mine.operator.insight.InsightData {
    private static final long serialVersionUID = 1L;
    private String root;

    public CanonicalCorrInsightData() {
        super();
    }

    public CanonicalCorrInsightData(String port) {
        super(port);
    }

    public String getRoot() {
        return root;
    }

    public void setRoot(String root) {
        this.root = root;
    }
}
