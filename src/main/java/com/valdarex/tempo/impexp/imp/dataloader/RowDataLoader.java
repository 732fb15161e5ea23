/*
 * Reads the first sheet of a workbook into RowData objects and turns cells into Java values for a
 * column's declared type. readData skips the configured number of leading rows and hands each
 * later row to buildRowData, which subclasses implement and which can call getValue for each cell.
 * getValue picks a conversion from the cell's stored type and the target type name. A failed
 * conversion returns ERROR_FLAG instead of throwing, and an unmatched combination returns null.
 */
package com.valdarex.tempo.impexp.imp.dataloader;

import com.valdarex.tempo.impexp.imp.config.ImpConfig;
import com.valdarex.tempo.impexp.imp.config.RowData;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public abstract class RowDataLoader {

    /**
     * Type names are matched case-insensitively against fully qualified class names, so "String"
     * alone matches none of them and yields null.
     */
    private static final String STRING="java.lang.String";
    private static final String INTEGER="java.lang.Integer";
    private static final String DATE="java.util.Date";
    private static final String DOUBLE="java.lang.Double";
    private static final String BIGDECIMAL="java.math.BigDecimal";
    /**
     * Sentinel string that getValue returns when a cell cannot be converted; ERROR_MSG is the
     * matching message.
     */
    public static final String ERROR_FLAG="ERROR_FLAG";
    public static final String ERROR_MSG="单元格输入内容类型有误";

    /**
     * 读取每行数据
     * @param wb
     * @param conf
     * @return
     */
    public List<RowData<?>> readData(Workbook wb, ImpConfig conf) {
        // Only the first sheet is read.
        Sheet sheet = wb.getSheetAt(0);
        List<RowData<?>> data = new ArrayList<>();
        Integer start = 0;
        // Sheet iteration yields only rows present in the file, so start counts rows seen, not row
        // numbers; with getStartNum() of 1, the first row present is skipped.
        for (Row row : sheet) {

            if (start < conf.getStartNum()) {
                start++;
                continue;
            }

            data.add(buildRowData(row, conf));
        }
        return data;
    }

    protected Object getValue(String type, Cell cell) {
        // For formula cells this is the formula type; the cached result type is checked separately
        // below.
        int cellType = cell.getCellType();
        switch (cellType) {
            case Cell.CELL_TYPE_BLANK:
                break;
            case Cell.CELL_TYPE_NUMERIC:
                // value is declared here but scoped to the whole switch, so the later cases reset
                // and reuse it.
                Object value = null;
                try {
                    if (STRING.equalsIgnoreCase(type)) {
                        Double dValue=cell.getNumericCellValue();
                        Integer iValue=(int)cell.getNumericCellValue();
                        // Whole numbers lose the ".0", so 42.0 becomes "42". A fraction is
                        // kept, so 3.7 becomes "3.7". The long branch keeps values beyond the
                        // int range intact: 13800138000 stays "13800138000".
                        if(dValue%1!=0){
                            value=BigDecimal.valueOf(dValue).toPlainString();
                        }else if(dValue-iValue >0){
                            value=dValue.longValue()+"";
                        }else{
                            value=iValue+"";
                        }

                    } else if (DATE.equalsIgnoreCase(type)) {
                        // Numeric cells hold dates as a day serial, which getDateCellValue
                        // converts to a Date.
                        value = cell.getDateCellValue();
                    } else if (DOUBLE.equalsIgnoreCase(type)) {
                        value = cell.getNumericCellValue();
                    } else if (INTEGER.equalsIgnoreCase(type)) {
                        if(DateUtil.isCellDateFormatted(cell)){
                            value=(int)cell.getDateCellValue().getTime();
                        }else{
                            // The cast drops any fraction, so 3.7 becomes 3.
                            value=(int)cell.getNumericCellValue();
                        }

                    }else if (BIGDECIMAL.equalsIgnoreCase(type)) {
                        // BigDecimal.valueOf(double) uses the shortest decimal form, so 0.1
                        // stays exactly 0.1.
                        value=BigDecimal.valueOf(cell.getNumericCellValue());
                    }
                }catch (Exception e){
					// Unlike the other cases, this failure is not logged.
					value=ERROR_FLAG;
                }
                return value;
            case Cell.CELL_TYPE_STRING:
                value = null;
                try {
                    if (STRING.equalsIgnoreCase(type)) {
                        value=cell.getStringCellValue();
                    } else if (DATE.equalsIgnoreCase(type)) {
                        // SimpleDateFormat is lenient by default, so an out-of-range part such as
                        // month 13 rolls into the next year instead of failing; text that does not
                        // start with a parsable date throws and gives ERROR_FLAG.
                        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
                        value = sf.parse(cell.getStringCellValue());
                    } else if (DOUBLE.equalsIgnoreCase(type)) {
                        value=Double.parseDouble(cell.getStringCellValue());
                    } else if (INTEGER.equalsIgnoreCase(type)) {
                        // Integer.parseInt rejects "42.0" and surrounding spaces, which gives
                        // ERROR_FLAG.
                        value=Integer.parseInt(cell.getStringCellValue());
                    }else if (BIGDECIMAL.equalsIgnoreCase(type)) {
                        value=new BigDecimal(cell.getStringCellValue());
                    }
                }catch (Exception e){
					e.printStackTrace();
					value=ERROR_FLAG;
                }
                return value;
            case Cell.CELL_TYPE_FORMULA:
                value =null;
                try {

                    // For a text target, numeric results drop trailing zeros, so 42.0 gives "42"
                    // and 100.0 gives "100".
                    if (STRING.equalsIgnoreCase(type)) {
                        // This returns the computed result, not the formula text.
                        value=cell.getCachedFormulaResultType()==Cell.CELL_TYPE_NUMERIC
                                ? BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString()
                                : cell.getStringCellValue();
                    } else if(DATE.equalsIgnoreCase(type)) {
                        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
                        // A numeric cached result is read as a date serial, and a text result is
                        // parsed as yyyy-MM-dd.
                        value = cell.getCachedFormulaResultType()==Cell.CELL_TYPE_NUMERIC
                                ? cell.getDateCellValue() : sf.parse(cell.getStringCellValue());
                    }else if (DOUBLE.equalsIgnoreCase(type)) {
                        // DOUBLE and BIGDECIMAL read the numeric result directly, so a formula
                        // with a text result throws and gives ERROR_FLAG.
                        value=cell.getNumericCellValue();
                    } else if (INTEGER.equalsIgnoreCase(type)) {
                        value=cell.getCachedFormulaResultType()==Cell.CELL_TYPE_NUMERIC
                                ? (int)cell.getNumericCellValue() : Integer.parseInt(cell.getStringCellValue());
                    }else if (BIGDECIMAL.equalsIgnoreCase(type)) {
                        value=BigDecimal.valueOf(cell.getNumericCellValue());
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    value=ERROR_FLAG;
                }
                return value;
            case Cell.CELL_TYPE_BOOLEAN:
                try {
                    // Boolean cells return a Boolean whatever the declared type.
                    value = cell.getBooleanCellValue();
                }catch (Exception e){
                    e.printStackTrace();
                    value=ERROR_FLAG;
                }
                return value;
            default:

        }
        // Reached for blank cells and any other cell type, which gives null.
        return null;
    }

    /**
     * 读取一行数据
     * @param row
     * @param conf
     * @return
     */
    protected abstract RowData<?> buildRowData(Row row, ImpConfig conf);
}
