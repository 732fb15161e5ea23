/*
 * Converts Apache POI cells into plain Java values and type tags for importing a sheet.
 * getlastDataColumn sizes a sheet by sampling rows, and getCellType and getFormulaCellType map a
 * cell to the MineColumnMetaData type constants. getCellData gives a loose value. getCellString,
 * getCellBoolean, getCellNumber and getCellDate each convert to one type, and all but
 * getCellString throw a bare Exception on a mismatch. Formula cells are read from their cached
 * results through getCellFormula, and nothing is recalculated.
 */
package com.valdarex.tempo.mine.cloud.deployer;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Date;

import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

class ExcelUtil {
	/**
	 * 在部分Excel文件中会出现最后一列占用过多行数的问题，获取Excel文件最后一列空白单元格数量的多少来获取数据的真实列数
	 * @param sheet 表
	 * @param firstRowNum excel文件开始行
	 * @return 数据实际的最后一列数
	 */
	public static int getlastDataColumn(Sheet sheet, int firstRowNum) {
		// Example: lastRowNum 250 and firstRowNum 10 give 241 candidate rows, capped to rows 10
		// through 109. A firstRowNum past the last row gives no samples and a result of 0.
		int lastRowNum = sheet.getLastRowNum();

		int columnNum = 0;
		// 为了防止上述问题，从开始行向下100行（或者更小的值）的每一行均进行尾单元格获取，选出最大值作为最后一列。
		int exampleRowCount = lastRowNum - firstRowNum + 1;
		exampleRowCount = exampleRowCount > 100 ? 100 : exampleRowCount;

		for (int k = 0; k < exampleRowCount; k++) {
			Row dataRow = sheet.getRow(firstRowNum + k);
			if (dataRow == null)
				continue;
			// getLastCellNum is one past the last cell index, so the maximum is a column count.
			// Missing rows are skipped, and a row with no cells yields -1, which never beats the
			// starting value of 0.
			int cn = dataRow.getLastCellNum();
			columnNum = columnNum > cn ? columnNum : cn;
		}
		return columnNum;
	}

	public static Object getCellData(Cell cell) {
		if (cell == null) {
			return null;
		} else {
			// The pattern "#" prints a number with no fraction digits, no grouping and no
			// exponent.
			DecimalFormat df = new DecimalFormat("#");
			switch (cell.getCellType()) {
			case Cell.CELL_TYPE_BLANK:
				return null;
			case Cell.CELL_TYPE_BOOLEAN:
				return cell.getBooleanCellValue();
			case Cell.CELL_TYPE_NUMERIC:
				if (DateUtil.isCellDateFormatted(cell)) {
					return DateUtil.getJavaDate(cell.getNumericCellValue());
				} else {
					String inputVal = cell.toString();
					double doubleVal = cell.getNumericCellValue();
					// Whole numbers come back as Strings, for example 3.0 as "3" and a value shown
					// as 1.2345678901E10 as "12345678901". A value such as 1.5 stays a Double, so
					// callers must accept both types.
					if (inputVal.endsWith(".0")) {
						return df.format(doubleVal);
					} else if (inputVal.endsWith("E10") || doubleVal == Math.rint(doubleVal)) {
						return df.format(doubleVal);
					} else {
						return doubleVal;
					}
				}
			case Cell.CELL_TYPE_STRING:
				return cell.getRichStringCellValue().getString();
			case Cell.CELL_TYPE_FORMULA:
				// Returns the formula text itself, not its result; getCellFormula gives the cached
				// value.
				return cell.getCellFormula();
			default:
				return null;
			}
		}
	}

	public static String getCellType(Cell cell) {
		if (cell == null) {
			return null;
		} else {
			switch (cell.getCellType()) {
			case Cell.CELL_TYPE_BLANK:
				return null;
			case Cell.CELL_TYPE_STRING:
				return MineColumnMetaData.TYPE_STRING;
			case Cell.CELL_TYPE_ERROR:
				return null;
			case Cell.CELL_TYPE_BOOLEAN:
				return MineColumnMetaData.TYPE_BOOL;
			case Cell.CELL_TYPE_FORMULA:
				// Every formula cell is tagged FORMULA whatever it evaluates to;
				// getFormulaCellType gives the type of its cached result.
				return MineColumnMetaData.TYPE_FORMULA;
			case Cell.CELL_TYPE_NUMERIC:
				if (DateUtil.isCellDateFormatted(cell)) {
					return MineColumnMetaData.TYPE_DATE;
				} else
					return MineColumnMetaData.TYPE_NUMBER;
			default:
				return null;
			}
		}
	}
	
	public static String getCellString(Cell cell) {
		if (cell == null) {
			return null;
		} else {
			if(cell.getCellType() == Cell.CELL_TYPE_STRING)
				return cell.getRichStringCellValue().getString();
			else if(cell.getCellType() == Cell.CELL_TYPE_BLANK)
				return null;
			else if(cell.getCellType() == Cell.CELL_TYPE_FORMULA){
				// Formula cells give their cached result as text; other numbers and booleans fall
				// back to POI's own text of the cell.
				Object value = getCellFormula(cell);
				return value!=null?value.toString():null;
			}
			else
				return cell.toString();
		}
	}
	
