package com.valdarex.tempo.bi.report.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 报表模板：各行单元格
 */
public class Sheet {

	private String id;

	private Integer version;

	/** 有填报组件 */
	private boolean isDataFill;

	private List<Row> rows = new ArrayList<Row>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public boolean getIsDataFill() {
		return isDataFill;
	}

	public void setIsDataFill(boolean isDataFill) {
		this.isDataFill = isDataFill;
	}

	public List<Row> getRows() {
		return rows;
	}

	public void setRows(List<Row> rows) {
		this.rows = rows;
	}

	public void addRow(Row row) {
		rows.add(row);
	}
}
