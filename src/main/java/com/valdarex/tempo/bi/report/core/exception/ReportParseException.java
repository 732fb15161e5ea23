package com.valdarex.tempo.bi.report.core.exception;

/**
 * 单元格表达式的解析错误
 */
public class ReportParseException extends ReportException {

	private static final long serialVersionUID = 1L;

	public ReportParseException(String message) {
		super(message);
	}
}
