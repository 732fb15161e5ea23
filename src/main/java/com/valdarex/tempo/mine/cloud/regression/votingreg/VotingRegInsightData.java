/*
 * Insight payload that adds a list of nested insight entries to the inherited classification
 * insight data, with a port constructor that delegates to the parent.
 */
package com.valdarex.tempo.mine.cloud.regression.votingreg;

import com.valdarex.tempo.mine.cloud.classification.Insight.ClassificationInsightData;
import com.valdarex.tempo.mine.operator.insight.InsightData;

import java.util.List;

public class VotingRegInsightData extends ClassificationInsightData {

	private static final long serialVersionUID = 4623146160629755787L;

	/**
	 * Stored by reference exactly as given to the setter, so callers share the same list; it stays
	 * null until the setter is called.
	 */
	private List<InsightData> InsightDataList;

	public VotingRegInsightData() {
	}

	public VotingRegInsightData(String port) {
		super(port);
	}

	public List<InsightData> getInsightDataList() {
		return InsightDataList;
	}

	public void setInsightDataList(List<InsightData> insightDataList) {
		InsightDataList = insightDataList;
	}

}
