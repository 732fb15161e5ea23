/*
 * Reads spreadsheet uploads with Apache POI and builds a preview, putting it into the caller's
 * map: a column list, a short run of data rows as name-to-text maps, the row count, and a status
 * or an error message. parserExcel opens the file at serverFilePath/fileName from ReadDataParam.
 * Names judged xlsx go to parserExcelXlsx, which works on ExcelStreamParser's row strings; other
 * files load their first sheet as a Workbook. Both paths check startCol against the widest row and
 * startRow against the row count, build columns through getColumn or getXlsxColumn and
 * MineColumnUtil, then set each column's type from the reader or from the first non-empty data
 * row. getCellData and getCellFormula turn cells into display text.
 */
package com.valdarex.tempo.mine.cloud.io.exampledata.service.impl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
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
import java.util.regex.Pattern;

import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ExcelParserUtil {    
    
    
    /**
     * Returns one map per sheet with a non-null name, in workbook order. A null or empty array, an
     * unreadable file, or any failure inside the loop is printed and the list is returned as
     * filled so far, which may be empty.
     */
    public static List<Map<String,String>> getAllSheetName(byte[] fileBytes){
        List<Map<String,String>> res=new ArrayList<Map<String,String>>();
        Workbook wb=null;
        try {
            wb = createWorkbook(fileBytes);
            if(res!=null){
        	int num = wb.getNumberOfSheets();
        	for(int i=0;i<num;i++){
        	    Sheet sheet = wb.getSheetAt(i);
        	    if(sheet!=null&&sheet.getSheetName()!=null){
        		Map<String,String> sheetMap=new HashMap<>();
        		sheetMap.put("sheetNum", sheet.getSheetName());
        		sheetMap.put("sheetName", sheet.getSheetName());
        		res.add(sheetMap);
        	    }
        	}
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            // The workbook is closed even when the loop failed, and a null workbook is skipped.
            try {
		if(wb!=null){
		    wb.close();
		}
	    } catch (IOException e) {
		e.printStackTrace();
	    }
        }
        return res;
    }
    /**
     * 通过文件流，创建Workbook对象
     * @param inputStream 文件流信息
     * @return
     */
    public static Workbook createWorkbook(InputStream inputStream){
	Workbook wb=null;
	try {
	    // A null stream or any POI failure gives null instead of an exception, so the result can
	    // be null.
	    if(inputStream!=null){
		wb = WorkbookFactory.create(inputStream);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return wb;
    }
    /**
     * 通过文件字节内容，创建Workbook对象
     * @param fileBytes 文件字节内容
     * @return
     */
    public static Workbook createWorkbook(byte[] fileBytes){
	Workbook wb=null;
	try {
	    // A null or empty array returns null without calling POI, and creation errors are printed
	    // and also give null.
	    if(fileBytes!=null&&fileBytes.length>0){
		wb = WorkbookFactory.create(new ByteArrayInputStream(fileBytes),"");
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return wb;
    }
    /**
     * 解析excel文件
     * @param res
     * @param rdp
     * @return
     */
    public static Map<String, Object> parserExcel(Map<String, Object> res,ReadDataParam rdp) {
	if(ExampleDataUtil.isXlsxExcelFile(rdp.getFileName())){//xlsx文件使用流式解析
	    res=parserExcelXlsx(res, rdp);
        return res;
    	}
     Workbook wb=null;
     int countRow=0;
     InputStream inputStream =null;
    
    try{
	    
        //获取第一个sheet中内容
        inputStream = new FileInputStream(new File(rdp.getServerFilePath()+File.separator+rdp.getFileName()));
        // createWorkbook returns null for a file POI cannot open, so getSheetAt then throws and
        // the catch puts FILE_PARSE_ERROR under msg.
        wb = createWorkbook(inputStream);
        Sheet sheet=wb.getSheetAt(0);
        // The width is the largest cell count among the first 100 rows from row 0. If startCol
        // lies beyond it, no column could be built, so maxColError is returned; finally still
        // closes the stream and the workbook.
        int columnTotalNum=getLastDataColumn(sheet,0);
        if(columnTotalNum<rdp.getStartCol()){
        	res.put("msg", "maxColError");
        	return res;
        }
    	// getLastRowNum is a 0-based index, so countRow is the true row count reported as rowNum.
    	// startRow is 1-based, e.g. startRow 6 on a sheet whose last index is 4 gives 5 > 4 and
    	// maxRowError.
    	int countRows = sheet.getLastRowNum();
        countRow=countRows+1;
        if(rdp.getStartRow()-1>countRows){
        	res.put("msg", "maxRowError");
        	return res;
        }
	    //获取列信息
	    List<MineColumn> cols=getColumn(sheet,rdp,columnTotalNum);
	    //获取数据信息
	    List<Map<String, String>> datas=new ArrayList<>();
	    //只取前几行数据作为预览
	    int rouNum=countRows;
	    // Preview bound: when more than 10 rows follow startRow, the loop stops at index
	    // startRow+9, e.g. startRow 1 with last index 50 reads indices 0 to 10. Otherwise it runs
	    // to the last row.
	    if((countRows-rdp.getStartRow())>10){
		rouNum=rdp.getStartRow()+9;
	    }
	    for(int k=rdp.getStartRow()-1;k<=rouNum;k++){
	    	// A missing row makes getCell throw, and the catch turns that into empty strings, so
	    	// every index in range still yields one map holding all column names.
	    	Row dataRow= sheet.getRow(k);
	    	Map<String, String> dataTemp=new HashMap<>();
	    	for(int i=0;i<cols.size();i++){
	    		try {
	    			// Result column i reads 0-based sheet column startCol-1+i, and the true flag
	    			// lets getCellData drop a midnight time from dates.
	    			Cell column = dataRow.getCell(i+rdp.getStartCol()-1);
	    			
	    			Object cellData = getCellData(column,true);
	    			if(cellData!=null){
	    				dataTemp.put(cols.get(i).getName(), cellData.toString());
	    			}else{
	    				dataTemp.put(cols.get(i).getName(), "");
	    			}
	    		} catch (Exception e) {
	    			dataTemp.put(cols.get(i).getName(), "");
	    		}
	    	}
	    	datas.add(dataTemp);
	    }
	    
	    //修改cols中colType
	    updatColTypeByCell(sheet, cols,rdp);
	    res.put("cols", cols);
	    res.put("datas", datas);
	    	res.put("rowNum", countRow);
	    res.put("status", "success");
        } catch (Exception e) {
            e.printStackTrace();
            res.put("msg", ReadDataParam.FILE_PARSE_ERROR);
        }finally{
		// Both resources are closed on every exit, including the early error returns, and a close
		// failure is only printed.
		try {
			if(inputStream!=null){
				inputStream.close();
			}
			if(wb!=null){
	   	 		wb.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
        }
        return res;
    }
    /**
     * xlsx文件解析
     * @param res
     * @param rdp
     * @return
     */
    public static Map<String, Object> parserExcelXlsx(Map<String, Object> res,ReadDataParam rdp) {
    InputStream inputStream = null;
    try{
	    	//获取第一个sheet中内容
	    	inputStream = new FileInputStream(new File(rdp.getServerFilePath()+File.separator+rdp.getFileName())); 
	    	// The reader supplies all parsed rows as lists of strings, the widest row, and a
	    	// per-column type lookup that updatColType reads.
	    	ExcelStreamParser reader = new ExcelStreamParser(1,Integer.MAX_VALUE,rdp.getStartRow()); 
	    	reader.parseBySheetName(inputStream,"");  
	        List<List<String>> dataList = reader.getDataList(); 
	        int columnTotalNum=reader.getMaxCol();
	        if(columnTotalNum<rdp.getStartCol()){
	        	res.put("msg", "maxColError");
	        	return res;
	        }
	        // startRow is 1-based against the parsed row list, e.g. startRow 3 with two parsed
	        // rows gives maxRowError.
	        if(rdp.getStartRow()>dataList.size()){
	        	res.put("msg", "maxRowError");
	        	return res;
	        }
	    // When readTitle is set, the first parsed row supplies the header names whatever startRow
	    // is.
	    List<MineColumn> cols = getXlsxColumn(dataList.get(0),rdp,columnTotalNum);
	    //获取数据信息
	    List<Map<String, String>> datas=new ArrayList<>();
		// Every remaining row is still walked, but only the first ten maps are kept as the
		// preview, while rowNum reports all parsed rows.
		int rouNum=10;
	    for(int k=rdp.getStartRow()-1;k<dataList.size();k++){
	    	List<String> dataRow = dataList.get(k);
	    	Map<String, String> dataTemp=new HashMap<>();
	    	for(int i=0;i<cols.size();i++){
	    		// Column i reads sheet column i+startCol-1, as in updatColType. Rows too short for it
	    		// are padded with "".
	    		if(i+rdp.getStartCol()-1<dataRow.size()){
	    			dataTemp.put(cols.get(i).getName(), dataRow.get(i+rdp.getStartCol()-1));
	    		}else{
	    			dataTemp.put(cols.get(i).getName(), "");
	    		}
	    	}
	    	if(datas.size()<rouNum){
		    	datas.add(dataTemp);
	    	}
	    }
	    
	    //修改cols中colType
	    updatColType(reader, cols,rdp);
	    res.put("cols", cols);
	    res.put("datas", datas);
	    res.put("status", "success");
	    res.put("rowNum", dataList.size());
        } catch (Exception e) {
            e.printStackTrace();
            res.put("msg", ReadDataParam.FILE_PARSE_ERROR);
        }finally{
		try {
			if(inputStream!=null){
				inputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
        }
        return res;
    }

    /**
     * 获取字段类型
     * @param reader
     * @param cols
     * @param rdp
     */
    public static void  updatColType(ExcelStreamParser reader,List<MineColumn> cols,ReadDataParam rdp){
	// Column i takes the reader's type for sheet column startCol+i-1, cast to String, and falls
	// back to STRING when there is no entry.
	for(int i=0;i<cols.size();i++){
	    if(reader.getColumnType().get(rdp.getStartCol()+i-1)!=null){//存在类型
		cols.get(i).setType((String) reader.getColumnType().get(rdp.getStartCol()+i-1));
	    }else{
		cols.get(i).setType("STRING");
	    }
	}
    }
    
    /**
     * 根据cell单元格中内容，进行类型确认
     * @param sheet
     * @param cols
     * @param rdp 读取参数（含数据起始行、起始列）
     */
    public static void  updatColTypeByCell(Sheet sheet,List<MineColumn> cols,ReadDataParam rdp){
		Row row =null;
	for(int i=rdp.getStartRow()-1;i<=sheet.getLastRowNum();i++){//获取的类型可能是空行，最后取值行容易存在空行，找到第一个不为空行的数据，判断类型
	    if(sheet.getRow(i)!=null){
		row=sheet.getRow(i);
		break;
	    }
	}
	// Every column is typed from the same row, and a cell missing from it reaches
	// getJdbcTypeByCell as null and becomes STRING.
	for(int i=0;i<cols.size();i++){
	    if(row==null){//空表
		cols.get(i).setType("STRING");
	    }else{
		Cell cell = row.getCell(rdp.getStartCol()+i-1);
		cols.get(i).setType(getJdbcTypeByCell(cell));
	    }
	}
    }
    /**
     * 判断数据类型
     * @param cell
     */
    public static String  getJdbcTypeByCell(Cell cell){
	String dataType="STRING";
	
	if(cell==null){
	    return dataType;
	}
	String value="";
	value=cell.toString();
	// The text test runs first and is then overridden for numeric and formula cells, so INT
	// survives only for other cell types whose text is an integer, such as a string cell "42". A
	// blank cell prints as "" and stays STRING.
	if (Pattern.matches("^[-\\+]?[\\d]+$", value)) {
	    dataType = "INT";
	} else if (Pattern.matches("-?[0-9]*(\\.{1})[0-9]+", value)){
	    dataType = "DOUBLE";
	} 
	// In POI, 0 is the numeric cell type and 2 the formula type. Numeric cells become TIMESTAMP
	// when date-formatted and DOUBLE otherwise, e.g. 5 prints as "5.0" and is DOUBLE either way.
	// Formulas follow their cached result type.
	if(cell.getCellType() == 0){
	    if (DateUtil.isCellDateFormatted(cell)) {
		dataType = "TIMESTAMP";
	    } else {
		dataType = "DOUBLE";
	    }  
	} else if(cell.getCellType() == 2){
	    switch (cell.getCachedFormulaResultType()) {
	    case Cell.CELL_TYPE_NUMERIC:
		dataType = "DOUBLE";
		break;
	    default:
		dataType = "STRING";
	    }
	}
	return dataType;
    }
    
    /**
     * 获取xlsx格式表格列信息
     * @param values 第一行的值（列名）
     * @param rdp
     * @param columnTotalNum 总列数
     * @return
     */
	public static List<MineColumn> getXlsxColumn(List<String> values, ReadDataParam rdp, int columnTotalNum){
		// Header values shorter than the width are padded with empty strings, which
		// generateColsByNames replaces with colN names. Either branch yields
		// columnTotalNum-startCol+1 columns.
		List<MineColumn> cols =new ArrayList<>();
		if(rdp.getReadTitle()){
			String[] colNames=new String[columnTotalNum];
			for(int i=0;i<colNames.length;i++){
				if(values.size()>i){
					colNames[i]=values.get(i);
				}else{
					colNames[i]="";
				}
			}
			cols = MineColumnUtil.generateColsByNames(colNames, rdp.getStartCol(),columnTotalNum);
		}else{
			//生成默认的列名信息
			cols = MineColumnUtil.generateColsByNum(columnTotalNum, rdp.getStartCol());
		}
		return cols;
	}
    
    /**
     * 获取列信息
     * @param sheet
     * @param rdp
     * @return
     */
    public static List<MineColumn> getColumn(Sheet sheet, ReadDataParam rdp,int columnTotalNum){
	List<MineColumn> cols =new ArrayList<>();
	if(rdp.getReadTitle()){
	    // The header is always sheet row 0. A missing header row or cell throws into the catch and
	    // leaves that name empty, and it later becomes a colN name.
	    Row header = sheet.getRow(0);
	    String[] colNames=new String[columnTotalNum];
	    for(int i=0;i<colNames.length;i++){
	    	try {
	    		Cell column = header.getCell(i);
	    		Object data = getCellData(column,true);
	    		if(data!=null){
	    			colNames[i]=data.toString();
	    		}else{
	    			colNames[i]="";
	    		}
	    	} catch (Exception e) {
	    		colNames[i]="";
	    	}
	    }
	    cols = MineColumnUtil.generateColsByNames(colNames, rdp.getStartCol(),columnTotalNum);
	}else{
	    //生成默认的列名信息
	    cols = MineColumnUtil.generateColsByNum(columnTotalNum, rdp.getStartCol());
	}
	return cols;
    }
    /**
     * 获取最后数据列位置
     * @param sheet
     * @param firstRowNum
     * @return
     */
    public static int  getLastDataColumn(Sheet sheet,int firstRowNum){
	//获取最大的一行的列数
    	int lastRowNum = sheet.getLastRowNum();
    	// Rows with no cells report -1 and leave the starting 0 unchanged, so an empty sheet gives
    	// 0. E.g. last index 250 from row 0 samples rows 0 to 99 only, and cells present only
    	// further down do not widen the result.
    	int columnNum=0;
			int exampleRowCount=lastRowNum-firstRowNum+1;
			//取前100个数据 如果超出100，则取100个
			exampleRowCount=exampleRowCount>100?100:exampleRowCount;
    		for(int k=0;k< exampleRowCount ;k++){
    			Row dataRow= sheet.getRow(firstRowNum+k);//从起始行开始读取数据
    			if(dataRow!=null){
    			    // getLastCellNum is one past the last cell index, so it is already a column
    			    // count.
    			    int cn=dataRow.getLastCellNum();
    			    columnNum=columnNum>cn?columnNum:cn;
    			}
    		}
    	return columnNum;
    }
    /**
     * 获取数据
     * @param cell
     * @return
     */
    public static Object getCellData(Cell cell,Boolean dealDate){
    	if(cell==null){
    		return null;
    	}
        // The "#" pattern prints no fraction and no grouping, rounding to a whole number.
        DecimalFormat df = new DecimalFormat("#");  
        switch (cell.getCellType()) {
        case Cell.CELL_TYPE_FORMULA: 
        	return getCellFormula(cell);
        case Cell.CELL_TYPE_NUMERIC: {
        	if (DateUtil.isCellDateFormatted(cell)) {
        		// Date cells are converted in the JVM default time zone and printed to the second.
        		Date d = DateUtil.getJavaDate(cell.getNumericCellValue(),TimeZone.getDefault());
        		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        		String date = sdf.format(d);
        		if(dealDate){//时间部分为零点时只保留日期
        			String suffix = " 00:00:00";
						if (date.endsWith(suffix)) {
							date = date.substring(0, date.length() - suffix.length());
						}
        			}
        		return date;
        	} else {
        		String inputVal = cell.toString();
        		double doubleVal = cell.getNumericCellValue();
        		// Whole numbers print without ".0", e.g. 3.0 becomes "3". Whole numbers in exponent
        		// form are also printed in full digits. Everything else returns a Double, not a
        		// String.
        		if (inputVal.endsWith(".0")) {
        			return df.format(doubleVal);
        		} else if (inputVal.contains("E") && doubleVal == Math.rint(doubleVal)) {
        			return df.format(doubleVal);
        		}
        		return doubleVal;
        	}
        }
        // Booleans come back as Boolean and text as a plain String, while blank, error and any
        // other type give null.
        case Cell.CELL_TYPE_BOOLEAN: {
        	return cell.getBooleanCellValue();
        }
        case Cell.CELL_TYPE_STRING: {
            return cell.getRichStringCellValue().getString();
        }
        default:
            return null;
        }
    }
    
    /**
     * 获取公式内容，公式内容设置为getCachedFormula
     * @param column
     * @return
     */
    public static Object getCellFormula(Cell column) {
        
        // A null cell gives an empty string here, unlike the null from getCellData.
        if (column==null) {  
            return "";  
        }else {  
            
            // Only formula cells use their cached value, so nothing is recalculated; any other
            // cell falls back to its toString text.
            if (column.getCellType()==Cell.CELL_TYPE_FORMULA) {  
                switch (column.getCachedFormulaResultType()) {  
                  case Cell.CELL_TYPE_NUMERIC: 
                  {  
                	  DecimalFormat df = new DecimalFormat("#");  
                	  String inputVal = column.toString();
                      double doubleVal = column.getNumericCellValue();
                      // Numeric results whose text ends in ".0" or in "E10" print as whole digits
                      // through "#", and other values return a Double.
                      if (inputVal.endsWith(".0")) {
                	   return df.format(doubleVal);
                      } else if (inputVal.endsWith("E10")) {
                	   return df.format(doubleVal);
                      }
                	  return doubleVal;  
                  }
                    
                  case Cell.CELL_TYPE_STRING: {  
                       RichTextString richText = column.getRichStringCellValue();  
                       // A null or empty rich text gives an empty string.
                       return  null != richText && richText.length() > 0  
                          ? richText.getString() : "";  
                  }
                   
                  case Cell.CELL_TYPE_BOOLEAN:
                       return   column.getBooleanCellValue();  
                        
                  case Cell.CELL_TYPE_ERROR:  
                       // The error code is turned into POI's display text for it.
                       return  ErrorEval.getText(column.getErrorCellValue());
                  default:  
                       return  "";
                }
            }else {
                return  column.toString(); 
            }
        }  
    }
}
