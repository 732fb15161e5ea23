/*
 * Adds one text field to the parent classification insight data, held by a plain getter and
 * setter, and both constructors defer to the parent's matching constructor.
 */
package com.valdarex.tempo.com.valdarex.tempo.mine.cloud.dp.sort;

import com.valdarex.tempo.mine.cloud.classification.Insight.ClassificationInsightData;

public class C50TreeClassificationInsightData extends ClassificationInsightData {
	private static final long serialVersionUID = -2460214936957261996L;
	/**
	 * Stays null until setTreeString is called, and the setter stores whatever it receives without
	 * checks.
	 */
	private String treeString;
	
	public C50TreeClassificationInsightData(){
		super();
	}
	
	public C50TreeClassificationInsightData(String port){
		super(port);
	}
	
	public String getTreeString() {
		return treeString;
	}

	public void setTreeString(String treeString) {
		this.treeString = treeString;
	}
}
