package com.valdarex.tempo.datasource.type.teradata.adapter;

import com.valdarex.tempo.datasource.adapter.MemoryResultSet;

import java.util.List;

/**
 * 由查询的元数据得到的字段, 每行依次为 TABLE_CAT、TABLE_SCHEM、TABLE_NAME、REMARKS、COLUMN_NAME、DATA_TYPE、
 * TYPE_NAME.
 */
public class TeradataResultSet extends MemoryResultSet {

	private static final String[] NAMES = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "REMARKS", "COLUMN_NAME",
			"DATA_TYPE", "TYPE_NAME" };

	public TeradataResultSet(List<Object[]> rows) {
		super(rows, NAMES);
	}
}
