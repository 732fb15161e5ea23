package com.valdarex.tempo.oda;

/**
 * 一条查询语句.
 */
public interface IStatement {

	IResultSet executeQuery(String sql) throws ODAException;

	void close() throws ODAException;
}
