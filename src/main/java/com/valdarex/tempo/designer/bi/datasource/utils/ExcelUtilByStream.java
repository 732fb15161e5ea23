package com.valdarex.tempo.designer.bi.datasource.utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import com.valdarex.tempo.designer.bi.datasource.model.excel.SheetInfo;

/**
 * 以SAX流方式读取xlsx文件(不把整个工作簿载入内存)：各Sheet页的名称(按文件中的顺序)与读出的行、列名、列类型。
 * 数值单元格读成不带多余小数的文本，日期单元格读成 yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss。
 * 列类型(STRING/NUMERIC/BOOLEAN/DATE/TIMESTAMP)由第一行之后的各行得出，空单元格不参与。
 */
public class ExcelUtilByStream {

	public List<String> sheetNames = new ArrayList<>();

	public Map<String, SheetInfo> sheetInfoMap = new LinkedHashMap<>();

	/**
	 * @param in the xlsx content
	 * @param onlyHeader read only the first row of each sheet (its column names)
	 */
	public ExcelUtilByStream(InputStream in, boolean onlyHeader) throws IOException, OpenXML4JException, SAXException {
		try (OPCPackage pkg = OPCPackage.open(in)) {
			XSSFReader reader = new XSSFReader(pkg);
			ReadOnlySharedStringsTable strings = new ReadOnlySharedStringsTable(pkg);
			StylesTable styles = reader.getStylesTable();
			XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) reader.getSheetsData();
			while (sheets.hasNext()) {
				try (InputStream sheet = sheets.next()) {
					SheetInfo info = new SheetInfo(sheets.getSheetName());
					SAXParserFactory factory = SAXParserFactory.newInstance();
					factory.setNamespaceAware(true);
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					XMLReader xml = factory.newSAXParser().getXMLReader();
					SheetHandler handler = new SheetHandler(info, strings, styles, onlyHeader);
					xml.setContentHandler(handler);
					try {
						xml.parse(new InputSource(sheet));
					} catch (StopReading e) {
						// only the header was asked for
					}
					finish(info, handler.types());
					sheetNames.add(info.getSheetName());
					sheetInfoMap.put(info.getSheetName(), info);
				}
			}
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}

	/** pads the rows to the column count, takes the first row as the names and merges the types of the others */
	private static void finish(SheetInfo info, List<String> types) {
		int cols = info.getLastColNum();
		List<List<String>> rows = info.getDataList();
		for (List<String> row : rows) {
			while (row.size() < cols) {
				row.add("");
			}
		}
		if (!rows.isEmpty() && info.getFirstRowNum() == 0) {
			for (String name : rows.get(0)) {
				info.getColumnNames().add(name.isEmpty() ? null : name);
			}
		}
		for (int c = 0; c < cols; c++) {
			info.getColumnTypes().add(c < types.size() ? types.get(c) : null);
		}
	}

	private static final class StopReading extends SAXException {
		private static final long serialVersionUID = 1L;
	}

	private static final class SheetHandler extends DefaultHandler {
		private final SheetInfo info;
		private final ReadOnlySharedStringsTable strings;
		private final StylesTable styles;
		private final boolean onlyHeader;
		private final StringBuilder text = new StringBuilder();
		private boolean inValue;
		private int rowIndex;
		private int colIndex;
		private String cellType;
		private String cellStyle;
		private boolean hasValue;
		private List<String> row;
		private final List<String> types = new ArrayList<>();

		SheetHandler(SheetInfo info, ReadOnlySharedStringsTable strings, StylesTable styles, boolean onlyHeader) {
			this.info = info;
			this.strings = strings;
			this.styles = styles;
			this.onlyHeader = onlyHeader;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attrs) {
			if ("row".equals(localName)) {
				String r = attrs.getValue("r");
				rowIndex = r == null ? rowIndex + 1 : Integer.parseInt(r) - 1;
				row = new ArrayList<>();
				colIndex = -1;
			} else if ("c".equals(localName)) {
				String r = attrs.getValue("r");
				colIndex = r == null ? colIndex + 1 : new CellReference(r).getCol();
				cellType = attrs.getValue("t");
				cellStyle = attrs.getValue("s");
				hasValue = false;
				text.setLength(0);
			} else if ("v".equals(localName) || "t".equals(localName)) {
				inValue = true;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			if (inValue) {
				text.append(ch, start, length);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if ("v".equals(localName) || "t".equals(localName)) {
				inValue = false;
				hasValue = true;
			} else if ("c".equals(localName)) {
				if (hasValue) {
					cell(text.toString());
				}
			} else if ("row".equals(localName)) {
				if (!row.isEmpty()) {
					List<List<String>> rows = info.getDataList();
					while (rows.size() < rowIndex) {
						rows.add(new ArrayList<String>());
					}
					rows.add(row);
					if (info.getFirstRowNum() < 0) {
						info.setFirstRowNum(rowIndex);
					}
					info.setLastColNum(Math.max(info.getLastColNum(), row.size()));
					if (onlyHeader) {
						throw new StopReading();
					}
				}
			}
		}

		private void cell(String raw) {
			String value;
			String type;
			if ("s".equals(cellType)) {
				value = strings.getEntryAt(Integer.parseInt(raw.trim()));
				type = "STRING";
			} else if ("b".equals(cellType)) {
				value = "1".equals(raw.trim()) ? "true" : "false";
				type = "BOOLEAN";
			} else if (cellType == null || "n".equals(cellType)) {
				double d = Double.parseDouble(raw.trim());
				XSSFCellStyle style = cellStyle == null ? null : styles.getStyleAt(Integer.parseInt(cellStyle));
				if (style != null && DateUtil.isADateFormat(style.getDataFormat(), style.getDataFormatString())
						&& DateUtil.isValidExcelDate(d)) {
					Date date = DateUtil.getJavaDate(d);
					boolean whole = d == Math.floor(d);
					value = new SimpleDateFormat(whole ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(date);
					type = whole ? "DATE" : "TIMESTAMP";
				} else {
					value = BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
					type = "NUMERIC";
				}
			} else {
				// inline and formula strings, errors
				value = raw;
				type = "STRING";
			}
			while (row.size() < colIndex) {
				row.add("");
			}
			row.add(value);
			if (rowIndex > 0 && !value.isEmpty()) {
				while (types.size() <= colIndex) {
					types.add(null);
				}
				String before = types.get(colIndex);
				types.set(colIndex, merge(before, type));
			}
		}

		private static String merge(String before, String type) {
			if (before == null || before.equals(type)) {
				return type;
			}
			if ((before.equals("DATE") || before.equals("TIMESTAMP")) && (type.equals("DATE") || type.equals("TIMESTAMP"))) {
				return "TIMESTAMP";
			}
			return "STRING";
		}

		/** the types of the columns, merged over the rows after the first */
		List<String> types() {
			return types;
		}
	}
}
