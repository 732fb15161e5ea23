package com.valdarex.tempo.oda;

/**
 * 数据源的一个连接(取自连接池), 用完须关闭.
 */
public interface IConnection {

	IStatement createStatement() throws ODAException;

	void close() throws ODAException;
}
