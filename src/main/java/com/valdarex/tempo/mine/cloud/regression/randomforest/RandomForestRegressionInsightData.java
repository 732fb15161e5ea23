/*
 * Extends the regression insight data with one text field, treeString, read and written through a
 * plain getter and setter.
 */
package com.valdarex.tempo.mine.cloud.regression.randomforest;

import com.valdarex.tempo.mine.cloud.regression.insight.RegressionInsightData;

public class RandomForestRegressionInsightData extends RegressionInsightData {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Stays null until setTreeString is called, including after either constructor.
	 */
	private String treeString;
	
	public RandomForestRegressionInsightData() {
		super();
	}
	
	/**
	 * Hands port to the superclass unchanged.
	 */
	public RandomForestRegressionInsightData(String port) {
		super(port);
	}
	
	public String getTreeString() {
		return treeString;
	}
	public void setTreeString(String treeString) {
		this.treeString = treeString;
	}

}
