package com.valdarex.tempo.designer.bi.datasource.exception;

/**
 * 数据区中有合并单元格
 */
public class MergedCellException extends ExcelResolveException {

	private static final long serialVersionUID = 1L;

	public MergedCellException(String sheetName, String cell) {
		super(String.format("Sheet页\"%s\"的单元格%s是合并单元格", sheetName, cell));
	}
}
