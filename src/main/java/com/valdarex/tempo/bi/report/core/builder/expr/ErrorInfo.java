package com.valdarex.tempo.bi.report.core.builder.expr;

/**
 * 表达式的一个错误：行、列(从0开始的字符位置)与消息
 */
public class ErrorInfo {

	private final int line;

	private final int column;

	private final String msg;

	public ErrorInfo(int line, int column, String msg) {
		this.line = line;
		this.column = column;
		this.msg = msg;
	}

	public int getLine() {
		return line;
	}

	public int getColumn() {
		return column;
	}

	public String getMsg() {
		return msg;
	}
}
