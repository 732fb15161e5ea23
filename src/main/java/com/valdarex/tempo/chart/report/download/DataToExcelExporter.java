/*
 * Provides shared machinery for writing report cells into a jxl workbook. initParams must run
 * first: it indexes the sheet's cell settings by cell name, builds the default format and fixes
 * the type that tells getProValue whether row cells are JSON objects or maps. createExcelCell then
 * turns one cell object into a Label or a Number, using a format built once per cell name and
 * cached. mergeCells merges spanned areas and records the covered positions in a per-thread set so
 * that a caller can skip them. Background colours are mapped to workbook palette slots through a
 * per-thread cache.
 */
package com.valdarex.tempo.chart.report.download;

import com.alibaba.fastjson.JSONObject;
import com.valdarex.tempo.bi.report.core.model.format.DecimalFormator;
import com.valdarex.tempo.bi.report.designer.model.CellConfig;
import com.valdarex.tempo.bi.report.designer.model.CellStyle;
import com.valdarex.tempo.bi.report.designer.model.FieldInfo;
import com.valdarex.tempo.bi.report.designer.model.SheetConfig;
import com.valdarex.tempo.chart.component.util.JxlUtils;
import com.valdarex.tempo.chart.report.util.ReportStyleConvertUtil;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.format.UnderlineStyle;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.WritableCell;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import org.apache.commons.lang3.StringUtils;

public class DataToExcelExporter {
	public static final String DOWNLOAD_DATA_TYPE_JSON = "json";
	public static final String DOWNLOAD_DATA_TYPE_LIST = "list";

	/**
	 * Per-thread map from an rgb(...) string to the palette colour chosen for it; its size tells
	 * findSimilarColor which custom slot to use next.
	 */
	protected ThreadLocal<Map<String, Colour>> colorCacheMap = new ThreadLocal<Map<String, Colour>>();
	/**
	 * Per-thread uniqueKey values of cells covered by a merge, excluding the merge's top-left
	 * cell; callers shift later cells past these positions.
	 */
	protected ThreadLocal<Set<Integer>> mergedCells = new ThreadLocal<Set<Integer>>();

	/**
	 * Formats cached by cell name, so each cell name gets one WritableCellFormat per export.
	 */
	protected Map<String, WritableCellFormat> cellFormat;
	/**
	 * Cell settings keyed by cell name; a later entry with the same name replaces an earlier one.
	 */
	protected Map<String, CellConfig> cellMap;
	protected WritableCellFormat defaultCellFormat;
	/**
	 * Row and column limits of the .xls format; merge ends are clamped to 65535 and 255.
	 */
	public static final int MAX_ROW_PER_FILE = 65536;
	private static final int MAX_COL_PER_FILE = 256;
	/**
	 * Holds either DOWNLOAD_DATA_TYPE_JSON or DOWNLOAD_DATA_TYPE_LIST; any other value makes
	 * getProValue return empty strings.
	 */
	protected String type;

	public void initParams(SheetConfig sheetConfig, String type) {
		cellFormat = new HashMap<String, WritableCellFormat>();
		cellMap = new HashMap<String, CellConfig>();
		List<CellConfig> cells = sheetConfig.getAllCellConfigs();
		for (int i = 0; i < cells.size(); i++) {
			CellConfig cellConfig = cells.get(i);
			cellMap.put(cellConfig.getCellName(), cellConfig);
		}
		defaultCellFormat = buildDefaultFormat();
		this.type = type;
	}
	
	public WritableCell createExcelCell(int r, int l, int newCol,Object object
			,String value,WritableWorkbook book) throws WriteException{
		WritableCell cell = null;
		
		// The cell object's cellname links it to its settings; an unknown name gets a plain label
		// in the default bordered format.
		String cellName = getProValue(object,"cellname");
		CellConfig cellConfig = cellMap.get(cellName);
		String cellInsertType = cellConfig != null ? cellConfig.getCellInsertType() : null;
		// Slant-head cells ignore the incoming value and show the configured slant-head content,
		// or nothing if none is set. This check can run before the null test because
		// cellInsertType is null when there are no settings.
		if(cellInsertType !=null&&cellInsertType.equals("slantHead")){
			value = "";
			if(cellConfig.getSlantHeadOpt()!=null&&cellConfig.getSlantHeadOpt().getDataContent()!=null){
				value = cellConfig.getSlantHeadOpt().getDataContent();
			}
			
		}
		if (cellConfig == null) {
			return new Label(newCol, r, value, defaultCellFormat);
		}
		WritableCellFormat wcf = cellFormat.get(cellConfig.getCellName());
		if (wcf == null) {
			wcf = buildFormat(cellConfig, book);
		}

		Object o = null;
		// A Number is written only when the settings mark the cell numeric and its value parses;
		// commas are stripped, so "1,234.5" becomes 1234.5. Otherwise the text is kept as a label.
		if (isNumberCell(cellConfig) && isNumberValue(object)) {
			o = new jxl.write.Number(newCol, r, Double.parseDouble(getProValue(object,"value").replaceAll(",",
					"")), wcf);
		} else {
			o = new Label(newCol, r, value, wcf);
		}
		
		return (WritableCell)o;
	}
	
