package com.valdarex.tempo.datasource.adapter;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import org.h2.tools.SimpleResultSet;

/**
 * 内存中的结果集: 适配器自己查出或整理的元数据行(Object[], 与列名一一对应)以 java.sql.ResultSet 交出,
 * 调用方按列名读取, 与驱动的元数据结果集一样. 列不声明具体类型, 取值为行中的对象.
 */
public class MemoryResultSet extends SimpleResultSet {

	public MemoryResultSet(List<Object[]> rows, String[] columnNames) {
		for (String name : columnNames) {
			addColumn(name, Types.JAVA_OBJECT, 0, 0);
		}
		if (rows != null) {
			for (Object[] row : rows) {
				Object[] values = new Object[columnNames.length];
				System.arraycopy(row, 0, values, 0, Math.min(row.length, values.length));
				addRow(values);
			}
		}
	}

	/** 读出另一结果集的全部列与行并关闭它 */
	public MemoryResultSet(ResultSet source) throws SQLException {
		try {
			ResultSetMetaData meta = source.getMetaData();
			int count = meta.getColumnCount();
			for (int i = 1; i <= count; i++) {
				addColumn(meta.getColumnLabel(i), meta.getColumnType(i), meta.getColumnTypeName(i),
						meta.getPrecision(i), meta.getScale(i));
			}
			while (source.next()) {
				Object[] row = new Object[count];
				for (int i = 1; i <= count; i++) {
					row[i - 1] = source.getObject(i);
				}
				addRow(row);
			}
		} finally {
			source.close();
		}
	}
}
