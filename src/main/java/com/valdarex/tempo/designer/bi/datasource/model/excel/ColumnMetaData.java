package com.valdarex.tempo.designer.bi.datasource.model.excel;

import java.io.Serializable;

/**
 * Sheet页的一列：标题(name)、生成的表字段名(columnName)、类型(STRING/DOUBLE/DATE/TIMESTAMP)
 */
public class ColumnMetaData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String sheetId;

	private int colIndex;

	private String name;

	private String columnName;

	private String type;

	/** the name was made from the column letter, the sheet had none usable */
	private boolean generatedName;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSheetId() {
		return sheetId;
	}

	public void setSheetId(String sheetId) {
		this.sheetId = sheetId;
	}

	public int getColIndex() {
		return colIndex;
	}

	public void setColIndex(int colIndex) {
		this.colIndex = colIndex;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isGeneratedName() {
		return generatedName;
	}

	public void setGeneratedName(boolean generatedName) {
		this.generatedName = generatedName;
	}
}
