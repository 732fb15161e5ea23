package com.valdarex.tempo.datasource.type.presto.adapter;

import com.valdarex.tempo.datasource.adapter.MemoryResultSet;

import java.util.ArrayList;
import java.util.List;

/**
 * SHOW 出的表, 以 getTables 的列交出: TABLE_CAT、TABLE_SCHEM、TABLE_NAME、TABLE_TYPE(TABLE)、REMARKS(空).
 */
public class PrestoTableResultSet extends MemoryResultSet {

	private static final String[] NAMES = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS" };

	public PrestoTableResultSet(List<PrestoTableModel> tables) {
		super(toRows(tables), NAMES);
	}

	private static List<Object[]> toRows(List<PrestoTableModel> tables) {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (PrestoTableModel t : tables) {
			rows.add(new Object[] { t.getCatalog(), t.getSchema_name(), t.getTable_name(), "TABLE", null });
		}
		return rows;
	}
}
