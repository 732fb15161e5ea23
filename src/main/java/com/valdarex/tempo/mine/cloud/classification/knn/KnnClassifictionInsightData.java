/*
 * Adds one field to the parent classification insight data: a table of string rows that callers
 * set and read through plain accessors. Both constructors defer to the parent, one passing a port
 * string.
 */
package com.valdarex.tempo.mine.cloud.classification.knn;

import com.valdarex.tempo.mine.cloud.classification.Insight.ClassificationInsightData;

import java.util.ArrayList;

public class KnnClassifictionInsightData extends ClassificationInsightData {

	private static final long serialVersionUID = 1L;
	/**
	 * Stays null until the setter runs; the setter keeps the caller's list itself, so later
	 * changes to it show here.
	 */
	private ArrayList<ArrayList<String>> modelTableInfo;

	public KnnClassifictionInsightData(String port) {
		super(port);
	}

	public KnnClassifictionInsightData() {
		super();
	}

	public ArrayList<ArrayList<String>> getModelTableInfo() {
		return modelTableInfo;
	}

	public void setModelTableInfo(ArrayList<ArrayList<String>> modelTableInfo) {
		this.modelTableInfo = modelTableInfo;
	}
}
