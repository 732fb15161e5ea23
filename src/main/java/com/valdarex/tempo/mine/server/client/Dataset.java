/*
 * Holds a named table made of column definitions and map-based rows. addRow checks each row
 * against the declared columns unless checkColumn is off, and toJson sends only the rows.
 * MineClient fills one before posting and also builds instances from server replies; there it
 * turns the check off because the columns arrive after the rows.
 */
package com.valdarex.tempo.mine.server.client;

import com.valdarex.tempo.mine.server.client.thrift.exception.IllegalArguementException;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JsonConfig;

public class Dataset {

	private String name;

	private List<Row> rows = null;
	private List<Column> columns = null;
	private long count;

	/**
	 * When true, every key in a row must match a declared column name.
	 */
	private boolean checkColumn = true;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;

	}

	public Dataset(String name) {
		super();
		this.name = name;
		this.columns = new ArrayList<Column>();
		this.rows = new ArrayList<Row>();
	}

	public List<Row> getRows() {
		return rows;
	}

	public void setRows(List<Row> rows) {
		this.rows = rows;
	}

	public List<Column> getColumns() {
		return columns;
	}

	/**
	 * Returns false and adds nothing when the name is null or equals an existing column's name;
	 * the match is case-sensitive, so "a" and "A" can both be added.
	 */
	public boolean AddColumn(Column column) {
		if (column.getName() == null) {
			return false;
		}
		for (Column col : columns) {
			if (col.getName().equals(column.getName())) {
				return false;
			}
		}
		columns.add(column);
		return true;
	}

	public void addRow(Row row) {
		for (String key : row.keySet()) {
			// With checking off, has starts true, so any key passes.
			boolean has = !checkColumn;
			for (Column col : columns) {
				if (col.getName().equals(key)) {
					has = true;
				}
			}
			if (!has) {
				throw new IllegalArguementException("非法列名，列不存在");
			}
		}
		// An empty row has no keys, so it gets through the loop above and is rejected here
		// instead.
		if(row.size()==0){
			throw new RuntimeException("数据行为空");
		}
		rows.add(row);

	}

	public String toJson() {
		JsonConfig config = new JsonConfig();
		// Stops json-lib's default excludes from dropping row keys such as "class".
		config.setIgnoreDefaultExcludes(true);
		return JSONArray.fromObject(rows, config).toString();
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}

	public boolean isCheckColumn() {
		return checkColumn;
	}

	public void setCheckColumn(boolean checkColumn) {
		this.checkColumn = checkColumn;
	}

}
