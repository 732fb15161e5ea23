/*
 * Carries an insight payload for a port, extending InsightData with one extra string, the WOE
 * model text, which is set and read through plain accessors.
 */
package com.valdarex.tempo.mine.cloud.featureengineering.woe;

import com.valdarex.tempo.mine.operator.insight.InsightData;

public class WoeInsightData extends InsightData {

	private static final long serialVersionUID = 1L;
	private String woeModelStr;

	public WoeInsightData() {
		super();
	}

	public WoeInsightData(String port) {
		super(port);
	}

	public String getWoeModelStr() {
		return woeModelStr;
	}

	public void setWoeModelStr(String woeModelStr) {
		this.woeModelStr = woeModelStr;
	}

}
