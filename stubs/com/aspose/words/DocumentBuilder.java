/*
 * Stand-in for Aspose.Words' DocumentBuilder (com.aspose.words.DocumentBuilder), served by no package
 * registry: writes into the Apache POI document of a Document. insertHtml reads the HTML with the
 * JDK's HTML parser and writes its text as paragraphs (headings, table headers and <b>/<strong> bold),
 * its tables as Word tables and its images given as data: URIs (base64) as pictures; style, script
 * and head contents are left out.
 */
package com.aspose.words;

import static org.apache.poi.xwpf.usermodel.Document.PICTURE_TYPE_GIF;
import static org.apache.poi.xwpf.usermodel.Document.PICTURE_TYPE_JPEG;
import static org.apache.poi.xwpf.usermodel.Document.PICTURE_TYPE_PNG;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

public class DocumentBuilder {

	private final Document document;
	private final PageSetup pageSetup;
	private final ParagraphFormat paragraphFormat = new ParagraphFormat();

	public DocumentBuilder(Document document) {
		this.document = document;
		this.pageSetup = new PageSetup(document.doc);
	}

	public PageSetup getPageSetup() {
		return pageSetup;
	}

	public ParagraphFormat getParagraphFormat() {
		return paragraphFormat;
	}

	public void insertHtml(String html) throws IOException {
		HtmlWriter writer = new HtmlWriter();
		new ParserDelegator().parse(new StringReader(html), writer, true);
		writer.endParagraph();
	}

	/** Writes what the parser reports into the document, paragraph by paragraph. */
	private class HtmlWriter extends HTMLEditorKit.ParserCallback {
		private final StringBuilder text = new StringBuilder();
		private int hidden;
		private int bold;
		/** rows of the table being read (outer table only; inner tables become cell text) */
		private List<List<String>> rows;
		private int tableDepth;
		private XWPFParagraph paragraph;

		@Override
		public void handleStartTag(HTML.Tag tag, MutableAttributeSet attrs, int pos) {
			if (tag == HTML.Tag.HEAD || tag == HTML.Tag.STYLE || tag == HTML.Tag.SCRIPT || tag == HTML.Tag.TITLE) {
				hidden++;
			} else if (tag == HTML.Tag.TABLE) {
				if (tableDepth++ == 0) {
					endParagraph();
					rows = new ArrayList<List<String>>();
				}
			} else if (tableDepth == 1 && tag == HTML.Tag.TR) {
				rows.add(new ArrayList<String>());
			} else if (tableDepth == 1 && (tag == HTML.Tag.TD || tag == HTML.Tag.TH)) {
				text.setLength(0);
			} else if (tableDepth == 0) {
				if (tag.breaksFlow() || tag.isBlock()) {
					endParagraph();
				}
				if (isBold(tag)) {
					bold++;
				}
			}
		}

		@Override
		public void handleEndTag(HTML.Tag tag, int pos) {
			if (tag == HTML.Tag.HEAD || tag == HTML.Tag.STYLE || tag == HTML.Tag.SCRIPT || tag == HTML.Tag.TITLE) {
				hidden = Math.max(0, hidden - 1);
			} else if (tag == HTML.Tag.TABLE) {
				if (--tableDepth == 0) {
					writeTable();
				}
				tableDepth = Math.max(0, tableDepth);
			} else if (tableDepth == 1 && (tag == HTML.Tag.TD || tag == HTML.Tag.TH)) {
				if (rows.isEmpty()) {
					rows.add(new ArrayList<String>());
				}
				rows.get(rows.size() - 1).add(text.toString().trim());
				text.setLength(0);
			} else if (tableDepth == 0) {
				if (tag.breaksFlow() || tag.isBlock()) {
					endParagraph();
				}
				if (isBold(tag)) {
					bold = Math.max(0, bold - 1);
				}
			}
		}

