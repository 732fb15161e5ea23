package com.valdarex.tempo.calcite.jdbc.struct;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.calcite.DataContext;
import org.apache.calcite.linq4j.Enumerable;
import org.apache.calcite.linq4j.Linq4j;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.schema.ScannableTable;
import org.apache.calcite.schema.Table;
import org.apache.calcite.schema.impl.AbstractSchema;
import org.apache.calcite.schema.impl.AbstractTable;
import org.apache.calcite.sql.type.SqlTypeName;

/**
 * 内存数据的一个库：其中每张表是可扫描的 Calcite 表，列按其类型把读到的文本转成值
 * (数值、整数、布尔，日期按格式转成时间戳；转不了的为 null)。
 */
public class MemorySchema extends AbstractSchema {

	private final MemoryData data;

	private final String name;

	public MemorySchema(MemoryData data, String name) {
		this.data = data;
		this.name = name;
	}

	@Override
	protected Map<String, Table> getTableMap() {
		Map<String, Table> tables = new HashMap<String, Table>();
		MemoryData.Database db = data.getMAP().get(name);
		if (db != null) {
			for (MemoryData.Table table : db.tables) {
				tables.put(table.tableName, new MemoryTable(table));
			}
		}
		return tables;
	}

	private static SqlTypeName sqlType(MemoryData.ColumnType type) {
		switch (type.type) {
		case "number":
		case "double":
		case "float":
		case "decimal":
			return SqlTypeName.DOUBLE;
		case "int":
		case "integer":
			return SqlTypeName.INTEGER;
		case "long":
		case "bigint":
			return SqlTypeName.BIGINT;
		case "boolean":
			return SqlTypeName.BOOLEAN;
		case "date":
		case "datetime":
		case "timestamp":
			return SqlTypeName.TIMESTAMP;
		default:
			return SqlTypeName.VARCHAR;
		}
	}

	private static Object value(String text, SqlTypeName type, MemoryData.ColumnType columnType) {
		if (text == null) {
			return null;
		}
		if (type == SqlTypeName.VARCHAR) {
			return text;
		}
		String s = text.trim();
		if (s.isEmpty() || "null".equals(s)) {
			return null;
		}
		try {
			switch (type) {
			case DOUBLE:
				return new BigDecimal(s).doubleValue();
			case INTEGER:
				return new BigDecimal(s).intValue();
			case BIGINT:
				return new BigDecimal(s).longValue();
			case BOOLEAN:
				return Boolean.valueOf(s);
			case TIMESTAMP:
				String format = columnType.format == null ? (s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd")
						: columnType.format;
				// Calcite holds a TIMESTAMP as its wall-clock time counted in UTC
				SimpleDateFormat dateFormat = new SimpleDateFormat(format);
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				return dateFormat.parse(s).getTime();
			default:
				return s;
			}
		} catch (NumberFormatException | ParseException e) {
			return null;
		}
	}

	private static final class MemoryTable extends AbstractTable implements ScannableTable {
		private final MemoryData.Table table;

		MemoryTable(MemoryData.Table table) {
			this.table = table;
		}

		@Override
		public RelDataType getRowType(RelDataTypeFactory typeFactory) {
			RelDataTypeFactory.Builder builder = typeFactory.builder();
			for (MemoryData.Column column : table.columns) {
				builder.add(column.name, typeFactory.createTypeWithNullability(
						typeFactory.createSqlType(sqlType(column.type)), true));
			}
			return builder.build();
		}

		@Override
		public Enumerable<Object[]> scan(DataContext root) {
			List<Object[]> rows = new ArrayList<Object[]>();
			int n = table.columns.size();
			for (List<String> line : table.data) {
				Object[] row = new Object[n];
				for (int i = 0; i < n && i < line.size(); i++) {
					MemoryData.ColumnType type = table.columns.get(i).type;
					row[i] = value(line.get(i), sqlType(type), type);
				}
				rows.add(row);
			}
			return Linq4j.asEnumerable(rows);
		}
	}
}
