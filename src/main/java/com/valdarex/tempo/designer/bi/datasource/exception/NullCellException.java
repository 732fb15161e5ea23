package com.valdarex.tempo.designer.bi.datasource.exception;

/**
 * 标题单元格为空
 */
public class NullCellException extends ExcelResolveException {

	private static final long serialVersionUID = 1L;

	public NullCellException(String sheetName, String cell) {
		super(String.format("Sheet页\"%s\"的单元格%s为空", sheetName, cell));
	}
}