	public static Boolean getCellBoolean(Cell cell) throws Exception{
		if (cell == null) {
			return null;
		} else {
			// Only boolean cells convert. A blank cell gives null, and every other type, including
			// a string "TRUE", throws.
			if (cell.getCellType() == Cell.CELL_TYPE_BOOLEAN){
				return cell.getBooleanCellValue();
			}else if(cell.getCellType() == Cell.CELL_TYPE_BLANK)
				return null;
			else
				throw new Exception();
					
		}
	}

	public static BigDecimal getCellNumber(Cell cell) throws Exception{
		if (cell == null) {
			return null;
		} else {
			// Numeric, blank and formula cells pass this check; a formula is read through its
			// numeric cached value.
			if (cell.getCellType() != Cell.CELL_TYPE_NUMERIC && cell.getCellType() != Cell.CELL_TYPE_BLANK && cell.getCellType() != Cell.CELL_TYPE_FORMULA)
				throw new Exception();
			else if(cell.getCellType() == Cell.CELL_TYPE_BLANK)
				return null;

			DecimalFormat df = new DecimalFormat("#");
			// Date-formatted numbers are refused, so a date serial never loads as a plain number.
			if (DateUtil.isCellDateFormatted(cell)) {
				throw new Exception();
			} else {
				String inputVal = cell.toString();
				double doubleVal = cell.getNumericCellValue();
				if (inputVal.endsWith(".0")) {
					return new BigDecimal(df.format(doubleVal));
				} else if (inputVal.endsWith("E10")) {
					return new BigDecimal(df.format(doubleVal));
				} else {
					// Builds the BigDecimal from the double's decimal string, so 0.1 becomes
					// exactly 0.1 rather than the long binary expansion that new BigDecimal(0.1)
					// would give.
					return new BigDecimal(doubleVal+"");
				}
			}
		}
	}
	
	public static Date getCellDate(Cell cell) throws Exception{
		if (cell == null) {
			return null;
		} else {
			// Only a date-formatted numeric cell yields a Date. A blank cell or a blank string
			// gives null, and a non-empty string or any other type falls through to the throw
			// below.
			if(cell.getCellType() == Cell.CELL_TYPE_NUMERIC || cell.getCellType() == Cell.CELL_TYPE_BLANK){
				if (cell.getCellType() == Cell.CELL_TYPE_BLANK)
					return null;
				if (DateUtil.isCellDateFormatted(cell)) {
					return DateUtil.getJavaDate(cell.getNumericCellValue());
				} else {
					throw new Exception();
				}
			}else if(cell.getCellType() == Cell.CELL_TYPE_STRING){
				String value = ExcelUtil.getCellString(cell);
				if(value == null || value.trim().length() == 0){
					return null;
				}
			}
			throw new Exception();
		
		}
	}
	
	public static Object getCellFormula(Cell column) {
		if(column == null)
			return null;
		if(column.getCellType() == Cell.CELL_TYPE_FORMULA) {
			// Branches on the type of the result cached in the file; no evaluation takes place
			// here.
			switch(column.getCachedFormulaResultType()) {
            case Cell.CELL_TYPE_NUMERIC:
            	DecimalFormat df = new DecimalFormat("#");
				String inputVal = column.toString();
				double doubleVal = column.getNumericCellValue();
				if (inputVal.endsWith(".0")) {
					return  df.format(doubleVal);
				} else if (inputVal.endsWith("E10")) {
					return  df.format(doubleVal);
				} else {
					return doubleVal;
				}
            case Cell.CELL_TYPE_STRING:
            	RichTextString str = column.getRichStringCellValue();
            	// An empty or missing cached string yields "" rather than null.
            	if(str != null && str.length() > 0)
            		return str.getString();
            	else
            		return "";
            	
            case Cell.CELL_TYPE_ERROR:
                // Error results become their Excel error text, such as #DIV/0!, rather than null.
                return ErrorEval.getText(column.getErrorCellValue());
                
            case Cell.CELL_TYPE_BOOLEAN:
            	return column.getBooleanCellValue();
            default:
                return null;
			}
		}else{
			// Non-formula cells fall back to POI's text of the cell.
			return column.toString();
		}
	}
	
	public static String getFormulaCellType(Cell column) {
		if(column == null)
			return null;
		// Non-formula cells and error or unknown cached results give null, so a null here does not
		// mean the cell is blank.
		if(column.getCellType() == Cell.CELL_TYPE_FORMULA) {
			switch(column.getCachedFormulaResultType()) {
            case Cell.CELL_TYPE_NUMERIC:
				return MineColumnMetaData.TYPE_NUMBER;
            case Cell.CELL_TYPE_STRING:
                return MineColumnMetaData.TYPE_STRING;
            case Cell.CELL_TYPE_ERROR:
            	return null;
            case Cell.CELL_TYPE_BOOLEAN:
            	return MineColumnMetaData.TYPE_BOOL;
            default:
                return null;
			}
		}else{
			return null;
		}
	}
}
