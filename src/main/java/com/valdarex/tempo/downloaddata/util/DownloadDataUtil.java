/*
 * Writes exported rows into jxl Excel sheets and CSV streams. The two cell writers turn null into
 * an empty text cell and set the column view again on each call. getNumberfmt builds the number
 * format that addNumberCell expects from a column's type and digit count. commaHandle escapes
 * values in place, and writeCsvRowData then joins them with commas into one CSV line.
 */
package com.valdarex.tempo.downloaddata.util;

import com.valdarex.tempo.designer.bicommon.datasource.model.DataColumn;

import java.io.BufferedWriter;
import java.util.List;

import jxl.CellView;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.WritableCell;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;

import org.apache.commons.lang.StringUtils;

public class DownloadDataUtil {
    /**
     * 向excel添加一个文字单元格
     * @param value 要添加单元格中的值
     * @param colIndex 单元格所在的列号
     * @param rowIndex 单元格所在的行号
     * @param cellView 单元格设置
     * @param sheet 添加到单元格所在的sheet
     * @throws Exception 抛异常
     */
    public static void addLabelCell(Object value,int colIndex, int rowIndex,
                                    CellView cellView, WritableSheet sheet) throws Exception {
        // Null becomes an empty label so the cell position is still filled; every other value is
        // written as its String.valueOf text.
        WritableCell cell = null;
        if (value == null) {
            cell = new Label(colIndex, rowIndex, "");
        } else {
            cell = new Label(colIndex, rowIndex, String.valueOf(value));
        }
        sheet.addCell(cell);
        // Runs for every cell written, so the column's view is set again each time and the last
        // call for a column wins.
        sheet.setColumnView(colIndex, cellView);

    }

    /**
     * 向excel添加一个数字单元格
     * @param value 要添加单元格中的值
     * @param colIndex 单元格所在的列号
     * @param rowIndex 单元格所在的行号
     * @param cellView 单元格设置
     * @param sheet 添加到单元格所在的sheet
     * @param wcf 数字格式
     * @throws Exception 抛异常
     */
    public static void addNumberCell(Object value, int colIndex, int rowIndex,
                                     CellView cellView, WritableSheet sheet, WritableCellFormat wcf)
            throws Exception {
        WritableCell cell = null;
        if (value == null) {
            cell = new Label(colIndex, rowIndex, "");
        } else if (value instanceof Number) {
            // Numbers pass through their string form into a double, so any Number subclass works,
            // e.g. a BigDecimal 12.50 is stored as 12.5 and shown with wcf's pattern; non-numeric
            // values fall back to a text cell below.
            cell = new jxl.write.Number(colIndex, rowIndex, Double.valueOf(String.valueOf(value)), wcf);
        } else {
            cell = new Label(colIndex, rowIndex, String.valueOf(value));
        }
        sheet.addCell(cell);
        sheet.setColumnView(colIndex, cellView);

    }

    /**
     * 按照列的类型和小数位数返回数字格式，非数字类型返回null
     * @param dc 列
     * @return WritableCellFormat
     */
    public static WritableCellFormat getNumberfmt(DataColumn dc) {
        WritableCellFormat wcf = null;
        String type = dc.getType();
        if (type == null) {
            // A column without a type gets no format, the same null result as a non-numeric type.
            return wcf;
        }
        if (type.equalsIgnoreCase("DOUBLE")
                || type.equalsIgnoreCase("INT")
                || type.equalsIgnoreCase("FLOAT")
                || type.equalsIgnoreCase("NUMBER")
                || type.equalsIgnoreCase("DECIMAL")) {
            String exp = "";
            exp += "0";
            // Builds the pattern from the digit count: 2 gives "0.00", while 0 or a negative count
            // leaves just "0" with no decimal point.
            int digit = dc.getDigits();
            if (digit > 0) {
                exp += ".";
                for (int i = 0; i < digit; i++) {
                    exp += "0";
                }
            }
            NumberFormat nf = new NumberFormat(exp);
            wcf = new WritableCellFormat(nf);
        }
        return wcf;
    }

    /**
     * 对对象数组进行处理,处理的是包含“，”的字符串，否则导出的csv文件的内容错乱
     * @param arr 要导出的对象数组集合
     * @return 处理后的集合
     * */
    public static Object[] commaHandle(Object[] arr){
        // Changes the passed array in place and returns that same array; null entries stay null.
        for(int i=0;i<arr.length;i++){
            if(arr[i]!=null){
                String value = arr[i].toString();
                // Carriage returns and line feeds are removed from every value so that no value
                // can split a CSV row.
                value = value.replaceAll("[\r\n]", "");
                if(arr[i] instanceof String){
                    // Only String values are quoted: inner quotes are doubled and the value is
                    // wrapped in quotes, so a"b becomes "a""b" with a tab placed before the
                    // closing quote; other types keep their plain text.
                    value = value.replaceAll("\"", "\"\"");
                    arr[i] = "\"" + value + "\t\"";
                }else{
                    arr[i] = value;
                }
            }
        }
        return arr;
    }

    /**
     * 写csv数据行
     *
     * @param dataObjs 数据源
     * @param bw BufferedWriter 输出流
     * @param isNewRow 是否写入新行
     * */
    public static void writeCsvRowData(List<Object> dataObjs,BufferedWriter bw,Boolean isNewRow) throws Exception {
        // The line break is written before the row, so the first row is written with isNewRow
        // false to avoid a leading blank line; nothing is flushed here.
        if(isNewRow){
            bw.newLine();
        }
        Object[] titles = DownloadDataUtil.commaHandle(dataObjs.toArray());
        bw.write(StringUtils.join(titles, ","));
    }
}
