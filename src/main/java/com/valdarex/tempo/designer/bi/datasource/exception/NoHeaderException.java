package com.valdarex.tempo.designer.bi.datasource.exception;

/**
 * Sheet页第一行没有标题
 */
public class NoHeaderException extends ExcelResolveException {

	private static final long serialVersionUID = 1L;

	public NoHeaderException(com.valdarex.tempo.designer.bi.datasource.model.excel.SheetInfo sheet) {
		super(String.format("Sheet页\"%s\"没有标题行，请在第一行填写列名", sheet.getSheetName()));
	}
}
