/*
 * Adds one string-to-string map to the inherited classification insight data, and both
 * constructors just delegate to the superclass.
 */
package com.valdarex.tempo.com.valdarex.tempo.mine.cloud.classification.gbtclassification;

import com.valdarex.tempo.mine.cloud.classification.Insight.ClassificationInsightData;

import java.util.Map;

public class GBDTClassificationInsightData extends ClassificationInsightData {

	private static final long serialVersionUID = 1L;
	/**
	 * Null until setTreeString runs, and the setter keeps the caller's own map, so the caller's
	 * later edits show through here.
	 */
	private Map<String, String> treeString;

	public GBDTClassificationInsightData() {
		super();
	}

	public GBDTClassificationInsightData(String port) {
		super(port);
	}

	public Map<String, String> getTreeString() {
		return treeString;
	}

	public void setTreeString(Map<String, String> treeString) {
		this.treeString = treeString;
	}

}
