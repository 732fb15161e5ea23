/*
 * Stand-in for Aspose.Words' save formats (com.aspose.words.SaveFormat), served by no package
 * registry: the one format the code saves, Word 2007 (.docx), which Apache POI writes.
 */
package com.aspose.words;

public final class SaveFormat {

	public static final int DOCX = 20;

	private SaveFormat() {
	}
}
