/*
 * Turns an uploaded spreadsheet into a list of columns and a small sample of rows. Each
 * parserExcel overload first writes the upload to a file under the server path through
 * resolveServerFile. If that write fails, the caller's map comes back unchanged. Files named as
 * xlsx are then read by ExcelStreamParser and typed by updatColType. Other files are loaded whole
 * with POI, sized by getLastDataColumn, named by getColumn and typed from the first data row by
 * updatColTypeByCell. Results go into the caller's map under cols, datas and status, or under msg
 * when a bounds check fails.
 */
package com.valdarex.tempo.mine.cloud.io.readdatabank.service.impl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.springframework.web.multipart.MultipartFile;

/**
 * Has only static methods and no fields, so calls share no state apart from the file that
 * uploadFileToServer writes.
 */
public class ExcelParserUtil {
	/**
	 * 根据文件获取所有sheet名
	 * @param file Excel文件
	 * @return ArrayList(Map<String, String>) sheetNum和sheetName 均为sheet名
	 */
	public static List<Map<String,String>> getAllSheetName(MultipartFile file) {
		// Each sheet name is stored under both keys, so either key identifies a sheet by name, not
		// by index.
		List<Map<String,String>> res = new ArrayList<>();
	    Workbook wb = null;
		try {
			// createWorkbook returns null for a null or unparseable file. The call on it then
			// throws, the exception is caught below, and the list comes back empty.
			wb = createWorkbook(file);
			if(res!=null){
				int num = wb.getNumberOfSheets();
		        for(int i=0; i<num; i++) {
		            Sheet sheet = wb.getSheetAt(i);
		            // Sheets are added in workbook order. A null sheet or a sheet with no name is
		            // skipped.
		            if(sheet!=null && sheet.getSheetName()!=null) {
		                Map<String,String> sheetMap = new HashMap<String, String>();
		            	sheetMap.put("sheetNum", sheet.getSheetName());
		            	sheetMap.put("sheetName", sheet.getSheetName());
		            	res.add(sheetMap);
		            }
		        }
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally {
			// Closing in finally releases the workbook on both the success path and the failure
			// path.
			try {
				if(wb != null) {
					wb.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        return res;
	}
	
	/**
	 * 根据文件获取所有sheet名
	 * @param fileBytes Excel文件字节码
	 * @return ArrayList(Map<String, String>) sheetNum和sheetName 均为sheet名
	 */
	public static List<Map<String,String>> getAllSheetName(byte[] fileBytes) {
		List<Map<String,String>> res = new ArrayList<>();
	    Workbook wb = null;
		try {
			// An empty or null array gives a null workbook here, so the result is an empty list,
			// as in the MultipartFile overload.
			wb = createWorkbook(fileBytes);
			if(res!=null){
				int num = wb.getNumberOfSheets();
		        for(int i=0; i<num; i++) {
		            Sheet sheet = wb.getSheetAt(i);
		            if(sheet!=null && sheet.getSheetName()!=null) {
		                Map<String,String> sheetMap = new HashMap<String, String>();
		            	sheetMap.put("sheetNum", sheet.getSheetName());
		            	sheetMap.put("sheetName", sheet.getSheetName());
		            	res.add(sheetMap);
		            }
		        }
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally {
			try {
				if(wb != null) {
					wb.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        return res;
	}
	
	
	/**
	 * 创建workbook
	 * @param file excel文件 MultipartFile类型
	 * @return workbook
	 */
	public static Workbook createWorkbook(MultipartFile file){
		Workbook wb = null;
		try {
			if(file!=null && file.getBytes()!=null) {
				// WorkbookFactory works out whether the bytes are xls or xlsx. Any failure is
				// printed and null is returned.
				wb = WorkbookFactory.create(new ByteArrayInputStream(file.getBytes()),"");
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return wb;
	}
	
	/**
	 * 创建workbook
	 * @param fileBytes excel文件字节码
	 * @return workbook
	 */
	public static Workbook createWorkbook(byte[] fileBytes){
		Workbook wb = null;
		try {
			// A zero-length array is treated like null and returns null without any parse attempt.
			if(fileBytes!=null && fileBytes.length>0) {
				wb = WorkbookFactory.create(new ByteArrayInputStream(fileBytes),"");
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return wb;
	}
	
	
	/**
	 * 解析excel文件，返回excel数据结果
	 * @param res 保存结果集
	 * @param rdp 界面配置参数
	 * @param inputStream excel文件流
	 * @param fileBytes excel文件字节码
	 * @return ? 解析结果集
	 */
	public static Map<String,Object> parserExcel(Map<String,Object> res, ReadDataParam rdp, InputStream inputStream, byte[] fileBytes){
		// The bytes are saved to disk before parsing. If that fails, res is returned with no
		// status and no msg entry.
		Boolean flag = uploadFileToServer(rdp,fileBytes);
		if(!flag) return res;
		
		// The xlsx path is chosen from the file name alone. It parses inputStream, not fileBytes,
		// so the stream must still be at its start.
		if(ReadDataBankUtil.isXlsxExcelFile(rdp.getFileName())){//xlsx类型，流式解析
			res = ExcelParserUtil.parserExcelXlsx(res, rdp, inputStream);
			return res;
		}
		
		Workbook wb = null;
		try {
			wb = createWorkbook(fileBytes);
			// getSheet looks the sheet up by name and gives null when there is no match. The next
			// call then throws, and res gets no status.
			Sheet sheet = wb.getSheet(rdp.getWorkSheetName());
			// The width is scanned from row 0 over at most 100 rows. The result is a column count,
			// not a zero-based index.
			int columnTotalNum = getLastDataColumn(sheet,0);
			// getLastRowNum is the zero-based index of the last row, so 0 means the sheet has at
			// most one row.
			int countRows = sheet.getLastRowNum();
			if(countRows == 0 || columnTotalNum == 0){
				res.put("msg", "checkNull");
				return res;
			}
			// startCol is 1-based. With 5 columns, a startCol of 5 passes and a startCol of 6
			// gives maxColError.
			if(columnTotalNum < rdp.getStartCol()){
				res.put("msg", "maxColError");
				return res;
			}
			// startRow is 1-based and countRows is zero-based. With a last index of 9 (ten rows),
			// a startRow of 11 gives 10 > 9, which is maxRowError.
			if(rdp.getStartRow() - 1 > countRows){
				res.put("msg", "maxRowError");
				return res;
			}
			List<MineColumn> cols = getColumn(sheet, rdp, columnTotalNum);
		    List<Map<String,String>> datas = new ArrayList<>();
    		Map<String, String> dataTemp;
    		int rouNum = countRows;
    		// For example, with startRow 2 and countRows 50, 48 > 10, so rouNum becomes 11 and
    		// rows 1 to 11 are read. With countRows 12, 10 is not greater than 10, so all of rows
    		// 1 to 12 are read.
    		if((rouNum - rdp.getStartRow()) > 10) {
    			rouNum = rdp.getStartRow() + 9;//只取前几条数据作为样例数据
    		}
		    for (int k = rdp.getStartRow()-1; k <= rouNum; k++) {//读取样例数据
		        // A missing row is null, so getCell throws inside the inner try and every column
		        // of that row becomes an empty string.
		        Row dataRow = sheet.getRow(k);
		        dataTemp = new HashMap<String, String>();
		        for (int i = 0; i < cols.size(); i++) {
		        	try {
		        		// Sample column i reads the zero-based sheet column i+startCol-1, the same
		        		// offset getColumn's names were built for.
		        		Cell column = dataRow.getCell((i + rdp.getStartCol() - 1));
		        		Object cellData = getCellData(column,true);//日期字段去掉 00:00:00
		        		if(cellData != null){
		        			dataTemp.put(cols.get(i).getName(), cellData.toString());
		        		}else{
		        			dataTemp.put(cols.get(i).getName(), "");
		        		}
		        	}catch(Exception r){
		        		dataTemp.put(cols.get(i).getName(), "");
					}
				}
		        datas.add(dataTemp);
		    }
		    // Types are taken from the first non-null row at or after startRow only, not from
		    // every sampled row.
		    updatColTypeByCell(sheet,cols,rdp);
		    res.put("cols", cols);
		    res.put("datas", datas);
		    res.put("status", "success");
		}catch(Exception e){
			e.printStackTrace();
		}finally {
			try {
				if(wb != null) {
					wb.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        return res;
	}
	
	/**
	 * 解析excel文件，返回excel数据结果
	 * @param res 保存结果集
	 * @param rdp 界面配置参数
	 * @param file excel文件
	 * @return ? 解析结果集
	 */
	public static Map<String,Object> parserExcel(Map<String,Object> res, ReadDataParam rdp, MultipartFile file){
		Boolean flag = uploadFileToServer(rdp,file);
		if(!flag) return res;
		
		if(ReadDataBankUtil.isXlsxExcelFile(rdp.getFileName())){//xlsx类型，流式解析
			// The xlsx branch reads the MultipartFile's own stream, so it parses the same content
			// that was written to disk.
			res = ExcelParserUtil.parserExcelXlsx(res, rdp, file);
			return res;
		}
		
		Workbook wb = null;
		try {
			wb = createWorkbook(file);
			Sheet sheet = wb.getSheet(rdp.getWorkSheetName());
			int columnTotalNum = getLastDataColumn(sheet,0);
			// This overload has no checkNull test. An empty sheet has a width of 0, so with a
			// startCol of 1 or more it ends here as maxColError.
			if(columnTotalNum < rdp.getStartCol()){
				res.put("msg", "maxColError");
				return res;
			}
			int countRows = sheet.getLastRowNum();
			if(rdp.getStartRow() - 1 > countRows){
				res.put("msg", "maxRowError");
				return res;
			}
			List<MineColumn> cols = getColumn(sheet, rdp, columnTotalNum);
		    List<Map<String,String>> datas = new ArrayList<>();
    		Map<String, String> dataTemp;
    		int rouNum = countRows;
    		if((rouNum - rdp.getStartRow()) > 10) {
    			rouNum = rdp.getStartRow() + 9;//只取前几条数据作为样例数据
    		}
		    for (int k = rdp.getStartRow()-1; k <= rouNum; k++) {//读取样例数据
		        Row dataRow = sheet.getRow(k);
		        dataTemp = new HashMap<String, String>();
		        for (int i = 0; i < cols.size(); i++) {
		        	try {
		        		Cell column = dataRow.getCell((i + rdp.getStartCol() - 1));
		        		Object cellData = getCellData(column,true);
		        		if(cellData != null){
		        			dataTemp.put(cols.get(i).getName(), cellData.toString());
		        		}else{
		        			dataTemp.put(cols.get(i).getName(), "");
		        		}
		        	}catch(Exception r){
		        		dataTemp.put(cols.get(i).getName(), "");
					}
				}
		        datas.add(dataTemp);
		    }
		    updatColTypeByCell(sheet,cols,rdp);
		    res.put("cols", cols);
		    res.put("datas", datas);
		    res.put("status", "success");
		}catch(Exception e){
			e.printStackTrace();
		}finally {
			try {
				if(wb != null) {
					wb.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        return res;
	}
	
	/**
	 * 解析xlsx excel文件，返回excel数据结果
	 * @param res 保存结果集
	 * @param rdp 界面配置参数
	 * @param inputStream excel文件流
	 * @return ? 解析结果集
	 */
	public static Map<String,Object> parserExcelXlsx(Map<String,Object> res, ReadDataParam rdp, InputStream inputStream){
		try {
			ExcelStreamParser reader = new ExcelStreamParser(1,rdp.getStartRow()+10,rdp.getStartRow());
			reader.parseBySheetName(inputStream, rdp.getWorkSheetName());
			// The code treats index 0 of dataList as the header row and index startRow-1 as the
			// first data row.
			List<List<String>> dataList = reader.getDataList();
			int columnTotalNum = reader.getMaxCol();
			// A maximum column of zero means the parser found no cells, and it is reported as
			// checkNull.
			if(columnTotalNum == 0){
				res.put("msg", "checkNull");
				return res;
			}
			if(columnTotalNum < rdp.getStartCol()){
				res.put("msg", "maxColError");
				return res;
			}
			// For example, with startRow 3, a dataList of size 2 gives maxRowError. Size 3 passes,
			// and the loop then reads only index 2.
			if(rdp.getStartRow() > dataList.size()){
				res.put("msg", "maxRowError");
				return res;
			}
			// The header always comes from dataList index 0. When readTitle is false,
			// getXlsxColumn ignores these values.
			List<MineColumn> cols = getXlsxColumn(dataList.get(0), rdp, columnTotalNum);
		    List<Map<String,String>> datas = new ArrayList<>();
    		Map<String, String> dataTemp;
		    // Every list from startRow-1 to the end is sampled, so the sample size is bounded by
		    // how many rows the reader returned.
		    for (int k = rdp.getStartRow()-1; k < dataList.size(); k++) {//读取样例数据
		        List<String> dataRow = dataList.get(k);
		        dataTemp = new HashMap<String, String>();
		        for (int i = 0; i < cols.size(); i++) {
		        	// Column i reads sheet column i+startCol-1, as in updatColType. Rows too short for
		        	// it are padded with empty strings.
		        	if(i + rdp.getStartCol() - 1 < dataRow.size()){
		        		dataTemp.put(cols.get(i).getName(), dataRow.get(i + rdp.getStartCol() - 1));
		        	}else{
		        		dataTemp.put(cols.get(i).getName(), "");
		        	}
				}
		        datas.add(dataTemp);
		    }
		    updatColType(reader,cols,rdp);
		    res.put("cols", cols);
		    res.put("datas", datas);
		    res.put("status", "success");
		}catch(Exception e){
			e.printStackTrace();
		}
        return res;
	}
	
	/**
	 * 解析xlsx excel文件，返回excel数据结果
	 * @param res 保存结果集
	 * @param rdp 界面配置参数
	 * @param file excel文件
	 * @return ? 解析结果集
	 */
	public static Map<String,Object> parserExcelXlsx(Map<String,Object> res, ReadDataParam rdp, MultipartFile file){
		try {
			ExcelStreamParser reader = new ExcelStreamParser(1,rdp.getStartRow()+10,rdp.getStartRow());
			reader.parseBySheetName(file.getInputStream(), rdp.getWorkSheetName());
			List<List<String>> dataList = reader.getDataList();
			int columnTotalNum = reader.getMaxCol();
			// As in the other MultipartFile overload, there is no checkNull test, so a zero width
			// falls into maxColError.
			if(columnTotalNum < rdp.getStartCol()){
				res.put("msg", "maxColError");
				return res;
			}
			if(rdp.getStartRow() > dataList.size()){
				res.put("msg", "maxRowError");
				return res;
			}
			List<MineColumn> cols = getXlsxColumn(dataList.get(0), rdp, columnTotalNum);
		    List<Map<String,String>> datas = new ArrayList<>();
    		Map<String, String> dataTemp;
		    for (int k = rdp.getStartRow()-1; k < dataList.size(); k++) {//读取样例数据
		        List<String> dataRow = dataList.get(k);
		        dataTemp = new HashMap<String, String>();
		        for (int i = 0; i < cols.size(); i++) {
		        	if(i + rdp.getStartCol() - 1 < dataRow.size()){
		        		dataTemp.put(cols.get(i).getName(), dataRow.get(i + rdp.getStartCol() - 1));
		        	}else{
		        		dataTemp.put(cols.get(i).getName(), "");
		        	}
				}
		        datas.add(dataTemp);
		    }
		    updatColType(reader,cols,rdp);
		    res.put("cols", cols);
		    res.put("datas", datas);
		    res.put("status", "success");
		}catch(Exception e){
			e.printStackTrace();
		}
        return res;
	}
	
	/**
	 * 更新字段类型
	 * @param reader
	 * @param cols
	 * @param rdp
	 */
	public static void updatColType(ExcelStreamParser reader,List<MineColumn> cols,ReadDataParam rdp){
		for (int i = 0; i < cols.size(); i++) {
			// Column types are looked up by the zero-based sheet column. A missing entry leaves
			// the column as STRING.
			if(reader.getColumnType().get((i + rdp.getStartCol() - 1)) != null){
				cols.get(i).setType((String) reader.getColumnType().get((i + rdp.getStartCol() - 1)));
			}else{
				cols.get(i).setType("STRING");
			}
		}
	}
	
	/**
	 * 更新字段类型
	 * @param sheet
	 * @param cols
	 * @param rdp
	 */
	public static void updatColTypeByCell(Sheet sheet,List<MineColumn> cols,ReadDataParam rdp){
		Row row = null;
		// Takes the first non-null row from startRow-1. The index runs through getLastRowNum(). If
		// no row is found, every column becomes STRING.
		for(int i = rdp.getStartRow() -1; i <= sheet.getLastRowNum(); i ++ ){
			if(sheet.getRow(i) != null){
				row = sheet.getRow(i);
				break;
			}
		}
		for (int i = 0; i < cols.size(); i++) {
			if(row == null){
				cols.get(i).setType("STRING");
			}else{
				// This uses the same startCol offset as the sample. A cell missing from the chosen
				// row becomes STRING through getJdbcTypeByCell.
				Cell cell = row.getCell((rdp.getStartCol() + i - 1));
				cols.get(i).setType(getJdbcTypeByCell(cell));
			}
		}
	}
	
	/**
	 * Maps a cell to a type label. A date-formatted numeric gives TIMESTAMP, any other numeric
	 * gives DOUBLE, and a formula with a numeric cached result gives DOUBLE. Everything else,
	 * including null, blank, boolean and text, gives STRING.
	 */
	public static String getJdbcTypeByCell(Cell cell){
		String dataType = "STRING";
		if(cell == null){
			return dataType;
		}else{
			if(cell.getCellType() == Cell.CELL_TYPE_NUMERIC){
				if (DateUtil.isCellDateFormatted(cell)) {
					dataType = "TIMESTAMP";
				}else{
					dataType="DOUBLE";
				}
			}else if(cell.getCellType() == Cell.CELL_TYPE_FORMULA){
		        // A formula's date format is not checked, so a numeric result is always DOUBLE.
		        // String, boolean and error results stay STRING.
		        switch (cell.getCachedFormulaResultType()) {
		            case Cell.CELL_TYPE_NUMERIC:
		            	dataType="DOUBLE";
		            	break;
		            default:
		            	break;
		        }
			}else{
				dataType = "STRING";
			}
		}
		return dataType;
	}
	
	/**
	 * 将excel以流形式保存到服务器IO路径
	 * @param rdp
	 * @param fileBytes
	 * @return
	 */
	private static Boolean uploadFileToServer(ReadDataParam rdp, byte[] fileBytes) {
		Boolean flag = true;
		FileOutputStream fos = null;
		try {
			// resolveServerFile throws when the name leaves the server directory. That exception
			// lands in the catch and makes the result false.
			fos = new FileOutputStream(resolveServerFile(rdp));
			// FileOutputStream truncates any existing file with this name, so a repeat upload
			// replaces the earlier copy.
			fos.write(fileBytes);
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
		}finally {
			try {
				// Close errors are ignored, including the case where the stream was never opened.
				fos.close();
			} catch (Exception e) {
			}
		}
		return flag;
	}
	
	/**
	 * 将excel以流形式保存到服务器IO路径
	 * @param rdp
	 * @param file
	 * @return
	 */
	private static Boolean uploadFileToServer(ReadDataParam rdp, MultipartFile file) {
		Boolean flag = true;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(resolveServerFile(rdp));
			fos.write(file.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
		}finally {
			try {
				// This closes a stream obtained from the MultipartFile. Any error from it is
				// ignored, just like the output close.
				file.getInputStream().close();
			} catch (Exception e) {
			}
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
		return flag;
	}
	
	/**
	 * 获取服务器IO路径下的目标文件，文件须位于该路径内
	 * @param rdp
	 * @return
	 * @throws IOException
	 */
	private static File resolveServerFile(ReadDataParam rdp) throws IOException {
		// Both paths are canonicalized, so "..", "." and symbolic links are resolved before they
		// are compared.
		File dir = new File(rdp.getServerFilePath() + File.separator).getCanonicalFile();
		File target = new File(rdp.getServerFilePath() + File.separator + rdp.getFileName()).getCanonicalFile();
		// Path.startsWith compares whole name elements, so a sibling directory whose name merely
		// begins the same way does not match. A name that resolves to the directory itself, such
		// as ".", is rejected by the equals test.
		if (!target.toPath().startsWith(dir.toPath()) || target.equals(dir)) {
			throw new IOException("Invalid file name: " + rdp.getFileName());
		}
		return target;
	}
	
	/**
	 * 根据读取的字段信息、解析参数获取列名等信息
	 * @param values 表头行数据
	 * @param rdp 解析参数
	 * @param columnTotalNum 总列数
	 * @return List 包含每一个列信息
	 */
	public static List<MineColumn> getXlsxColumn(List<String> values, ReadDataParam rdp, int columnTotalNum) {
		List<MineColumn> cols = new ArrayList<>();
		if(rdp.getReadTitle()){
		    // The names array covers every column from index 0. generateColsByNames then skips the
		    // ones before startCol-1. Header values missing from a short row are filled with an
		    // empty string.
		    String[] colNames = new String[columnTotalNum];
		    for (int i = 0; i < colNames.length; i++) {
		    	if(values.size()> i  ){
		    		colNames[i] = values.get(i);
		    	}else{
		    		colNames[i] = "";
		    	}
		    }
		    cols = MineColumnUtil.generateColsByNames(colNames,rdp.getStartCol(),columnTotalNum);
		}else{
			cols = MineColumnUtil.generateColsByNum(columnTotalNum,rdp.getStartCol());
		}
		return cols;
	}

	/**
	 * 根据读取的字段信息、解析参数获取列名等信息
	 * @param sheet 解析表
	 * @param rdp 解析参数
	 * @param columnTotalNum 总列数
	 * @return List 包含每一个列信息
	 */
	public static List<MineColumn> getColumn(Sheet sheet, ReadDataParam rdp, int columnTotalNum) {
		List<MineColumn> cols = new ArrayList<>();
		if(rdp.getReadTitle()){
		    // The header is always sheet row 0, whatever startRow is. Only the data sample honors
		    // startRow.
		    Row header = sheet.getRow(0);
		    String[] colNames = new String[columnTotalNum];
		    for (int i = 0; i < colNames.length; i++) {
		    	// A null header row or cell makes getCell or getCellData throw. That name becomes
		    	// an empty string, which generateColsByNames replaces with a colN label.
		    	try {
		            Cell column = header.getCell(i);
		            Object data = getCellData(column,true);
		            if(data != null){
		        		colNames[i] = data.toString().trim();
		        	}else{
		        		colNames[i] = "";
		        	}
				}catch(Exception e) {
					colNames[i] = "";
				}
		    }
		    cols = MineColumnUtil.generateColsByNames(colNames,rdp.getStartCol(),columnTotalNum);
		}else{
			cols = MineColumnUtil.generateColsByNum(columnTotalNum,rdp.getStartCol());
		}
		return cols;
	}
	

	/**
	 * 获取sheet中数据的最大列
	 * @param sheet
	 * @param firstRowNum 首行
	 * @return
	 */
	public static int getLastDataColumn(Sheet sheet, int firstRowNum) {
		int lastRowNum = sheet.getLastRowNum();
		int columnNum = 0;
		// For example, with firstRowNum 0 and lastRowNum 249, 250 rows qualify, but only rows 0 to
		// 99 are checked.
		int exampleRowCount = lastRowNum - firstRowNum + 1;
		//如果样例数据超过100行，只检查100行，以减少循环量
		exampleRowCount = exampleRowCount > 100 ? 100 : exampleRowCount;
		Row dataRow;
		int cn;
		for(int k = 0 ; k < exampleRowCount; k++ ){
			dataRow = sheet.getRow(firstRowNum + k);
			if(dataRow != null){
				// getLastCellNum is one past the last cell index, which makes it a count. For a
				// row with no cells it is -1, which the max leaves out.
				cn = dataRow.getLastCellNum();
				columnNum = columnNum > cn ? columnNum : cn;
			}
		}
		return columnNum;
	}

	/**
	 * 根据单元格类型获取相应的内容数据
	 * @param cell
	 * @return
	 */
	public static Object getCellData(Cell cell,Boolean dealDate) {
		if(cell == null) return null;
		// The "#" pattern prints no fraction digits. It is applied only after the value has been
		// checked to be whole.
		DecimalFormat df = new DecimalFormat("#");
        switch (cell.getCellType()) {
            case Cell.CELL_TYPE_NUMERIC:
            	if (DateUtil.isCellDateFormatted(cell)) {
            		// The serial date is converted in the JVM's default time zone. With dealDate
            		// set, a midnight value keeps only its yyyy-MM-dd part.
            		Date d = DateUtil.getJavaDate(cell.getNumericCellValue(), TimeZone.getDefault());
            		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            		String date = sdf.format(d);
            		if(dealDate){
            			String suffix = " 00:00:00";
            			if(date.endsWith(suffix)){
            				date = date.substring(0, date.length()-suffix.length());
            			}
            		}
            		return date;
              } else {
            	  String inputVal = cell.toString();
            	  double doubleVal = cell.getNumericCellValue();
            	  // For example, 3.0 becomes "3". 12345678901 prints as "1.2345678901E10" and
            	  // becomes "12345678901". Any whole number in exponent form is formatted the same
            	  // way; other values return the raw double.
            	  if(inputVal.endsWith(".0")){//如果是整数
            		  return df.format(doubleVal);
            	  }else if(inputVal.contains("E") && doubleVal == Math.rint(doubleVal)){//如果是科学计数法
            		  return df.format(doubleVal);
            	  }
                  // A non-whole value is returned as a Double, not a String. Callers turn it into
                  // text with toString.
                  return doubleVal;
              }
            case Cell.CELL_TYPE_BOOLEAN:
                return cell.getBooleanCellValue();
            case Cell.CELL_TYPE_FORMULA:
                return getCellFormula(cell);
            case Cell.CELL_TYPE_STRING:
                return cell.getRichStringCellValue().getString();
            default:
                // Blank and error cells return null, which the callers store as an empty string.
                return null;
        }
    }


	/**
	 * Reads the cached result of a formula cell without evaluating it again. A non-formula cell
	 * gives its toString text, and null gives an empty string.
	 */
	public static Object getCellFormula(Cell cell) {
		if (cell == null) {
	        return "";
	    }
	    if (cell.getCellType() == Cell.CELL_TYPE_FORMULA) {
	        switch (cell.getCachedFormulaResultType()) {
                case Cell.CELL_TYPE_BOOLEAN:
                    return cell.getBooleanCellValue();
                case Cell.CELL_TYPE_NUMERIC:
                	DecimalFormat df = new DecimalFormat("#");
              	    String inputVal = cell.toString();
              	    double doubleVal = cell.getNumericCellValue();
              	    if(inputVal.endsWith(".0")){//如果是整数
              		  return df.format(doubleVal);
              	    }else if(inputVal.endsWith("E10")){//如果是科学计数法
              		  return df.format(doubleVal);
              	    }
                    return doubleVal;
                case Cell.CELL_TYPE_STRING:
                	RichTextString richText = cell.getRichStringCellValue();
                	if(richText !=  null && richText.length() > 0){
                		return richText.getString();
                	}
                	return "";
                case Cell.CELL_TYPE_ERROR:
                    // POI's ErrorEval turns the error code into its display text.
                    return ErrorEval.getText(cell.getErrorCellValue());
            }
            // A blank cached result, or any other type, gives an empty string.
            return "";
	    } else {
	        //非公式类型的单元格
	        return cell.toString();
	    }
	}

}
