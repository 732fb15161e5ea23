package com.valdarex.tempo.mine.process.insight;

import com.valdarex.tempo.mine.operator.insight.InsightData;

/**
 * 流程节点（PROCESS）的洞察：流程信息、开始时间及流程名称
 */
public class ProcessInsightData extends InsightData {
    private static final long serialVersionUID = 2902468474406290432L;
    private String flowInfo;
    private String startTime;
    private String processName;

    public ProcessInsightData(String port) {
        super(port);
    }

    public String getFlowInfo() {
        return flowInfo;
    }

    public void setFlowInfo(String flowInfo) {
        this.flowInfo = flowInfo;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }
}
