package com.valdarex.tempo.bi.report.designer.model.order;

/**
 * 分组单元格的排序：none、asc、desc
 */
public class SortOpt {

	private String sortType = "none";

	public String getSortType() {
		return sortType;
	}

	public void setSortType(String sortType) {
		this.sortType = sortType;
	}
}
