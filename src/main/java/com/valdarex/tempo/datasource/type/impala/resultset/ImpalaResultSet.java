package com.valdarex.tempo.datasource.type.impala.resultset;

import com.valdarex.tempo.datasource.adapter.MemoryResultSet;

import java.util.List;

/**
 * Impala 多个库的表: 适配器整理出的行, 按给出的列名读取.
 */
public class ImpalaResultSet extends MemoryResultSet {

	public ImpalaResultSet(List<Object[]> rows, String[] columnNames) {
		super(rows, columnNames);
	}
}
