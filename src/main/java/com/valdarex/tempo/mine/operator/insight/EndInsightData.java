package com.valdarex.tempo.mine.operator.insight;

import java.util.Map;

/**
 * 流程结束节点的洞察：流程概要（desc）及结果
 */
public class EndInsightData extends InsightData {
    private static final long serialVersionUID = 4920187720963213379L;
    private Map<String, Object> processData;

    public EndInsightData(String port) {
        super(port);
    }

    public Map<String, Object> getProcessData() {
        return processData;
    }

    public void setProcessData(Map<String, Object> processData) {
        this.processData = processData;
    }
}
