package com.valdarex.tempo.datasource.adapter;

/**
 * JDBC 类型(java.sql.Types)与平台字段类型(DBInfoUtil.DATA_TYPE_*)之间的转换.
 */
public interface ITypeSupporter {

	/** 该 JDBC 类型是否可用 */
	boolean isSupportType(Integer jdbcType);

	/** 平台字段类型, 不支持的类型为 null */
	String convert(Integer jdbcType);
}
