package com.valdarex.tempo.designer.bi.datasource.exception;

/**
 * 数据起始列超出Sheet页的列
 */
public class StartColumnException extends ExcelResolveException {

	private static final long serialVersionUID = 1L;

	public StartColumnException(String sheetName) {
		super(String.format("Sheet页\"%s\"数据起始列超过Sheet数据的最大列数", sheetName));
	}
}
