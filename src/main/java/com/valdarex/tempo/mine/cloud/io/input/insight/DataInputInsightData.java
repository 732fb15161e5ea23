/*
 * Serializable InsightData holding a summary of one input data set: its table name, column and row
 * counts, per-type column counts, and the names of all columns and of columns with missing values.
 * Every value, counts included, is stored as a String, so callers format numbers before setting
 * them and parse them after reading. Each field stays null until its setter runs.
 */
package com.valdarex.tempo.mine.cloud.io.input.insight;

import com.valdarex.tempo.mine.operator.insight.InsightData;

public class DataInputInsightData extends InsightData {
	private static final long serialVersionUID = 1L;

	private String tableName;// 输入数据源表名
	private String colNum;// 输入数据源列个数
	private String rowNum;// 输入数据源条数
	private String strNum;// 输入数据源字符串个数
	private String dateNum;// 输入数据源时间列个数
	private String numricNum;// 输入数据源数值列个数
	/**
	 * Both name lists are single Strings, so the caller chooses any separator between names.
	 */
	private String fullColNames; // 所有输入数据集列名
	private String missColNames; // 所有输入数据集缺失列的列名


	public DataInputInsightData() {
		super();
	}

	/**
	 * Forwards port to the InsightData constructor; the no-arg form leaves that value to
	 * InsightData's own defaults.
	 */
	public DataInputInsightData(String port) {
		super(port);
	}
	
	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getColNum() {
		return colNum;
	}

	public void setColNum(String colNum) {
		this.colNum = colNum;
	}

	public String getRowNum() {
		return rowNum;
	}

	public void setRowNum(String rowNum) {
		this.rowNum = rowNum;
	}

	public String getStrNum() {
		return strNum;
	}

	public void setStrNum(String strNum) {
		this.strNum = strNum;
	}

	public String getDateNum() {
		return dateNum;
	}

	public void setDateNum(String dateNum) {
		this.dateNum = dateNum;
	}

	public String getNumricNum() {
		return numricNum;
	}

	public void setNumricNum(String numricNum) {
		this.numricNum = numricNum;
	}


	public String getFullColNames() {
		return fullColNames;
	}

	public void setFullColNames(String fullColNames) {
		this.fullColNames = fullColNames;
	}

	public String getMissColNames() {
		return missColNames;
	}

	public void setMissColNames(String missColNames) {
		this.missColNames = missColNames;
	}

	
}
