/*
 * Holds the string codes for the three ways a flow can be served.
 */
package com.valdarex.tempo.designer.mine.type;

public class ServeType {
	//同步执行
	public static final String SYNC_TYPE = "sync";
	//异步执行
	public static final String ASYNC_TYPE = "async";
	//实时计算
	public static final String STREAM_TYPE = "stream";
}
