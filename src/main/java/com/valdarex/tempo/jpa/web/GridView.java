package com.valdarex.tempo.jpa.web;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 分页查询结果，按jqGrid的json格式输出：page当前页，total总页数，records总记录数，rows当前页数据
 */
public class GridView implements Serializable {
	private static final long serialVersionUID = 1L;
	private int pageSize;
	private int page = 1;
	private int total;
	private int records;
	private List rows = new ArrayList();

	public GridView() {
	}

	public GridView(int pageSize, int records, List rows) {
		this.pageSize = pageSize;
		this.rows = rows;
		setRecords(records);
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getTotal() {
		return total;
	}

	public int getRecords() {
		return records;
	}

	/**
	 * 设置总记录数，同时按每页数量重算总页数
	 */
	public void setRecords(int records) {
		this.records = records;
		this.total = pageSize > 0 ? (int) ((records + (long) pageSize - 1) / pageSize) : 0;
	}

	public List getRows() {
		return rows;
	}

	public void setRows(List rows) {
		this.rows = rows;
	}
}
