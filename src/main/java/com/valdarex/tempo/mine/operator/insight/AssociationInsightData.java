/*
 * Holds an association node's display result: two nested string tables and a confidence length.
 * Each is set and read through plain accessors with no checks, alongside the port and producer
 * metadata kept by InsightData.
 */
package com.valdarex.tempo.mine.operator.insight;

import java.util.ArrayList;

public class AssociationInsightData extends InsightData{
	private static final long serialVersionUID = 5210692217285616980L;
	private ArrayList<ArrayList<String>> webNodeData;

	private ArrayList<ArrayList<String>> tableData;

	/**
	 * This is a boxed Integer, so it stays null until setConfidenceDataLength is called.
	 */
	private  Integer confidenceDataLength;

	public AssociationInsightData() {
		super();
	}
	public AssociationInsightData(String port) {
		super(port);
	}
	public ArrayList<ArrayList<String>> getWebNodeData() {
		return webNodeData;
	}

	public void setWebNodeData(ArrayList<ArrayList<String>> webNodeData) {
		this.webNodeData = webNodeData;
	}

	public ArrayList<ArrayList<String>> getTableData() {
		return tableData;
	}

	public void setTableData(ArrayList<ArrayList<String>> tableData) {
		this.tableData = tableData;
	}
	public Integer getConfidenceDataLength() {
		return confidenceDataLength;
	}

	public void setConfidenceDataLength(Integer confidenceDataLength) {
		this.confidenceDataLength = confidenceDataLength;
	}

}