	private WritableCellFormat buildFormat(CellConfig cellConfig,
			WritableWorkbook book) throws WriteException {
		String cellName = cellConfig.getCellName();
		WritableCellFormat wcf = buildNumberFormat(cellConfig);
		buildStyleFormat(wcf, cellConfig, book);
		cellFormat.put(cellName, wcf);
		return wcf;
	}

	private void buildStyleFormat(WritableCellFormat wcf,
			CellConfig cellConfig, WritableWorkbook book) {
		CellStyle cs = cellConfig.getStyle();
		if (cs == null) {
			cs = new CellStyle();
		}

		// Every styled cell gets thin borders on all sides. A WriteException at any step is
		// swallowed, leaving the format with whatever was applied up to that point.
		try {
			wcf.setBorder(Border.ALL, BorderLineStyle.THIN);

			wcf.setAlignment(ReportStyleConvertUtil.convertTextAlign(cs
					.getTextAlign()));
			wcf.setVerticalAlignment(ReportStyleConvertUtil
					.convertVerticalAlign(cs.getVerticalAlign()));
			// This is null when the background is missing or is not an rgb(r,g,b) string, and in
			// that case no background is set.
			Colour backgroundColor = findSimilarColor(cs.getBackgroundColor(), book);// 背景颜色

			if (backgroundColor != null) {
				wcf.setBackground(backgroundColor);
			}

			WritableFont wfFont = new WritableFont(WritableFont.ARIAL);
			wfFont.setPointSize(cs.getIntegerFontSize());

			if (cs.getFontWeight().equals("bold")) {// setBoldStyle 设置为粗体
				wfFont.setBoldStyle(WritableFont.BOLD);
			} else {
				wfFont.setBoldStyle(WritableFont.NO_BOLD);
			}
			if (cs.getFontStyle().equals("italic")) {// setItalic 设置为斜体
				wfFont.setItalic(true);
			} else {
				wfFont.setItalic(false);
			}
			if (cs.getTextDecoration().equals("underline")) {// setUnderlineStyle
																// 设置为下加线

				wfFont.setUnderlineStyle(UnderlineStyle.SINGLE);
			} else {
				wfFont.setUnderlineStyle(UnderlineStyle.NO_UNDERLINE);
			}

			wcf.setFont(wfFont);

		} catch (WriteException e) {
		}
	}
	
	private WritableCellFormat buildNumberFormat(CellConfig cellConfig) {
		if (!isNumberCell(cellConfig)) {
			return new WritableCellFormat();
		}
		DecimalFormator formatter = cellConfig.getDecimalFormatter();

		// Builds an Excel number pattern: with the thousand separator on and 2 digits the result
		// is "#,##0.00"; with the separator off and 0 digits it is "0".
		String exp = "";
		if (formatter.getThousandSeparator()) {
			exp = "#,##";
		}
		exp = exp + "0";
		int digit = formatter.getDigit();
		if (digit > 0) {
			exp = exp + ".";
			for (int i = 0; i < formatter.getDigit(); i++) {
				exp = exp + "0";
			}
		}
		NumberFormat nf = new NumberFormat(exp);
		return new WritableCellFormat(nf);
	}
	public Boolean isNumberValue(Object object) {
		Boolean isNumberValue = false;
		// Commas are removed before parsing, and any exception, including one caused by an empty
		// or missing value, counts as not numeric.
		try {
			Double.parseDouble(getProValue(object,"value").replaceAll(",", ""));
			isNumberValue = true;
		} catch (Exception e) {
		}
		return isNumberValue;
	}

	public Boolean isNumberCell(CellConfig cellConfig) {
		String cellInsertType = cellConfig.getCellInsertType();
		if ("expression".equals(cellInsertType)) { // 表达式生成的必定是数值
			return true;
		}
		FieldInfo field = cellConfig.getFieldInfo();
		if (field == null) {
			return false;
		}
		String type = field.getType();
		// Field cells are numeric unless the field type is DATE or STRING; cells with other insert
		// types are treated as text.
		if ("field".equals(cellInsertType) && field != null
				&& !type.equals("DATE") && !type.equals("STRING")) {
			return true;
		}
		return false;
	}

