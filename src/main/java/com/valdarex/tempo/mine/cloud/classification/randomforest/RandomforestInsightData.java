/*
 * Extends the classification insight data with one string field, treeString, read and written
 * through a plain getter and setter.
 */
package com.valdarex.tempo.mine.cloud.classification.randomforest;

import com.valdarex.tempo.mine.cloud.classification.Insight.ClassificationInsightData;

public class RandomforestInsightData extends ClassificationInsightData {

	/**
	 * Stays null until setTreeString is called, since neither constructor assigns it.
	 */
	private String treeString;

	public RandomforestInsightData() {
		super();
	}

	public RandomforestInsightData(String port) {
		super(port);
	}

	public String getTreeString() {
		return this.treeString;
	}

	public void setTreeString(String treeString) {
		this.treeString = treeString;
	}
}
