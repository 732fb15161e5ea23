package com.valdarex.tempo.designer.bi.datasource.exception;

/**
 * Sheet页没有数据行
 */
public class SheetNoDataException extends ExcelResolveException {

	private static final long serialVersionUID = 1L;

	public SheetNoDataException(String sheetName) {
		super(String.format("Sheet页\"%s\"没有数据", sheetName));
	}
}
