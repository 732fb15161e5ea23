/*
 * Carries a dataset result: a table of string rows, two lists of statistic rows, and row and
 * column counts, each stored exactly as handed to its setter. The class keeps its own type and
 * nodeConfigId fields and overrides the base accessors to use them. Values set through an instance
 * of this class therefore land here, not in the same-named base fields.
 */
package com.valdarex.tempo.mine.operator.insight;

import java.util.ArrayList;
import java.util.List;

public class DatasetInsightData  extends InsightData {

	private static final long serialVersionUID = -8472472784532692475L;
	private String type;
	private String nodeConfigId;
	private List<ArrayList<String>> resultTableData;
	private List<List<Object>> resultStatisticData;
	private List<List<Object>> resultStatisticDataNom;
	/**
	 * This is a long, so row counts beyond int range fit, while columnNum stays an int.
	 */
	private long rowNum;
	private int columnNum;
	
	public DatasetInsightData(String port){
		super(port);
	}
	/**
	 * Runs the implicit base constructor, so port is null and lastUpdated is never stamped, unlike
	 * the port constructor.
	 */
	public DatasetInsightData(){
		
	}
	public List<List<Object>> getResultStatisticDataNom() {
		return resultStatisticDataNom;
	}

	public void setResultStatisticDataNom(
			List<List<Object>> resultStatisticDataNom) {
		this.resultStatisticDataNom = resultStatisticDataNom;
	}


	public List<ArrayList<String>> getResultTableData() {
		return resultTableData;
	}

	public void setResultTableData(List<ArrayList<String>> resultTableData) {
		this.resultTableData = resultTableData;
	}

	public List<List<Object>> getResultStatisticData() {
		return resultStatisticData;
	}

	public void setResultStatisticData(List<List<Object>> resultStatisticData) {
		this.resultStatisticData = resultStatisticData;
	}


	@Override
	public String getType() {
		return type;
	}

	@Override
	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String getNodeConfigId() {
		return nodeConfigId;
	}

	@Override
	public void setNodeConfigId(String nodeConfigId) {
		this.nodeConfigId = nodeConfigId;
	}



	public long getRowNum() {
		return rowNum;
	}

	public void setRowNum(long rowNum) {
		this.rowNum = rowNum;
	}

	public int getColumnNum() {
		return columnNum;
	}

	public void setColumnNum(int columnNum) {
		this.columnNum = columnNum;
	}
	
	
	
}
