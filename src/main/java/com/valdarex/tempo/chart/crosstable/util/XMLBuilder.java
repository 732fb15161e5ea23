/*
 * Holds the shared setup for building crosstable data: the X dimension, Y dimension and measure
 * column lists with their per-column properties. It also reads single cell values from a row map
 * keyed by column name. The constructor sizes one type array and one format array per list and
 * fills them through constructTypesArray, so index i in each array describes column i of the
 * matching list. The read methods all go through getValueFromRS, which turns an absent or null
 * value into an empty string before each caller encodes, stringifies or parses it.
 */
package com.valdarex.tempo.chart.crosstable.util;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

/**
 * 交叉表数据生成的公共信息定义：X、Y维度列与度量列及其数据类型、格式
 */
public class XMLBuilder {
	protected Map<String, Map<String, String>> dimYProperties;
	protected Map<String, Map<String, String>> dimXProperties;
	protected Map<String, Map<String, String>> measureProperties;
	protected ArrayList<String> allXColumn;
	protected ArrayList<String> allYColumn;
	protected ArrayList<String> allMColumn;
	/**
	 * Parallel to allXColumn, as the Y and measure arrays are to their lists; a slot stays null
	 * when that column's properties have no data_type entry.
	 */
	protected EDATATYPE[] xDataTypes;
	protected EDATATYPE[] yDataTypes;
	protected EDATATYPE[] mDataTypes;
	protected String[] xDataFormats;
	protected String[] yDataFormats;
	protected String[] mDataFormats;
	protected Boolean colSumShow;
	protected Boolean rowSumShow;

	public enum EDATATYPE {
		INT, STRING, DOUBLE, BOOLEAN, DATE, NUMBER
	}

	public static final String NULLVALUE_REPLACER = "未知";
	public static final String COLUMN_TOTALLABEL = "总计";
	public static final String ROW_TOTALLABEL = "总计";
	public static final int ROW_TOTAL_MAXCODE = 100000000;
	public static final int COLUMN_TOTAL_MAXCODE = 100000000;
	public static final String X_TYPE_LABEL = "X";
	public static final String Y_TYPE_LABEL = "Y";

	/**
	 * 展现的单元格的数目最大阈值
	 */
	public static final int MAX_SHOW_CELLS = 20000;

	public XMLBuilder(ArrayList<String> allXColumn, ArrayList<String> allYColumn, ArrayList<String> allMColumn,
			Map<String, Map<String, String>> dimXProperties, Map<String, Map<String, String>> dimYProperties,
			Map<String, Map<String, String>> measureProperties, Boolean colSumShow, Boolean rowSumShow) {
		this.dimYProperties = dimYProperties;
		this.dimXProperties = dimXProperties;
		this.measureProperties = measureProperties;
		this.allXColumn = allXColumn;
		this.allYColumn = allYColumn;
		this.allMColumn = allMColumn;
		this.rowSumShow = rowSumShow;
		this.colSumShow = colSumShow;
		// The arrays must exist before constructTypesArray runs, because it writes into them by
		// index rather than creating them.
		this.xDataTypes = new EDATATYPE[allXColumn.size()];
		this.yDataTypes = new EDATATYPE[allYColumn.size()];
		this.mDataTypes = new EDATATYPE[allMColumn.size()];
		this.xDataFormats = new String[allXColumn.size()];
		this.yDataFormats = new String[allYColumn.size()];
		this.mDataFormats = new String[allMColumn.size()];
		constructTypesArray(allXColumn, dimXProperties, xDataTypes, xDataFormats);
		constructTypesArray(allYColumn, dimYProperties, yDataTypes, yDataFormats);
		constructTypesArray(allMColumn, measureProperties, mDataTypes, mDataFormats);
	}

	/**
	 * Fills typesArray and dataFormats in column order from each column's property map. Every
	 * column name needs an entry in dimProperties, or the lookup yields null and the next call
	 * throws NullPointerException.
	 */
	protected void constructTypesArray(ArrayList<String> allColumn, Map<String, Map<String, String>> dimProperties,
			EDATATYPE[] typesArray, String[] dataFormats) {
		for (int i = 0; i < allColumn.size(); i++) {
			String name = allColumn.get(i);
			Map<String, String> propertyMap = dimProperties.get(name);
			String type = propertyMap.get("data_type");
			if (type != null) {
				// valueOf needs the exact constant name, so "DOUBLE" maps to DOUBLE while "double"
				// or an unknown name throws IllegalArgumentException and aborts construction.
				EDATATYPE typeEnum = EDATATYPE.valueOf(type);
				typesArray[i] = typeEnum;
			}
			// The format is copied even when absent, leaving null in that slot.
			dataFormats[i] = propertyMap.get("data_format");
		}
	}

