/*
 * Static helpers for building report cells from designer configuration and for moving XML between
 * files, strings and dom4j documents. Cell helpers decide whether a configured cell is empty and
 * create data-set or blank cells. They also map designer type names to engine enums. The XML
 * helpers create missing directories, pretty-print output with a chosen encoding and turn off
 * external entities and DTD loading when reading.
 */
package com.valdarex.tempo.bi.report.designer.util;

import com.valdarex.tempo.bi.report.core.builder.agg.EAGGTYPE;
import com.valdarex.tempo.bi.report.core.builder.utils.Utils;
import com.valdarex.tempo.bi.report.core.exception.ReportException;
import com.valdarex.tempo.bi.report.core.model.BlankCell;
import com.valdarex.tempo.bi.report.core.model.Cell;
import com.valdarex.tempo.bi.report.core.model.DataSetCell;
import com.valdarex.tempo.bi.report.core.model.data.Column;
import com.valdarex.tempo.bi.report.core.model.data.DataSet;
import com.valdarex.tempo.bi.report.core.model.value.DataSetValue;
import com.valdarex.tempo.bi.report.core.model.value.SimpleValue;
import com.valdarex.tempo.bi.report.designer.model.CellConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class ReportBaseUtil{
	/**
	 * 根据列名称从DataSet中返回列对象
	 * 
	 * @param ds
	 * @param colName
	 * @return
	 * @throws Exception
	 */
	public static Column getColumnByColName(DataSet ds, String colName) throws Exception {
		// A missing column is reported as a checked Exception naming the column, not as a null
		// return.
		Column column = ds.getColumnByName(colName);
		if (column == null) {
			throw new Exception("Column \"" + colName + "\"not found!");
		}
		return column;
	}

	public static Boolean isBlankCell(CellConfig cc) {
		// A cell with a left or top parent is never blank, whatever its content. Otherwise it is
		// blank when the insert type is null, or when the content matching its type is missing.
		// Expression text is trimmed before the empty check, but normal text is not, so "  "
		// counts as content there. Unknown insert types count as non-blank.
		String cellInsertType = cc.getCellInsertType();
		boolean hasParent = hasPar(cc);
		if (hasParent) {
			return false;
		}
		if (cellInsertType == null) {
			return true;
		}
		if ("field".equals(cellInsertType) && cc.getFieldInfo() == null) {
			return true;
		}
		
		if ("expression".equals(cellInsertType) && (cc.getExpression()==null || cc.getExpression().trim().equals(""))) {
			return true;
		}
		if ("normalText".equals(cellInsertType) && (cc.getNormalText()==null || cc.getNormalText().equals(""))) {
			return true;
		}
		return false;
	}
	
	public static boolean hasPar(CellConfig cc){
		// A cell names itself as its own parent when it has none, so a parent exists only when
		// either name differs. Both parent names must be non-null.
		boolean isLeftParent = !cc.getLeftParentName().equals(cc.getCellName());
		boolean isTopParent = !cc.getTopParentName().equals(cc.getCellName());
		boolean hasParent = isLeftParent||isTopParent;
		return hasParent;
	}

	/**
	 * 根据列索引从DataSet中返回列对象
	 * 
	 * @param ds
	 * @param index
	 * @return
	 * @throws Exception
	 */
	public static Column getColumnByIndex(DataSet ds, int index) throws Exception {
		Column column = ds.getColumns().get(index);
		if (column == null) {
			throw new Exception("Column Index \"" + index + "\"not found!");
		}
		return column;
	}

	/**
	 * 创建一个真实的DSCell
	 * 
	 * @param column
	 * @return
	 * @throws ReportException
	 */
	public static DataSetCell creatExpandDCell(DataSet ds, Column column, CellConfig cc, Cell.EDIRECTION edirection)
			throws ReportException {
		// The cell gets its aggregation, direction and column from the arguments, plus an empty
		// DataSetValue to be filled at evaluation.
		DataSetCell dsc = new DataSetCell();
		dsc.setAggType(ReportBaseUtil.convertAggType(cc.getAggType()));
		dsc.setDirection(edirection);
		dsc.setDataColumn(column);
		DataSetValue dsv = new DataSetValue();
		dsc.setValue(dsv);
		return dsc;
	}

	public static BlankCell createBlankCell() {
		BlankCell dsc = new BlankCell();
		dsc.setValue(new SimpleValue(""));
		return dsc;
	}

	/**
	 * 转换AggType
	 * 
	 * @param aggType
	 * @return
	 * @throws ReportException
	 */
	public static EAGGTYPE convertAggType(String aggType) throws ReportException {
		// A null aggregation defaults to GROUP; other values are upper-cased first, so "sum" and
		// "SUM" parse alike.
		if (aggType == null) {
			return EAGGTYPE.GROUP;
		}
		return Utils.parseAggType(aggType.toUpperCase());

	}

	public static Column.ETYPE convertDataTypeToColumnType(String dType) {
		// The match is case-sensitive, and null, "STRING" or any unlisted name such as "number"
		// all fall back to CHAR.
		Column.ETYPE cType = Column.ETYPE.CHAR;
		if (dType == null || dType.equals("STRING")) {
			cType = Column.ETYPE.CHAR;
		} else {
			if (dType.equals("NUMBER")) {
				cType = Column.ETYPE.NUMBER;
			} else if (dType.equals("DOUBLE")) {
				cType = Column.ETYPE.DOUBLE;
			} else if (dType.equals("FLOAT")) {
				cType = Column.ETYPE.FLOAT;
			} else if (dType.equals("INT")) {
				cType = Column.ETYPE.INT;
			} else if (dType.equals("LONG")) {
				cType = Column.ETYPE.LONG;
			} else if (dType.equals("DATE")) {
				cType = Column.ETYPE.DATE;
			} else if (dType.equals("TIMESTAMP")) {
				cType = Column.ETYPE.TIMESTAMP;
			}
		}
		return cType;
	}

	public static String getStackTraceInfo(Exception e) {
		// The trace is printed into an in-memory writer, so the caller gets it as a single string.
		StringWriter sw = new StringWriter();
		PrintWriter p = new PrintWriter(sw);
		e.printStackTrace(p);
		try {
			p.close();
		} catch (Exception e2) {
		}
		return sw.toString();
	}

	public static boolean document2File(Document document, String filePath, String encoding) {
		XMLWriter writer = null;
		File file = new File(filePath);
		try {
			// Missing parent directories and the file are created first. The encoding falls back
			// to the pretty-print format's default when none is given. Any failure prints a trace
			// and returns false instead of throwing.
			if (!file.exists()) {
				if (file.getParentFile() != null && !file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				file.createNewFile();
			}
			OutputFormat format = OutputFormat.createPrettyPrint();
			format.setOmitEncoding(false);
			format.setEncoding(encoding == null ? format.getEncoding() : encoding);
			OutputStreamWriter outWriter = new OutputStreamWriter(new FileOutputStream(filePath), format.getEncoding());
			writer = new XMLWriter(outWriter, format);
			writer.write(document);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (null != writer) {
				try {
					// Closing the writer flushes buffered output to the file.
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	public static Document createDocumentByText(String xmlText, String charset){
		Document doc = null;
		try{
			// Parse errors are rethrown unchecked, whereas load below prints them and returns
			// null.
			SAXReader reader = new SAXReader();
			// no external entities or DTDs
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			doc = reader.read(new StringReader(xmlText));
			return doc;
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}

	public static Document load(String filePath, String encoding) {
		SAXReader reader = null;
		Document document = null;
		try {
			reader = new SAXReader();
			// no external entities or DTDs
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// The caller must check for null, which is returned when reading or parsing fails.
			reader.setEncoding(encoding);
			document = reader.read(filePath);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return document;
	}
	/**
	 * 生成id
	 */
	public static String generateUniqueId(){
		// The id is "t", then the current epoch milliseconds, then a rounded random number from 0
		// to 1000 whose digit count varies, e.g. "t" + 1234 + 42 gives "t123442".
		String id = "t";
		id+=new Date().getTime();
		id+= Math.round(Math.random()*1000);
		return id;
	}

}
