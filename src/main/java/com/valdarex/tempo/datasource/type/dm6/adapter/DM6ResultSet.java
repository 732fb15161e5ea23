package com.valdarex.tempo.datasource.type.dm6.adapter;

import com.valdarex.tempo.datasource.adapter.MemoryResultSet;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 达梦驱动给出的表: 全部读入内存后关闭驱动的结果集, 调用方按列名读取.
 */
public class DM6ResultSet extends MemoryResultSet {

	public DM6ResultSet(ResultSet source) throws SQLException {
		super(source);
	}
}
