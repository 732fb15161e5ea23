package com.valdarex.tempo.designer.bi.datasource.exception;

/**
 * 数据起始行超出Sheet页的行
 */
public class StartLineException extends ExcelResolveException {

	private static final long serialVersionUID = 1L;

	public StartLineException(String sheetName) {
		super(String.format("Sheet页\"%s\"数据起始行超过Sheet数据的最大行数", sheetName));
	}
}
