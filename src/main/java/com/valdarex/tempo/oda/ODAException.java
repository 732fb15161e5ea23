package com.valdarex.tempo.oda;

/**
 * 访问数据源(连接、元数据、查询)出错; 消息为驱动给出的消息.
 */
public class ODAException extends Exception {

	private static final long serialVersionUID = 5213826418520912376L;

	public ODAException(String message) {
		super(message);
	}

	public ODAException(Exception cause) {
		super(cause.getMessage(), cause);
	}

	public ODAException(String message, Exception cause) {
		super(message, cause);
	}
}
