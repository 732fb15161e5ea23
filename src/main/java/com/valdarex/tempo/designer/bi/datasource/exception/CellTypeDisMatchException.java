package com.valdarex.tempo.designer.bi.datasource.exception;

/**
 * 单元格类型与列类型不一致
 */
public class CellTypeDisMatchException extends ExcelResolveException {

	private static final long serialVersionUID = 1L;

	public CellTypeDisMatchException(String sheetName, String cell) {
		super(String.format("Sheet页\"%s\"的单元格%s与列的类型不一致", sheetName, cell));
	}
}
