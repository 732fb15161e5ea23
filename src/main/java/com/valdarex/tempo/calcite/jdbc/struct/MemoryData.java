package com.valdarex.tempo.calcite.jdbc.struct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 读入内存的数据：库名到库，库中的表，表的列与行(各值为读到的文本)。{@link MemorySchema} 把它交给 Calcite 查询。
 */
public class MemoryData {

	private final Map<String, Database> map = new HashMap<String, Database>();

	public Map<String, Database> getMAP() {
		return map;
	}

	public static class Database {
		public List<Table> tables = new ArrayList<Table>();
	}

	public static class Table {
		public String tableName;
		public List<Column> columns = new ArrayList<Column>();
		/** the rows, each with one text per column */
		public List<List<String>> data = new ArrayList<List<String>>();
	}

	public static class Column {
		public String name;
		public ColumnType type;
	}

	/** a column's type (string, number/double, int/integer, long, boolean, date/datetime) and its date format */
	public static class ColumnType {
		public final String type;
		public final String format;

		public ColumnType(String type, String format) {
			this.type = type == null ? "string" : type.toLowerCase();
			this.format = format;
		}
	}
}
