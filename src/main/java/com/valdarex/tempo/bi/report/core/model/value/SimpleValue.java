package com.valdarex.tempo.bi.report.core.model.value;

/**
 * 文本值
 */
public class SimpleValue implements CellValue {

	private final String text;

	public SimpleValue(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
