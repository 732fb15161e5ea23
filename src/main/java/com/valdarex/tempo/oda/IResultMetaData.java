package com.valdarex.tempo.oda;

/**
 * 查询结果的列: 序号从 1 起.
 */
public interface IResultMetaData {

	int getColumnCount() throws ODAException;

	/** 列名(列标签) */
	String getColumnName(int index) throws ODAException;

	/** java.sql.Types */
	int getColumnType(int index) throws ODAException;
}