	private WritableCellFormat buildDefaultFormat() {
		WritableCellFormat wc = new WritableCellFormat();
		try {
			wc.setBorder(Border.ALL, BorderLineStyle.THIN);
			wc.setVerticalAlignment(VerticalAlignment.CENTRE);
		} catch (WriteException e) {
			e.printStackTrace();
		}
		return wc;
	}
	protected void mergeCells(WritableSheet sheet,Object object,int l,int r)
			throws RowsExceededException, WriteException {
		String rowspan = getProValue(object,"rowspan");
		String colspan = getProValue(object,"colspan");
		// ls and rs are the last column and row of the merge; the sums are computed in long and
		// clamped to the format limits so that a huge span cannot overflow.
		int ls = l;
		int rs = r;
		if (!StringUtils.isEmpty(rowspan) && Integer.valueOf(rowspan) > 1) {
			rs = (int) Math.min((long) r + Integer.valueOf(rowspan) - 1,
					MAX_ROW_PER_FILE - 1);
		}
		if (!StringUtils.isEmpty(colspan) && Integer.valueOf(colspan) > 1) {
			ls = (int) Math.min((long) l + Integer.valueOf(colspan) - 1,
					MAX_COL_PER_FILE - 1);
		}
		// Cells are merged only when the span covers more than one cell.
		if ((rs > r || ls > l) && rs >= r && ls >= l) {
			sheet.mergeCells(l, r, ls, rs);
			if (mergedCells.get() == null) {
				mergedCells.set(new HashSet<Integer>());
			}
			// Walks from the bottom-right corner leftwards, then moves up a row with the column
			// reset, adding every covered cell except the top-left one. Example: r=0, l=0,
			// rowspan=2, colspan=2 records (1,1), (1,0) and (0,1).
			int temp = ls;
			while (ls > l || rs > r) {
				mergedCells.get().add(uniqueKey(rs, ls));
				if (ls > l) {
					ls--;
				} else {
					ls = temp;
					rs--;
				}
			}
		}
	}
	private Colour findSimilarColor(String domColorString,
										   WritableWorkbook book) {
		if (StringUtils.isEmpty(domColorString)) {
			return null;
		}
		// Only strings of the form rgb(...) with exactly three comma-separated parts are accepted;
		// spaces are dropped before splitting.
		Pattern pattern = Pattern.compile("rgb(.*)");
		Matcher matcher = pattern.matcher(domColorString);

		if (!matcher.matches()) {
			return null;
		}
		String[] rgbArr = domColorString.replace("rgb(", "").replace(")", "")
				.replaceAll(" ", "").split(",");

		if (rgbArr.length != 3) {
			return null;
		}
		if (colorCacheMap.get() == null) {
			colorCacheMap.set(new HashMap<String, Colour>());
		}
		if (colorCacheMap.get().containsKey(domColorString)) {
			return colorCacheMap.get().get(domColorString);
		}

		// The number of colours already cached picks the next free custom palette slot, which is
		// redefined in this workbook to the exact RGB. Once all slots are taken, the colour is
		// converted by ReportStyleConvertUtil instead.
		int size = colorCacheMap.get().keySet().size();
		Colour colour = null;

		if (JxlUtils.JXL_CAN_CUSTOM_COLOUR.length > size) {
			colour = JxlUtils.JXL_CAN_CUSTOM_COLOUR[size];

			book.setColourRGB(colour, Integer.parseInt(rgbArr[0]),
					Integer.parseInt(rgbArr[1]), Integer.parseInt(rgbArr[2]));
		} else {
			colour = ReportStyleConvertUtil.convetJsonColor(rgbArr);
		}
		// Caching by the original string means a repeated colour reuses its slot instead of taking
		// another one.
		colorCacheMap.get().put(domColorString, colour);

		return colour;
	}
	protected Integer uniqueKey(int r, int l) {
		// Packs row and column into one integer; for example, row 1 and column 2 give 259. Keys
		// stay distinct while the column is below 257, and merged columns are clamped to 255.
		return 257 * r + l;
	}
	protected String getProValue (Object data,String proName){
		// Returns "" when the list-mode map lacks the property or when reading fails; in JSON mode
		// the result comes straight from JSONObject.getString.
		String value = "";
		try{
			if (DOWNLOAD_DATA_TYPE_JSON.equals(type)) {
				value = ((JSONObject)data).getString(proName);
			}else if (DOWNLOAD_DATA_TYPE_LIST.equals(type)){
				@SuppressWarnings("unchecked")
				Map<String,Object> d =  (Map<String,Object>)data;
				if(d.get(proName)!=null)
					value = d.get(proName).toString();
				
			}
		}catch (Exception e){
			
		}
		return value;
	}
	public void deleteFile(File dir) {
		try {
			if (dir == null || !dir.exists()) {
				return;
			}

			// Removes a single file, or a directory tree depth-first: files and subfolders first,
			// then the directory itself. Errors are printed, not thrown.
			if (dir.isFile()) {
				dir.delete();
			} else {

				File[] files = dir.listFiles();
				for (File f : files) {
					if (f.isFile()) {
						f.delete();
					} else if (f.isDirectory()) {
						deleteFile(f);
					}
				}
				dir.delete(); // 如要保留文件夹，只删除文件，请注释这行
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
