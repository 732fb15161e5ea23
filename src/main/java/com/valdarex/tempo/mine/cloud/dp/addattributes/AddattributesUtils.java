/*
 * Helpers for the add-attribute feature. They build the path of a stored template file, parse
 * uploaded bytes into a POI workbook, and turn a single cell into a plain value. Numbers with no
 * fractional part become strings without decimals, other numbers stay Double, booleans stay
 * Boolean, and dates become formatted strings. Formula cells are read through their cached result
 * and are not recalculated.
 */
package com.valdarex.tempo.mine.cloud.dp.addattributes;

import com.valdarex.tempo.base.util.PluginsEnvUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class AddattributesUtils {

    /**
     * 取得文件保存目录
     *
     * @param fileName
     * @return
     */
    public static String getAddattributesFilePath(String fileName) {
        // An unset or empty Tempo home yields "" instead of a path. Otherwise, with home
        // /opt/tempo and name t.xlsx, the result is /opt/tempo/appdata/addattributesdata/t.xlsx on
        // a system whose separator is "/".
        if (PluginsEnvUtils.getTempoHome() == null || PluginsEnvUtils.getTempoHome().equals("")) {
            return "";
        }
        return PluginsEnvUtils.getTempoHome() + File.separator + "appdata" + File.separator + "addattributesdata" + File.separator + fileName;
    }

    /**
     * 创建工作簿
     *
     * @return
     */
    public static Workbook createWorkbook(byte[] fileBytes) {
        Workbook wb = null;
        try {
            if (fileBytes != null && fileBytes.length > 0) {
                // WorkbookFactory detects from the content whether the bytes hold the older binary
                // format or the XML-based one. Null or empty bytes, and any parse exception
                // (printed), all yield null.
                wb = WorkbookFactory.create(new ByteArrayInputStream(fileBytes), "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return wb;
    }

    public static Object getCellData(Cell cell, Boolean dealDate) {
        if (cell == null) {
            return null;
        }
        // The "#" pattern prints no fraction digits, so 3.0 formats as "3".
        DecimalFormat df = new DecimalFormat("#");
        switch (cell.getCellType()) {
            // 公式
            case Cell.CELL_TYPE_FORMULA:
                // A formula cell is handed to getCellFormula, which reads the cached result.
                return getCellFormula(cell);
            // 字符串
            case Cell.CELL_TYPE_STRING:
                return cell.getRichStringCellValue().getString();
            // Boolean
            case Cell.CELL_TYPE_BOOLEAN:
                return cell.getBooleanCellValue();
            // 数字整型或日期
            case Cell.CELL_TYPE_NUMERIC:
                // Date-formatted numbers are converted in the JVM's default time zone and printed
                // as yyyy-MM-dd HH:mm:ss.
                if (DateUtil.isCellDateFormatted(cell)) {
                    Date d = DateUtil.getJavaDate(cell.getNumericCellValue(), TimeZone.getDefault());
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String date = sdf.format(d);
                    // When the time is exactly midnight, dealDate strips " 00:00:00", which leaves
                    // only yyyy-MM-dd.
                    if (dealDate) {
                        String suffix = " 00:00:00";
                        if (date.endsWith(suffix)) {
                            date = date.substring(0, date.length() - suffix.length());
                        }
                    }
                    return date;
                } else {
                    String inputVal = cell.toString();
                    double doubleVal = cell.getNumericCellValue();
                    // A whole value such as 12345678901, which toString shows in E10 notation,
                    // becomes the string "12345678901". Any whole double passes the rint test. A
                    // value like 2.5 is returned as the Double 2.5.
                    if (inputVal.endsWith(".0")) {
                        return df.format(doubleVal);
                    } else if (inputVal.endsWith("E10") || doubleVal == Math.rint(doubleVal)) {
                        return df.format(doubleVal);
                    } else {
                        return doubleVal;
                    }
                }
            // Blank, error and any other cell types give null, which the caller turns into "".
            default:
                return null;
        }
    }

    /**
     * 获取公式值 需要计算的单元格
     *
     * @param column
     * @return
     */
    public static Object getCellFormula(Cell column) {
        if (column == null) {
            return "";
        }
        if (column.getCellType() == Cell.CELL_TYPE_FORMULA) {
            // The switch uses the result type cached from the last calculation and does not
            // evaluate the formula again.
            switch (column.getCachedFormulaResultType()) {
                case Cell.CELL_TYPE_NUMERIC:
                    DecimalFormat df = new DecimalFormat("#");
                    String inputVal = column.toString();
                    double doubleVal = column.getNumericCellValue();
                    // Unlike getCellData, there is no rint check here. A numeric result whose text
                    // ends in neither ".0" nor "E10" is returned as a Double, even when it is
                    // whole.
                    if (inputVal.endsWith(".0")) {
                        return df.format(doubleVal);
                    } else if (inputVal.endsWith("E10")) {
                        return df.format(doubleVal);
                    } else {
                        return doubleVal;
                    }
                case Cell.CELL_TYPE_STRING:
                    RichTextString richText = column.getRichStringCellValue();
                    if (richText != null && richText.length() > 0) {
                        return richText.getString();
                    }
                    return "";
                case Cell.CELL_TYPE_BOOLEAN:
                    return column.getBooleanCellValue();
                case Cell.CELL_TYPE_ERROR:
                    // An error result is returned as its spreadsheet error text, such as #DIV/0!.
                    return ErrorEval.getText(column.getErrorCellValue());
                case Cell.CELL_TYPE_BLANK:
                default:
                    return "";
            }
        } else {
            // A cell that is not a formula cell is returned as its toString text.
            return column.toString();
        }
    }
}
