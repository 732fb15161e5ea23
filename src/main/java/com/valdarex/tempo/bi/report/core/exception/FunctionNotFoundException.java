package com.valdarex.tempo.bi.report.core.exception;

/**
 * 表达式调用了没有的函数
 */
public class FunctionNotFoundException extends ReportParseException {

	private static final long serialVersionUID = 1L;

	public FunctionNotFoundException(String function) {
		super("Function [" + function + "] is not found");
	}
}
