/*
 * Insight data that also carries a tabular result, as rows of string cells. The constructors only
 * forward to InsightData.
 */
package com.valdarex.tempo.mine.cloud.script;

import com.valdarex.tempo.mine.operator.insight.InsightData;

import java.util.ArrayList;
import java.util.List;

public class TensorFlowInsightData extends InsightData {
	
	private static final long serialVersionUID = 1L;
	
	public TensorFlowInsightData() {
		super();
	}
	public TensorFlowInsightData(String port, String portLabel) {
		super(port, portLabel);
	}
	public TensorFlowInsightData(String port) {
		super(port);
	}
	
	private List<ArrayList<String>> resultDataset;

	public List<ArrayList<String>> getResultDataset() {
		return resultDataset;
	}

	/**
	 * Stores the given list itself, so later changes to it show through the getter.
	 */
	public void setResultDataset(List<ArrayList<String>> resultDataset) {
		this.resultDataset = resultDataset;
	}
	
}
