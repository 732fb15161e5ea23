package com.valdarex.tempo.datasource.type.sparkSqlDs.resultset;

import com.valdarex.tempo.datasource.adapter.MemoryResultSet;

import java.util.List;

/**
 * Spark SQL 的库、表与字段: 适配器整理出的行, 按给出的列名读取.
 */
public class SparkSqlResultSet extends MemoryResultSet {

	public SparkSqlResultSet(List<Object[]> rows, String[] columnNames) {
		super(rows, columnNames);
	}
}
