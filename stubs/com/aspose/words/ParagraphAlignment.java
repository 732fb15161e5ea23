/*
 * Stand-in for Aspose.Words' paragraph alignments (com.aspose.words.ParagraphAlignment), served by
 * no package registry; ParagraphFormat hands them on to Apache POI's alignments.
 */
package com.aspose.words;

public final class ParagraphAlignment {

	public static final int LEFT = 0;
	public static final int CENTER = 1;
	public static final int RIGHT = 2;
	public static final int JUSTIFY = 3;

	private ParagraphAlignment() {
	}
}
