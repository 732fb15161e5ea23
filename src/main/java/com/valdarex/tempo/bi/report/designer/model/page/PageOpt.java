package com.valdarex.tempo.bi.report.designer.model.page;

/**
 * 分页：单元格向下扩展的每个值(或每 n 行)另起一页
 */
public class PageOpt {

	/** 是否分页 */
	private boolean separatePage;

	/** 每页的行数，0 为按单元格的每个值分页 */
	private int pageSize = 0;

	public boolean getSeparatePage() {
		return separatePage;
	}

	public void setSeparatePage(boolean separatePage) {
		this.separatePage = separatePage;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public boolean hasSeparatePage() {
		return separatePage;
	}
}
