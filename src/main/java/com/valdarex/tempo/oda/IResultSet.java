package com.valdarex.tempo.oda;

/**
 * 逐行读取的查询结果.
 */
public interface IResultSet {

	boolean next() throws ODAException;

	/** 按列名(查询结果的列标签)取当前行的值 */
	Object getObject(String columnName) throws ODAException;

	Object getObject(int index) throws ODAException;

	IResultMetaData getMetaData() throws ODAException;

	void close() throws ODAException;
}
