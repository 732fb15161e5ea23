package com.valdarex.tempo.datasource.type.presto.adapter;

import com.valdarex.tempo.datasource.adapter.MemoryResultSet;

import java.util.List;

/**
 * desc 出的字段, 每行依次为 TABLE_CAT、TABLE_SCHEM、TABLE_NAME、REMARKS、COLUMN_NAME、DATA_TYPE、TYPE_NAME.
 */
public class PrestoResultSet extends MemoryResultSet {

	static final String[] NAMES = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "REMARKS", "COLUMN_NAME", "DATA_TYPE",
			"TYPE_NAME" };

	public PrestoResultSet(List<Object[]> rows) {
		super(rows, NAMES);
	}
}
