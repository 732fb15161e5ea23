package com.valdarex.tempo.bi.report.core.model.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 报表的数据集：名称(表达式中写作 T名称T)、列与行
 */
public class DataSet {

	private String name;

	private List<Column> columns = new ArrayList<Column>();

	private List<Row> rows = new ArrayList<Row>();

	/** the column of this name, or null */
	public Column getColumnByName(String name) {
		for (Column c : columns) {
			if (c.getName().equals(name)) {
				return c;
			}
		}
		return null;
	}

	/** the position of the column of this name among the columns, or -1 */
	public int indexOf(String name) {
		for (int i = 0; i < columns.size(); i++) {
			if (columns.get(i).getName().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Column> getColumns() {
		return columns;
	}

	public void setColumns(List<Column> columns) {
		this.columns = columns;
	}

	public List<Row> getRows() {
		return rows;
	}

	public void setRows(List<Row> rows) {
		this.rows = rows;
	}
}
