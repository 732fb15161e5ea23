/*
 * Extends the base insight data with two LDA values, a topic distribution table and a model name,
 * each reached through a plain getter and setter. Both are null until set.
 */
package com.valdarex.tempo.com.valdarex.tempo.mine.cloud.textmining.lda;

import com.valdarex.tempo.mine.cloud.textmining.TextMiningInsightData;

import java.util.ArrayList;

public class TextMiningLdaInsightData extends  TextMiningInsightData {

	private static final long serialVersionUID = 1761781273020300636L;
	
	/**
	 * 主题分布表
	 */
	private ArrayList<ArrayList<String>> topicDfTable;
	
	private String modelName;
	
	public TextMiningLdaInsightData() {
		super();
	}
	
	public TextMiningLdaInsightData(String port) {
		super(port);
	}

	/**
	 * @return the topicDfTable
	 */
	public ArrayList<ArrayList<String>> getTopicDfTable() {
		// Returns the stored list itself, so changes made by the caller alter this object's table.
		return topicDfTable;
	}

	/**
	 * @param topicDfTable the topicDfTable to set
	 */
	public void setTopicDfTable(ArrayList<ArrayList<String>> topicDfTable) {
		this.topicDfTable = topicDfTable;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}	
	
}
