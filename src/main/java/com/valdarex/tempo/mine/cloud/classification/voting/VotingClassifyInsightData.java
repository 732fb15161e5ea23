/*
 * Insight data for a voting classifier that adds, on top of the usual classification insight, the
 * insight data of each member classifier, kept as one list.
 */
package com.valdarex.tempo.mine.cloud.classification.voting;

import com.valdarex.tempo.mine.cloud.classification.Insight.ClassificationInsightData;
import com.valdarex.tempo.mine.operator.insight.InsightData;

import java.util.List;

/**
 * insightdata 投票分类用 包含所有子的insightdata
 */
public class VotingClassifyInsightData extends ClassificationInsightData {
	private static final long serialVersionUID = 4623146160629755787L;
	/**
	 * Null until the setter is called, since neither constructor fills it; the setter keeps the
	 * caller's list itself, so later changes to that list show through the getter.
	 */
	private List<InsightData> InsightDataList;

	public VotingClassifyInsightData() {
		super();
	}

	public VotingClassifyInsightData(String port) {
		super(port);

	}

	public List<InsightData> getInsightDataList() {
		return InsightDataList;
	}

	public void setInsightDataList(List<InsightData> insightDataList) {
		InsightDataList = insightDataList;
	}

}
