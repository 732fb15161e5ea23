/*
 * Extends InsightData with one extra field that holds another InsightData, exposed through a
 * getter and setter.
 */
package com.valdarex.tempo.mine.cloud.io.readmodel;

import com.valdarex.tempo.mine.operator.insight.InsightData;

public class ReadModelInsightData extends InsightData {

	private static final long serialVersionUID = 7185469128787646324L;
	
	/**
	 * Stays null until the setter is called; the getter returns the same reference it was given.
	 */
	private InsightData algNodeModelInsightInfo;

	

	public ReadModelInsightData() {
		super();
	}

	public ReadModelInsightData(String port) {
		super(port);
	}

	public InsightData getAlgNodeModelInsightInfo() {
		return algNodeModelInsightInfo;
	}

	public void setAlgNodeModelInsightInfo(InsightData algNodeModelInsightInfo) {
		this.algNodeModelInsightInfo = algNodeModelInsightInfo;
	}

}
