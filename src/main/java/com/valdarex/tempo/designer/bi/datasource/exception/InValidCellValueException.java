package com.valdarex.tempo.designer.bi.datasource.exception;

/**
 * 单元格的值不合法
 */
public class InValidCellValueException extends ExcelResolveException {

	private static final long serialVersionUID = 1L;

	public InValidCellValueException(String sheetName, String cell) {
		super(String.format("Sheet页\"%s\"的单元格%s的值不合法", sheetName, cell));
	}
}
