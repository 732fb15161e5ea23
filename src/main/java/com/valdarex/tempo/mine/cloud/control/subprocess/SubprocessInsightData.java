/*
 * Extends InsightData with one nested InsightData slot, so a subprocess insight can carry a
 * model's insight next to its own.
 */
package com.valdarex.tempo.mine.cloud.control.subprocess;

import com.valdarex.tempo.mine.operator.insight.InsightData;

public class SubprocessInsightData extends InsightData {

	private static final long serialVersionUID = 1L;

	private InsightData algNodeModelInsightInfo;// 模型洞察信息

	public SubprocessInsightData() {
		super();
	}

	public SubprocessInsightData(String port) {
		super(port);
	}
	public InsightData getAlgNodeModelInsightInfo() {
		return algNodeModelInsightInfo;
	}
	/**
	 * Keeps the given reference without copying; null is accepted.
	 */
	public void setAlgNodeModelInsightInfo(InsightData algNodeModelInsightInfo) {
		this.algNodeModelInsightInfo = algNodeModelInsightInfo;
	}

}