	/**
	 * 从行数据中获取对X轴某一项维度的值，并做编码
	 * 
	 * @param rows
	 *            行数据
	 * @param xIndex
	 *            X轴维度下标
	 * @return 编码后的维度值
	 * @throws SQLException
	 */
	protected String getXCValueFromRS(Map<String, Object> rows, int xIndex) throws SQLException {
		String xColumnName = allXColumn.get(xIndex);
		EDATATYPE type = xDataTypes[xIndex];
		// The fixed date pattern is passed instead of the column's stored format; a missing value
		// arrives as an empty string, so it is encoded like any other text.
		String value = getValueFromRS(rows, xColumnName, type, "yyyy-MM-dd").toString();
		return Replacer.encodeString(value);
	}

	/**
	 * 直接从取得的字段中获取某一项，不带任何处理
	 * 
	 * @param rows
	 *            行数据
	 * @param xIndex
	 *            度量下标
	 * @return 度量值的字符串形式，空值返回空串
	 * @throws SQLException
	 */
	protected String getMStrValueFromRS(Map<String, Object> rows, int xIndex) throws SQLException {
		String mColumnName = allMColumn.get(xIndex);
		String mFormat = mDataFormats[xIndex];
		EDATATYPE type = mDataTypes[xIndex];
		Object value = getValueFromRS(rows, mColumnName, type, mFormat);
		if (value == null)
			return "";
		return value.toString();
	}

	/**
	 * An absent value reaches BigDecimal as an empty string, which it rejects, so it yields NaN,
	 * as does any non-numeric text; for example "12.50" yields 12.5.
	 */
	protected double getMDoubleValueFromRS(Map<String, Object> rows, int xIndex) throws SQLException {
		String mColumnName = allMColumn.get(xIndex);
		String mFormat = mDataFormats[xIndex];
		EDATATYPE type = mDataTypes[xIndex];
		Object val = getValueFromRS(rows, mColumnName, type, mFormat);
		try {
			return new BigDecimal(val.toString()).doubleValue();
		} catch (Exception e) {
			return Double.NaN;
		}
	}

	/**
	 * Unlike getMDoubleValueFromRS, non-numeric text is not caught, so the NumberFormatException
	 * from BigDecimal reaches the caller; absent or null values give null.
	 */
	protected BigDecimal getMValueFromRS(Map<String, Object> rows, int xIndex) throws SQLException {
		String mColumnName = allMColumn.get(xIndex);
		String mFormat = mDataFormats[xIndex];
		EDATATYPE type = mDataTypes[xIndex];
		Object val = getValueFromRS(rows, mColumnName, type, mFormat);
		if (val == null || "".equals(val))
			return null;

		// The value is parsed from its string form. An empty value returns null above.
		return new BigDecimal(val.toString());
	}

	/**
	 * 从行数据中获取对Y轴某一项维度的值，并做编码
	 * 
	 * @param rows
	 *            行数据
	 * @param yIndex
	 *            Y轴维度下标
	 * @return 编码后的维度值
	 * @throws SQLException
	 */
	protected String getYCValueFromRS(Map<String, Object> rows, int yIndex) throws SQLException {
		String xColumnName = allYColumn.get(yIndex);
		EDATATYPE type = yDataTypes[yIndex];
		// Same path as getXCValueFromRS, but it indexes the Y column list and type array.
		String value = getValueFromRS(rows, xColumnName, type, "yyyy-MM-dd").toString();
		return Replacer.encodeString(value);
	}

	/**
	 * 从行数据中获取某列的值，空值返回空串
	 * 
	 * @param rows
	 *            行数据
	 * @param columnName
	 *            列名
	 * @param type
	 *            数据类型
	 * @param format
	 *            数据格式
	 * @return 列值
	 * @throws SQLException
	 */
	protected Object getValueFromRS(Map<String, Object> rows, String columnName, EDATATYPE type, String format)
			throws SQLException {
		// An absent key and a key mapped to null both give an empty string; any other value is
		// returned as stored.
		if (rows.get(columnName) == null)
			return "";
		else
			return rows.get(columnName);
	}

}
