/*
 * Writes a free-form report to an .xls stream with jxl. The request's jsonData parameter holds an
 * array of rows, each an array of cell objects, and every cell goes through the base class's
 * createExcelCell and mergeCells on a single sheet.
 */
package com.valdarex.tempo.chart.report.download;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valdarex.tempo.bi.report.designer.model.SheetConfig;

import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;

import jxl.CellView;
import jxl.Workbook;
import jxl.format.Colour;
import jxl.write.WritableCell;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * 自由式报表对应Excel报表导出
 *	xls格式使用jxl导出
 */
public class JSONToExcelExporter extends DataToExcelExporter {
	private static final Logger LOGGER = Logger.getLogger(JSONToExcelExporter.class);
	
	public void export(HttpServletRequest request, OutputStream os,
			SheetConfig sheetConfig,Boolean isOffline) throws Exception {
		initParams(sheetConfig, DOWNLOAD_DATA_TYPE_JSON);
		WritableWorkbook book = null;
		try {
			String data = request.getParameter("jsonData");
			// With no data nothing is written, although the finally block still closes the stream.
			if (StringUtils.isEmpty(data)) {
				return;
			}
			// When offline, every % is swapped for a placeholder before decoding and restored
			// afterwards, so percent signs stay literal and decoding only turns + into spaces.
			if (isOffline) {
				data = data.replaceAll("%", "TEMPODATA_PREFIX_PERCENT_FLAG");
				data = URLDecoder.decode(data,"UTF-8");
				data = data.replaceAll("TEMPODATA_PREFIX_PERCENT_FLAG", "%");
			} else {
				data = URLDecoder.decode(data,"UTF-8");
				
			}
			
			JSONArray jsonArray = JSONObject.parseArray(data.toString());

			book = Workbook.createWorkbook(os);

			WritableSheet sheet = book.createSheet("Sheet1", 0);

			CellView cellView = new CellView();

			int increment = 0;

			// Merge and colour state are per thread and are reset here, so palette slots are
			// assigned afresh for this workbook; every used column gets width 3500 and every row
			// height 500.
			mergedCells.set(new HashSet<Integer>());
			colorCacheMap.set(new HashMap<String, Colour>());
			cellView.setSize(3500);
			cellFormat = new HashMap<String, WritableCellFormat>();
			for (int r = 0; r < jsonArray.size(); r++) {

				JSONArray colArr = JSONObject.parseArray(jsonArray.get(r)
						.toString());
				// increment counts the positions skipped so far in this row, and later cells in
				// the row stay shifted by it.
				increment = 0;
				sheet.setRowView(r, 500, false);
				for (int l = 0; l < colArr.size(); l++) {

					// Example: a cell at row 0, column 0 with rowspan 2 records row 1, column 0,
					// so row 1's first cell moves to column 1.
					int newCol = l + increment;

					// skip columns already covered by an earlier merged cell
					while (mergedCells.get() != null
							&& mergedCells.get().contains(uniqueKey(r, newCol))) {
						increment++;
						newCol = l + increment;
					}
					JSONObject object = JSONObject.parseObject(colArr.get(l)
							.toString());
					String value = object.getString("value");
					WritableCell cell = createExcelCell(r, l, newCol, object,
							value, book);
					sheet.addCell(cell);
					// The merge uses the shifted column so that the recorded keys match later
					// newCol lookups.
					mergeCells(sheet, object, newCol, r);
					sheet.setColumnView(newCol, cellView);
				}
			}

			// write must come before close for the workbook data to reach the stream.
			book.write();
			book.close();

		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error("http data export to excel error", e);
			// Errors are logged and rethrown so the caller can report the failure; os is closed
			// either way.
			throw e;
		}finally{
			try{
				if(os!=null)os.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	
}
