/*
 * Wraps one other InsightData, held in algNodeModelInsightInfo, alongside the base port metadata.
 * The setter stores that reference as given, with no type check.
 */
package com.valdarex.tempo.mine.operator.insight;

public class WriteModelInsightData extends InsightData{
	
	private static final long serialVersionUID = 1L;

	private InsightData algNodeModelInsightInfo;

	public WriteModelInsightData() {
		super();
	}

	public WriteModelInsightData(String port) {
		super(port);
	}

	public InsightData getAlgNodeModelInsightInfo() {
		return algNodeModelInsightInfo;
	}

	public void setAlgNodeModelInsightInfo(InsightData algNodeModelInsightInfo) {
		this.algNodeModelInsightInfo = algNodeModelInsightInfo;
	}

}
