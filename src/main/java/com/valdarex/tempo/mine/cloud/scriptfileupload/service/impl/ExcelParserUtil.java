package com.valdarex.tempo.mine.cloud.scriptfileupload.service.impl;

import org.apache.poi.ss.usermodel.Cell;

/**
 * Cell values of an uploaded xls sheet.
 */
public class ExcelParserUtil {

	/**
	 * The cell's value as the example-data reader reads it; dealDate drops a midnight time.
	 */
	public static Object getCellData(Cell cell, Boolean dealDate) {
		return com.valdarex.tempo.mine.cloud.io.exampledata.service.impl.ExcelParserUtil.getCellData(cell, dealDate);
	}
}