		@Override
		public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attrs, int pos) {
			if (hidden > 0) {
				return;
			}
			if (tag == HTML.Tag.BR) {
				if (tableDepth > 0) {
					text.append('\n');
				} else {
					endParagraph();
				}
			} else if (tag == HTML.Tag.IMG && tableDepth == 0) {
				endParagraph();
				writeImage(attrs);
			}
		}

		@Override
		public void handleText(char[] data, int pos) {
			if (hidden > 0) {
				return;
			}
			if (tableDepth == 0 && text.length() > 0 && currentBold != (bold > 0)) {
				flushRun();
			}
			currentBold = bold > 0;
			text.append(data);
		}

		private boolean currentBold;

		private boolean isBold(HTML.Tag tag) {
			return tag == HTML.Tag.B || tag == HTML.Tag.STRONG || tag == HTML.Tag.H1 || tag == HTML.Tag.H2
					|| tag == HTML.Tag.H3 || tag == HTML.Tag.H4 || tag == HTML.Tag.H5 || tag == HTML.Tag.H6;
		}

		/** Writes the text read so far as a run of the current paragraph. */
		private void flushRun() {
			if (text.toString().trim().isEmpty()) {
				text.setLength(0);
				return;
			}
			if (paragraph == null) {
				paragraph = document.doc.createParagraph();
				paragraph.setAlignment(paragraphFormat.toPoi());
			}
			XWPFRun run = paragraph.createRun();
			run.setBold(currentBold);
			run.setText(text.toString());
			text.setLength(0);
		}

		void endParagraph() {
			if (tableDepth == 0) {
				flushRun();
				paragraph = null;
			}
		}

		private void writeTable() {
			int cols = 0;
			for (List<String> row : rows) {
				cols = Math.max(cols, row.size());
			}
			if (cols > 0) {
				XWPFTable table = document.doc.createTable(rows.size(), cols);
				for (int r = 0; r < rows.size(); r++) {
					XWPFTableRow row = table.getRow(r);
					List<String> cells = rows.get(r);
					for (int c = 0; c < cells.size(); c++) {
						row.getCell(c).setText(cells.get(c));
					}
				}
			}
			rows = null;
			text.setLength(0);
		}

		private void writeImage(MutableAttributeSet attrs) {
			Object src = attrs.getAttribute(HTML.Attribute.SRC);
			if (src == null || !src.toString().startsWith("data:image/") || src.toString().indexOf(";base64,") < 0) {
				return;
			}
			String uri = src.toString();
			String type = uri.substring("data:image/".length(), uri.indexOf(';')).toLowerCase();
			byte[] bytes = Base64.getMimeDecoder().decode(uri.substring(uri.indexOf(";base64,") + ";base64,".length()));
			try {
				BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
				if (image == null) {
					return;
				}
				double width = pixels(attrs.getAttribute(HTML.Attribute.WIDTH), image.getWidth());
				double height = pixels(attrs.getAttribute(HTML.Attribute.HEIGHT), image.getHeight() * width / image.getWidth());
				// pixels at 96 dpi are 3/4 point; a picture wider than the text is scaled down
				double points = width * 72 / 96;
				double scale = Math.min(1, pageSetup.textWidth() / points);
				XWPFParagraph p = document.doc.createParagraph();
				p.setAlignment(paragraphFormat.toPoi());
				p.createRun().addPicture(new ByteArrayInputStream(bytes), "png".equals(type) ? PICTURE_TYPE_PNG
						: "gif".equals(type) ? PICTURE_TYPE_GIF : PICTURE_TYPE_JPEG, "image." + type,
						Units.toEMU(points * scale), Units.toEMU(height * 72 / 96 * scale));
			} catch (Exception e) {
				throw new IllegalStateException("The image could not be written", e);
			}
		}

		private double pixels(Object value, double defaultValue) {
			try {
				return value == null ? defaultValue : Double.parseDouble(value.toString().replace("px", "").trim());
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
	}
}
