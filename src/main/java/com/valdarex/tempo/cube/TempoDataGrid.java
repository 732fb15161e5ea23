package com.valdarex.tempo.cube;

import com.valdarex.tempo.bean.ExecuteProcessBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;

/**
 * 按行存放的查询结果: 每行为列名到值的 TreeMap, columnNames 保留查询结果的列序.
 * process 记录产生它的 SQL 与耗时(页面的执行过程).
 */
public class TempoDataGrid extends ArrayList<TreeMap<String, Object>> {

	private static final long serialVersionUID = 4137418927374624361L;

	private String[] columnNames = new String[0];

	private ExecuteProcessBean process;

	public TempoDataGrid() {
	}

	public TempoDataGrid(String[] columnNames, Collection<TreeMap<String, Object>> rows) {
		super(rows);
		this.columnNames = columnNames;
	}

	public String[] getColumnNames() {
		return columnNames;
	}

	public void setColumnNames(String[] columnNames) {
		this.columnNames = columnNames;
	}

	public int getRowNum() {
		return size();
	}

	public int getRowCount() {
		return size();
	}

	/** 只留前 num 行 */
	public void limit(Integer num) {
		if (num != null && num >= 0 && num < size()) {
			subList(num, size()).clear();
		}
	}

	public ExecuteProcessBean getProcess() {
		return process;
	}

	public void setProcess(ExecuteProcessBean process) {
		this.process = process;
	}
}
