/*
 * Writes a JSON description of a table into a single-sheet xls workbook on the given stream. The
 * input is an array of rows, and each row is a JSON array of cell objects carrying value,
 * className, rowspan, colspan, textAlign, backgroundcolor and color. writeExcel walks the rows and
 * puts each cell in the first column slot not already covered by an earlier merge. It builds the
 * cell as text or number through createExcelCell, then records the cell's spans through
 * mergeCells. Three thread-local maps hold the covered slots, the colour mapping and the number
 * formats; each is replaced at the start of every export, so exports on different threads keep
 * separate state.
 */
package com.valdarex.tempo.chart.crosstable.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valdarex.tempo.chart.component.util.JxlUtils;
import com.valdarex.tempo.chart.crosstable.service.IDataExporter;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jxl.CellView;
import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.format.RGB;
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
import org.apache.log4j.Logger;

public class JSONToExcelExporter implements IDataExporter<JSONArray>{
	private static final Logger LOGGER = Logger.getLogger(JSONToExcelExporter.class);

	//xls工作表的最大行、列下标
	private static final int MAX_ROW_INDEX = 65535;
	private static final int MAX_COL_INDEX = 255;

	/**
	 * Per-thread state for one export, reset at the start of each writeExcel: the colour mapping,
	 * the slots covered by merges and the number formats.
	 */
	private ThreadLocal<Map<String,Colour>> colorCacheMap = new ThreadLocal<Map<String,Colour>>();
	
	private ThreadLocal<Set<Integer>> mergedCells = new ThreadLocal<Set<Integer>>();
	
	private static JSONToExcelExporter instance = null;
	
	private ThreadLocal<Map<String,WritableCellFormat>> cellFormat = new ThreadLocal<Map<String,WritableCellFormat>>();
	
	private JSONToExcelExporter(){
		
	}
	
	/**
	 * Creates the shared exporter on the first call and returns that same object on every later
	 * call.
	 */
	public static JSONToExcelExporter newInstance(){
		if (instance == null){
			instance = new JSONToExcelExporter();
		}
		return instance;
	}
	
	@Override
	public void export(JSONArray data, OutputStream output){
			// writeExcel logs errors instead of throwing them and closes the output stream before
			// it returns, so callers cannot write anything more to that stream.
			writeExcel(data,output);
	}
	
