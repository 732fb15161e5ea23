/*
 * Stand-in for an Aspose.Words document (com.aspose.words.Document), served by no package registry:
 * an Apache POI Word document (XWPF), saved as .docx.
 */
package com.aspose.words;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.xwpf.usermodel.XWPFDocument;

public class Document {

	final XWPFDocument doc = new XWPFDocument();

	public void save(OutputStream stream, int saveFormat) throws IOException {
		if (saveFormat != SaveFormat.DOCX) {
			throw new IllegalArgumentException("Only SaveFormat.DOCX is written: " + saveFormat);
		}
		doc.write(stream);
	}
}
