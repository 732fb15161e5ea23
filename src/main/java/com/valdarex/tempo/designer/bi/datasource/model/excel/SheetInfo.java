package com.valdarex.tempo.designer.bi.datasource.model.excel;

import java.util.ArrayList;
import java.util.List;

/**
 * 读出的一个Sheet页：从第一行起的各行文本(都补齐到列数，空单元格为"")，第一行的列名，各列类型。
 * firstRowNum 是第一个非空行的下标(从0开始)，lastRowNum 是行数，lastColNum 是列数。
 */
public class SheetInfo {

	private String sheetName;

	private int firstRowNum = -1;

	private int lastColNum;

	private final List<List<String>> dataList = new ArrayList<>();

	private final List<String> columnNames = new ArrayList<>();

	private final List<String> columnTypes = new ArrayList<>();

	public SheetInfo(String sheetName) {
		this.sheetName = sheetName;
	}

	public String getSheetName() {
		return sheetName;
	}

	public int getFirstRowNum() {
		return firstRowNum;
	}

	public void setFirstRowNum(int firstRowNum) {
		this.firstRowNum = firstRowNum;
	}

	public int getLastRowNum() {
		return dataList.size();
	}

	public int getLastColNum() {
		return lastColNum;
	}

	public void setLastColNum(int lastColNum) {
		this.lastColNum = lastColNum;
	}

	public List<List<String>> getDataList() {
		return dataList;
	}

	public List<String> getColumnNames() {
		return columnNames;
	}

	public List<String> getColumnTypes() {
		return columnTypes;
	}
}
