package com.valdarex.tempo.datasource.adapter.impl;

import com.valdarex.tempo.datasource.adapter.MemoryResultSet;

import java.util.List;

/**
 * Oracle 同义词的字段: 适配器整理出的行, 按给出的列名读取.
 */
public class OracleSqlResultSet extends MemoryResultSet {

	public OracleSqlResultSet(List<Object[]> rows, String[] columnNames) {
		super(rows, columnNames);
	}
}
