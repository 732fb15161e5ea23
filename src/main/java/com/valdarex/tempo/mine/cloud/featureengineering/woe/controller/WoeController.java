/*
 * Serves two HTTP endpoints under "woe": one returns the text of a woe.model file found under a
 * caller-given directory, the other turns a JSON array of arrays posted as internalDatas into an
 * .xls download. The download path parses the JSON into a list of string rows, sets the Excel
 * content type and attachment header, then hands the rows and the response stream to export.
 * export writes each inner list as one sheet row through jxl, giving every cell a bordered,
 * vertically centred format from buildDefaultFormat. export closes the stream it is given on every
 * path, so nothing more can be written to the response after it returns.
 */
package com.valdarex.tempo.mine.cloud.featureengineering.woe.controller;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

import org.apache.spark.ml.tempo.process.cleaning.bin.MeritChiMergeModel;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "woe")
public class WoeController {

	/**
	 * 读取woe模型
	 * 
	 * @param params request parameters, containing modelParentPath
	 * @return the model file content
	 */
	@RequestMapping(value = "/readWoeModel", method = RequestMethod.POST)
	@ResponseBody
	public String readWoeModel(@RequestParam Map<String, Object> params) {
		// Throws NullPointerException when modelParentPath is absent, because the map value is
		// dereferenced directly.
		String modelParentPath = params.get("modelParentPath").toString();
		// For a parent of /data/m on Unix this gives /data/m/woe.model.
		String modelPath = modelParentPath + File.separator + "woe.model";
		String modelInfo = MeritChiMergeModel.loadMoldeFile(modelPath);
		return modelInfo;
	}

	@RequestMapping(value = "/download")
	public void downloadData(HttpServletRequest request, HttpServletResponse response) {
		// get json data which will be to written in file
		String fileName = request.getParameter("fileName");
		if (fileName != null) {
			// keep line breaks out of the response header
			fileName = fileName.replaceAll("[\\r\\n]", "");
		}
		String internalDatas = request.getParameter("internalDatas");
		JSONArray internalDataArray = JSONArray.fromObject(internalDatas);
		try {
			List<List<String>> data = new ArrayList<>();
			for (int i = 0; i < internalDataArray.size(); i++) {
				// Each element must itself be a JSON array; any other element makes this cast
				// throw, and the catch below only logs it.
				JSONArray array = (JSONArray) internalDataArray.get(i);
				
				List<String> temp = new ArrayList<>();
				for (int j = 0; j < array.size(); j++) {
					// getString gives the string form of numbers and other values, so every cell
					// is written as text.
					temp.add(array.getString(j));
				}
				data.add(temp);
			}


			response.setContentType("application/vnd.ms-excel");
			// The .xls suffix is appended here, so fileName is taken without an extension.
			response.setHeader("Content-disposition", "attachment;filename=" + fileName + ".xls");
			request.setCharacterEncoding("UTF-8");
			export(data, response.getOutputStream());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void export(List<List<String>> data, OutputStream os) throws Exception {
		WritableWorkbook book = null;
		try {
			book = Workbook.createWorkbook(os);
		    WritableSheet sheet = book.createSheet("Sheet1", 0);
		    CellView cellView = new CellView();  
	        cellView.setSize(3500);  
		    // index tracks the sheet row apart from r, but both advance together, so list row r
		    // lands on sheet row r.
		    int endIndex = data.size(), index = 0;
		    for (int r = 0; r < endIndex; r++) {
		      List<String> colArr = data.get(r);
			  int increment = 0;
			  sheet.setRowView(index, 500, false);
		      for (int l = 0; l < colArr.size(); l++) {
		        // With increment fixed at 0, entry l goes to column l; for example
		        // [["a","b"],["c"]] puts a at (0,0), b at (1,0) and c at (0,1).
		        int newCol = l + increment;
		        String value = colArr.get(l);
		        // A new format is built for each cell rather than shared.
		        WritableCell cell = new Label(newCol, index, value, buildDefaultFormat());
		        sheet.addCell( cell);
		        sheet.setColumnView(newCol, cellView);  
		      }
		      ++index;
		    }
		    // The sheet reaches the stream only on write; close then finishes the workbook.
		    book.write();
		    book.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown after logging so the caller's catch sees the failure; the finally still
			// closes os.
			throw e;
		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	private WritableCellFormat buildDefaultFormat() {
	    WritableCellFormat wc = new WritableCellFormat();
	    try {
	    	// A WriteException from either setter is only logged, and the format keeps whatever
	    	// settings were applied before it.
	    	wc.setBorder(Border.ALL, BorderLineStyle.THIN);
	    	wc.setVerticalAlignment(VerticalAlignment.CENTRE); //垂直居中
	    } catch (WriteException e) {
	      e.printStackTrace();
	    } 
	    return wc;
	}
	
}
