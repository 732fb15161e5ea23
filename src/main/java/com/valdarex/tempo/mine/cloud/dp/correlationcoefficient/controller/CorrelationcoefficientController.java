/*
 * Serves a download that turns a matrix, sent as a JSON array of arrays, into a spreadsheet. The
 * handler parses the matrixdatas parameter into a list of string rows and then picks a format by
 * row count. Up to 256 rows go to export, which writes the older binary workbook with bordered,
 * vertically centred cells. More rows go to export2, which writes an XML workbook. Both writers
 * send the workbook straight to the response output stream and close it.
 */
package com.valdarex.tempo.mine.cloud.dp.correlationcoefficient.controller;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.CellView;
import jxl.Workbook;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.WritableCell;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import net.sf.json.JSONArray;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(value = "/correlationcoefficientController")
public class CorrelationcoefficientController {

    /**
     * Turns the JSON array in the matrixdatas parameter into a spreadsheet download. Each element
     * must itself be a JSON array, and its items become one row of strings. Failures inside the
     * try are printed and, if the response is not yet committed, answered with an error status.
     */
    @RequestMapping("/download")
    public void downloadData(HttpServletRequest request, HttpServletResponse response) {

        String fileName = "correlationCoefficientMarix";

        String matrixdatas = request.getParameter("matrixdatas");

        // Parsing happens before the try, so an exception thrown here leaves the method without
        // reaching the error status below.
        JSONArray matrixdataArray = JSONArray.fromObject(matrixdatas);

        try {
            List<List<String>> datas = new ArrayList<List<String>>();
            for (int i = 0; i < matrixdataArray.size(); i++) {
                // An element that is not itself an array fails this cast, and the catch below
                // answers with status 500.
                JSONArray array = (JSONArray) matrixdataArray.get(i);
                List<String> data = new ArrayList<String>();
                for (int j = 0; j < array.size(); j++) {
                    data.add(array.getString(j));
                }
                datas.add(data);
            }

            //针对Excel2003 , 最大只允许256列, 因此大于256就做处理
            if (datas.size() <= 256) {
                response.setContentType("application/vnd.ms-excel");
                response.setHeader("Content-disposition", "attachment;filename=" + fileName + ".xls");
                request.setCharacterEncoding("UTF-8");
                export(datas, response.getOutputStream());
            } else {
                response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                response.setHeader("Content-disposition", "attachment;filename=" + fileName + ".xlsx");
                request.setCharacterEncoding("UTF-8");
                export2(datas, response.getOutputStream());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Once bytes have been written the headers are already sent, so the error status can
            // only replace a response that has not started.
            if (!response.isCommitted()) {
                response.reset();
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }


    /**
     * 生成默认格式
     *
     * @return WritableCellFormat
     */
    private WritableCellFormat buildDefaultFormat() {
        // A new format object is made on each call, and export calls this once for every cell.
        WritableCellFormat wc = new WritableCellFormat();
        try {
            //设置边框
            wc.setBorder(Border.ALL, BorderLineStyle.THIN);
            wc.setVerticalAlignment(VerticalAlignment.CENTRE);//垂直对齐
        } catch (WriteException e) {
            // On failure the format is still returned, only without the border or alignment.
            e.printStackTrace();
        }
        return wc;
    }

    /**
     * 功能:excel导出
     *
     * @param data
     * @param os
     */
    public void export2(List<List<String>> data, OutputStream os) {
        XSSFWorkbook wb = null;
        try {
            wb = new XSSFWorkbook();
            XSSFSheet sheet = wb.createSheet("Sheet1");
            XSSFCell xssfCell;
            // Row i of the sheet takes list i, and each string goes to the cell at its position in
            // that list.
            int endIndex = data.size();
            for (int i = 0; i < endIndex; i++) {
                XSSFRow xssfRow = sheet.createRow(i);
                List<String> colArr = data.get(i);
                for (int j = 0; j < colArr.size(); j++) {
                    xssfCell = xssfRow.createCell(j);
                     xssfCell.setCellValue(colArr.get(j));
                }
            }
            wb.write(os);
            // The stream is closed here after writing, while the finally block closes the
            // workbook.
            os.close();
        } catch (Exception e) {
            // Errors are only printed, so downloadData sees no failure and sets no error status.
            e.printStackTrace();
        } finally {
            try {
                if (wb != null)
                    wb.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * excel导出
     *
     * @param data
     * @param os
     */
    public void export(List<List<String>> data, OutputStream os) throws Exception {
        WritableWorkbook book = null;
        try {
            book = Workbook.createWorkbook(os);
            WritableSheet sheet = book.createSheet("Sheet1", 0);
            WritableCell newCol;
            //每个cell大小
            CellView cellView = new CellView();
            // Every column gets the same width, 35 * 100 = 3500.
            cellView.setSize(35 * 100);
            int endIndex = data.size();
            // r and index start together and advance together, so index always equals r.
            for (int r = 0, index = 0; r < endIndex; r++, index++) {
                List<String> colArr = data.get(r);
                // increment is never changed, so newCol1 is always l.
                int increment = 0;
                //设置每行的高度
                sheet.setRowView(index, 500, false);
                for (int l = 0; l < colArr.size(); l++) {
                    int newCol1 = l + increment;
                    String value = colArr.get(l);
                    newCol = new Label(newCol1, index, value, this.buildDefaultFormat());
                    sheet.addCell(newCol);
                    // The width is set again for each row, always to the same view, so each column
                    // ends with that one width.
                    sheet.setColumnView(newCol1, cellView);
                }
            }
            book.write();
            book.close();
        } catch (Exception e) {
            e.printStackTrace();
            // The rethrow lets downloadData's catch answer with an error status.
            throw e;
        } finally {
            try {
                if (os != null) {
                    // The response stream is closed even when writing fails.
                    os.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
