package com.valdarex.tempo.mine.cloud.io.readdatabank.service.impl;

/**
 * Streaming (SAX) reader of an uploaded xlsx sheet, as the example-data reader parses it.
 */
public class ExcelStreamParser extends com.valdarex.tempo.mine.cloud.io.exampledata.service.impl.ExcelStreamParser {

	public ExcelStreamParser(int firstRow, int lastRow, int typeRow) {
		super(firstRow, lastRow, typeRow);
	}
}
