package com.valdarex.tempo.designer.bi.datasource.model.excel;

import java.io.Serializable;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * 一个Sheet页的导入配置：目标表名、是否选中、标题行、数据起始行与起始列(从1开始)及各列
 */
public class SheetMetaData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String name;

	private String tablename;

	private boolean selected;

	private boolean hasHeaderLine;

	private int sheetIndex;

	private int dataLineStartIndex = 1;

	private int dataColumStartIndex = 1;

	private List<ColumnMetaData> columns;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTablename() {
		return tablename;
	}

	public void setTablename(String tablename) {
		this.tablename = tablename;
	}

	public boolean getSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean getHasHeaderLine() {
		return hasHeaderLine;
	}

	public void setHasHeaderLine(boolean hasHeaderLine) {
		this.hasHeaderLine = hasHeaderLine;
	}

	public int getSheetIndex() {
		return sheetIndex;
	}

	public void setSheetIndex(int sheetIndex) {
		this.sheetIndex = sheetIndex;
	}

	public int getDataLineStartIndex() {
		return dataLineStartIndex;
	}

	public void setDataLineStartIndex(int dataLineStartIndex) {
		this.dataLineStartIndex = dataLineStartIndex;
	}

	public int getDataColumStartIndex() {
		return dataColumStartIndex;
	}

	public void setDataColumStartIndex(int dataColumStartIndex) {
		this.dataColumStartIndex = dataColumStartIndex;
	}

	/** the same start column, under the name the writers of the table use */
	@JsonIgnore
	public int getDataColumnStartIndex() {
		return dataColumStartIndex;
	}

	public List<ColumnMetaData> getColumns() {
		return columns;
	}

	public void setColumns(List<ColumnMetaData> columns) {
		this.columns = columns;
	}
}
