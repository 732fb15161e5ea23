/*
 * Abstract model result base; its only constructor takes a port and stamps lastUpdated.
 */
package com.valdarex.tempo.mine.operator.insight;

public abstract class ModelInsightData extends InsightData {

	private static final long serialVersionUID = 1482580822705149338L;

	public ModelInsightData(String port) {
		super(port);
	}
}
