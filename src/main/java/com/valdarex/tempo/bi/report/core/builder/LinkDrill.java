package com.valdarex.tempo.bi.report.core.builder;

import com.valdarex.tempo.bi.report.core.model.Cell;

import java.util.HashMap;
import java.util.Map;

/**
 * 链接与下钻：有链接或下钻的单元格的各级父格，它们在展开后的值作为点击时的参数
 */
public class LinkDrill {

	private Map<String, Cell> linkDrillRelCell = new HashMap<String, Cell>();

	public Map<String, Cell> getLinkDrillRelCell() {
		return linkDrillRelCell;
	}

	public void setLinkDrillRelCell(Map<String, Cell> linkDrillRelCell) {
		this.linkDrillRelCell = linkDrillRelCell;
	}
}
