package com.valdarex.tempo.datasource.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * ClassName: CacheTempoDataGrid 
 * @Description: 重新定义一个dataGrid对象 主要用于缓存dataGrid中的数据
 */
public class CacheTempoDataGrid implements Serializable {

	private static final long serialVersionUID = 1L;

	//存放列字段名称 也就是key集合
	private String[] columnNames = null;
	//存放数据 
	private List<TreeMap<String, Object>> data = new ArrayList<TreeMap<String, Object>>();
	/**
	 * @return the columnNames
	 */
	public String[] getColumnNames() {
		// Null until setColumnNames is called.
		return columnNames;
	}
	/**
	 * @param columnNames the columnNames to set
	 */
	public void setColumnNames(String[] columnNames) {
		this.columnNames = columnNames;
	}
	/**
	 * @return the data
	 */
	public List<TreeMap<String, Object>> getData() {
		// Returns the held list itself, so rows added by callers change this grid. Each row is a
		// TreeMap, so its keys iterate in sorted order rather than column order.
		return data;
	}
	/**
	 * @param data the data to set
	 */
	public void setData(List<TreeMap<String, Object>> data) {
		this.data = data;
	}

}