	private void writeExcel(JSONArray jsonArray, OutputStream os){
		WritableWorkbook book = null;
        
		try {
			// 建立excel文件
			book = Workbook.createWorkbook(os);

			// sheet名称
			WritableSheet sheet = book.createSheet("Sheet1",0);
			
			CellView cellView = new CellView();  

			// A fresh set for each export, so slots covered by merges in an earlier export on this
			// thread do not shift this workbook's cells.
			mergedCells.set(new HashSet<Integer>());
			
			colorCacheMap.set(new HashMap<String,Colour>());
			
			//设置列宽
			cellView.setSize(3500);
			
			// Number formats are cached by pattern string only for this workbook's export.
			cellFormat.set(new HashMap<String,WritableCellFormat>());
			for(int r=0;r<jsonArray.size();r++){
				JSONArray colArr = JSONObject.parseArray(jsonArray.get(r).toString());
				// increment accumulates across the row: once a slot is skipped, every later cell
				// in the same row shifts right as well.
				int increment = 0;
				sheet.setRowView(r, 500, false);
				for(int l=0;l<colArr.size();l++){
					//跳过已被合并单元格占用的位置
					int newCol = l+increment;
					// Example: row 0's first cell has colspan 2, which marks slot (0,1); the
					// second cell, l=1, finds (0,1) taken and is placed in column 2.
					while(mergedCells.get() != null && mergedCells.get().contains(uniqueKey(r, newCol))){
						increment ++;
						newCol = l+increment;
					}
					JSONObject object = JSONObject.parseObject(colArr.get(l).toString());
					String value = object.getString("value");
					WritableCell cell = createExcelCell(r, l, newCol, object, value, book);
					sheet.addCell(cell);
					// Merging runs after addCell, so the slots this cell spans are marked before
					// later cells in this row and in lower rows look for a free column.
					mergeCells(sheet, object, newCol, r);
					sheet.setColumnView(newCol, cellView);
				}
			}
			// write must come before close; the stream itself is closed in the finally block.
			book.write();
			book.close();
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error("http data export to excel error", e);
		}finally{
			try {
				if(os != null){
					os.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 创建单元格：标题或非数值内容为文本单元格，数值内容为数字格式单元格
	 */
	public WritableCell createExcelCell(int r,int l, int newCol,JSONObject object,String value,WritableWorkbook book) throws WriteException{
		WritableCell cell = null;
		String className = object.getString("className");
		// Class names containing "ce" or "re" are always written as text, even when the value
		// looks numeric.
		if(className != null && (className.indexOf("ce")>-1 || className.indexOf("re")>-1)){
			// text
			cell = new Label(newCol, r, value, buildFormat(object,null,book));
		}else{
			try {
				// Thousands separators are removed before parsing; a null or non-numeric value
				// throws here and drops to the text branch below.
				Double b = Double.parseDouble(value.replaceAll(",",""));
				String exp = "";
				if(value.contains(".")){
					exp = "0.";
					// The pattern keeps as many decimals as the source text shows: for "1,234.50",
					// len = 8-5-1 = 2, which gives "0.00", and the comma then turns it into
					// "#,##0.00".
					int len = value.length()-value.indexOf(".")-1;
					for(int i=0;i<len;i++){
						exp += "0";
					}
				}else{
					exp = "0";
				}
				if(value.contains(",")){
					exp = "#,##" + exp;
				}
				// One format object per pattern; buildFormat styles it once, when the pattern is
				// first created, and later cells with that pattern reuse it.
				WritableCellFormat numCellFormat = cellFormat.get().get(exp);
				if(numCellFormat == null){
					NumberFormat nf = new NumberFormat(exp);
					numCellFormat = new WritableCellFormat(nf); 
					buildFormat(object,numCellFormat,book);
					cellFormat.get().put(exp, numCellFormat);
				}
				cell = new jxl.write.Number(newCol, r, b,numCellFormat);
			} catch (Exception e) {
				cell = new Label(newCol, r, value, buildFormat(object,null,book));
			}
		}
		return cell;
	}
	
	private void mergeCells(WritableSheet sheet,JSONObject object,int l,int r) throws RowsExceededException, WriteException{
		String rowspan = object.getString("rowspan");
		String colspan = object.getString("colspan");
		int ls = l;
		int rs = r;
		if(!StringUtils.isEmpty(rowspan) && Integer.valueOf(rowspan)>1){
			// A rowspan of 3 at row 5 ends at row 7; the span is capped first, and the end row is
			// then clamped to the last xls row unless r already lies beyond it.
			rs = rs + Math.min(Integer.valueOf(rowspan), MAX_ROW_INDEX + 1)-1;
			rs = Math.min(rs, Math.max(r, MAX_ROW_INDEX));
		}
		if(!StringUtils.isEmpty(colspan) && Integer.valueOf(colspan)>1){
			ls = ls + Math.min(Integer.valueOf(colspan), MAX_COL_INDEX + 1)-1;
			ls = Math.min(ls, Math.max(l, MAX_COL_INDEX));
		}
		if(rs > r || ls > l){
			if(rs>=r && ls>=l){
				sheet.mergeCells(l, r, ls, rs);
				if(mergedCells.get() == null){
					mergedCells.set(new HashSet<Integer>());
				}
				// Records every slot of the merged rectangle except the top-left one, walking left
				// from the bottom-right cell and then up a row; a 2x2 merge at (0,0) adds (1,1),
				// (1,0) and (0,1).
				int temp = ls;
				while(!(ls<=l && rs<=r)){
					mergedCells.get().add(uniqueKey(rs,ls));
					if(ls>l){
						ls -- ;
					}else{
						ls = temp;
						rs -- ;
					}
				}
			}else{
				return;
			}
		}
	}
	
	/**
	 * Applies border, alignment, background and font to wc and returns it; a new format is created
	 * when wc is null.
	 */
	private WritableCellFormat buildFormat(JSONObject object,WritableCellFormat wc, WritableWorkbook book) throws WriteException{
		if(wc == null){
			wc= new WritableCellFormat(); 
		}
		wc.setBorder(Border.ALL, BorderLineStyle.THIN);//单元格边框  
		wc.setVerticalAlignment(VerticalAlignment.CENTRE);//内容垂直居中  
		// textAlign is compared case-insensitively; an empty or unrecognised value means left.
		if(StringUtils.isEmpty(object.getString("textAlign"))){
			wc.setAlignment(Alignment.LEFT);//内容居左
		} else if(StringUtils.equalsIgnoreCase(object.getString("textAlign"), "center")){
			wc.setAlignment(Alignment.CENTRE);//内容水平居中
		} else if(StringUtils.equalsIgnoreCase(object.getString("textAlign"), "right")){
			wc.setAlignment(Alignment.RIGHT);//内容居右
		} else{
			wc.setAlignment(Alignment.LEFT);
		}

		if(!StringUtils.isEmpty(object.getString("backgroundcolor"))){
			Colour color = findSimilarColor(object.getString("backgroundcolor"),book);
			if(color != null)
				wc.setBackground(color);  
		}
		WritableFont wf2 = new WritableFont(WritableFont.ARIAL);  
		wf2.setPointSize(12);
		// The Arial 12 font is attached only when a color is given; otherwise the format keeps its
		// default font.
		if(!StringUtils.isEmpty(object.getString("color"))){
			Colour color = findSimilarColor(object.getString("color"),book);
			if(color != null)
				wf2.setColour(color);
	        wc.setFont(wf2);  
		}
		return wc;
	}
	
	//将rgb(r,g,b)颜色映射为jxl颜色：优先占用可自定义颜色，用完后取最接近的内置颜色
	private Colour findSimilarColor(String domColorString,WritableWorkbook book){
		if(StringUtils.isEmpty(domColorString)){
			return null;
		}
		// The parentheses in the pattern form a group, so any string that starts with "rgb"
		// passes; the three-part split below is the stricter check.
		Pattern pattern = Pattern.compile("rgb(.*)");
		Matcher matcher = pattern.matcher(domColorString);
		if(!matcher.matches()){
			return null;
		}
		// "rgb(10, 20, 30)" becomes ["10","20","30"].
		String[] rgbArr = domColorString.replace("rgb(", "").replace(")", "").replace(" ","").split(",");
		if(rgbArr.length != 3){
			return null;
		}
		if(colorCacheMap.get() == null){
			colorCacheMap.set(new HashMap<String,Colour>());
		}
		// The cache key is the raw string, so spacing variants of the same colour take separate
		// entries.
		if(colorCacheMap.get().containsKey(domColorString)){
			return colorCacheMap.get().get(domColorString);
		}else{
	    	// The number of strings already cached picks the next unused entry of
	    	// JxlUtils.JXL_CAN_CUSTOM_COLOUR, and that palette entry is redefined to the exact RGB
	    	// in this workbook.
	    	int size = colorCacheMap.get().keySet().size();
	    	Colour colour = null;
	    	if(JxlUtils.JXL_CAN_CUSTOM_COLOUR.length>size){
	    		colour = JxlUtils.JXL_CAN_CUSTOM_COLOUR[size];
	    		book.setColourRGB(colour, Integer.parseInt(rgbArr[0]), Integer.parseInt(rgbArr[1]), Integer.parseInt(rgbArr[2]));
	    	}else{
	        	Colour[] colours = Colour.getAllColours();
	        	int index = 0;
	        	// Chooses the built-in colour nearest by summed absolute channel difference;
	        	// (10,20,30) against a default RGB of (0,0,0) scores 60. Only a score below 255
	        	// replaces the initial choice, so if no colour is that close, the first colour in
	        	// the list is returned.
	        	int mixFix = 255;
	        	int[] coloursLength = new int[colours.length];
	        	for(int i=0;i<colours.length;i++){
	        		RGB rgb = colours[i].getDefaultRGB();
	        		coloursLength[i] = Math.abs(rgb.getRed() - Integer.parseInt(rgbArr[0]))+ Math.abs(rgb.getGreen() - Integer.parseInt(rgbArr[1]))+Math.abs(rgb.getBlue() - Integer.parseInt(rgbArr[2]));
	        		if(coloursLength[i]<mixFix){
	        			mixFix = coloursLength[i];
	        			index = i;
	        		}
	        	}
	    		colour = colours[index];
	    	}
		    colorCacheMap.get().put(domColorString,colour);
		    return colour;
		}
	}
	
	private Integer uniqueKey(int r,int l){
		// Because sheet columns stop at 255, r*257+l is distinct for each slot; row 2, column 3
		// gives 517.
		return r*257+l;
	}
}
