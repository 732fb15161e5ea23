package com.valdarex.tempo.datasource.type.hive.resultset;

import com.valdarex.tempo.datasource.adapter.MemoryResultSet;

import java.util.List;

/**
 * Hive 的表(多个库或去掉 Presto 视图后): 适配器整理出的行, 按给出的列名读取.
 */
public class HiveResultSet extends MemoryResultSet {

	public HiveResultSet(List<Object[]> rows, String[] columnNames) {
		super(rows, columnNames);
	}
}
