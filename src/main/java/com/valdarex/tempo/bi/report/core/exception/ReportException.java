package com.valdarex.tempo.bi.report.core.exception;

/**
 * 报表生成的错误，消息给用户看
 */
public class ReportException extends Exception {

	private static final long serialVersionUID = 1L;

	public ReportException(String message) {
		super(message);
	}
}
