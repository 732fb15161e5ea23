/*
 * Stand-in for Aspose.Words' paragraph format of a DocumentBuilder (com.aspose.words.ParagraphFormat),
 * served by no package registry: the alignment of the paragraphs the builder writes next, as Apache
 * POI's alignment.
 */
package com.aspose.words;

public class ParagraphFormat {

	private int alignment = ParagraphAlignment.LEFT;

	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	org.apache.poi.xwpf.usermodel.ParagraphAlignment toPoi() {
		switch (alignment) {
		case ParagraphAlignment.CENTER:
			return org.apache.poi.xwpf.usermodel.ParagraphAlignment.CENTER;
		case ParagraphAlignment.RIGHT:
			return org.apache.poi.xwpf.usermodel.ParagraphAlignment.RIGHT;
		case ParagraphAlignment.JUSTIFY:
			return org.apache.poi.xwpf.usermodel.ParagraphAlignment.BOTH;
		default:
			return org.apache.poi.xwpf.usermodel.ParagraphAlignment.LEFT;
		}
	}
}
