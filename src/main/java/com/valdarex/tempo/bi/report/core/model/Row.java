package com.valdarex.tempo.bi.report.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 报表模板的一行单元格
 */
public class Row {

	private List<Cell> cells = new ArrayList<Cell>();

	public List<Cell> getCells() {
		return cells;
	}

	public void setCells(List<Cell> cells) {
		this.cells = cells;
	}

	public void addCell(Cell cell) {
		cells.add(cell);
	}
}
