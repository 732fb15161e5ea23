package com.valdarex.tempo.designer.bi.datasource.exception;

/**
 * Sheet页列数过多
 */
public class TooMuchColsException extends ExcelResolveException {

	private static final long serialVersionUID = 1L;

	public TooMuchColsException(String sheetName, int max) {
		super(String.format("Sheet页\"%s\"的列数超过%s列", sheetName, max));
	}
}
