package com.valdarex.tempo.bi.report.core;

/**
 * 单元格的作用范围：从 startCell 到 endCell 的矩形(单元格名，如 A1、C3)
 */
public class Range {

	private String startCell;

	private String endCell;

	public String getStartCell() {
		return startCell;
	}

	public void setStartCell(String startCell) {
		this.startCell = startCell;
	}

	public String getEndCell() {
		return endCell;
	}

	public void setEndCell(String endCell) {
		this.endCell = endCell;
	}
}
