/*
 * Turns one spreadsheet row into an Organization record, using the same column loop as the user
 * loader but with organization-specific handling. Each configured column is read, checked and
 * converted, errors are gathered on the RowData, and the value is passed to a setter looked up by
 * name. An empty cell still goes through the checkers and the converter. Any exception reports the
 * row number and returns the partial record with a fresh id.
 */
package com.valdarex.tempo.impexp.impl.importorg.dataloader;

import com.valdarex.tempo.impexp.imp.checker.Checker;
import com.valdarex.tempo.impexp.imp.config.Column;
import com.valdarex.tempo.impexp.imp.config.ImpConfig;
import com.valdarex.tempo.impexp.imp.config.RowData;
import com.valdarex.tempo.impexp.imp.converter.Converter;
import com.valdarex.tempo.impexp.imp.dataloader.impl.MapRowDataLoader;
import com.valdarex.tempo.impexp.impl.importcommon.util.ImportUtils;
import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.utils.IDGenerator;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

/**
 * 组织机构数据解析器
 */
public class OrgRowDataLoader extends MapRowDataLoader {

	@Override
	public RowData<?> buildRowData(Row row, ImpConfig conf) {
		RowData<Map<String, Object>> rowData = new RowData<>();
		Organization org = new Organization();
		try {
			for (Column col : conf.getColumns()) {
				List<Checker> checkers = col.getCheckers();
				Converter converter = col.getConverter();
				int cellIndex = col.getColNum();
				int reallyIndex = cellIndex + 1;
				Cell cell = row.getCell(cellIndex);
				String messageIndex ="错误在第"+reallyIndex+"列";
				Object cellValue = null;
				// Unlike the user loader, a missing cell is also passed to the converter. With
				// LookUpConverter, for example, an empty type column converts to null and is
				// reported as 无法找到转换值.
				if(null == cell){//单元格不存在
					for (Checker checker : checkers) {
						if (!checker.check(cellValue)) {
                            rowData.addError(messageIndex, checker.errorMsg());
						}
					}
					if (converter != null) {
						Object convertValue = converter.convert(cellValue);
						if (null == convertValue) {
                            rowData.addError(messageIndex, converter.errorMsg());
						} else {
							cellValue = convertValue;
						}
					}
				}else {//单元格存在
					cellValue = getValue(col.getFieldType(), cell);
					// getValue marks a value that does not fit the field type with ERROR_FLAG, and
					// the marker still goes through the checkers and the converter.
					if ("ERROR_FLAG".equals(cellValue)) {
                        rowData.addError(messageIndex,"非法的数据类型!");
					}
					for (Checker checker : col.getCheckers()) {
						if (!checker.check(cellValue)) {
                            rowData.addError(messageIndex, checker.errorMsg());
						}
					}
					//对cellValue进行转换
					if (converter != null) {
						Object convertValue = converter.convert(cellValue);
						if (null == convertValue) {
                            rowData.addError("错误在第"+reallyIndex+"列", converter.errorMsg());
						} else {
							cellValue = convertValue;
						}
					}
				}
				String fieldName = col.getFieldName();
				String fieldType = col.getFieldType();
				String setFuncName = fieldName;
				if (!"dLevel".equals(fieldName)){//dLevel的setter为setdLevel，不做首字母大写
					setFuncName = ImportUtils.captureName(fieldName);
				}
				// Sort values are cut to a whole number, e.g. "3.7" becomes BigDecimal 3; a value
				// that is not numeric throws and ends the row in the catch below.
				if ("sort".equals(fieldName)){
					if(null != cellValue){
						String value = cellValue.toString();
						BigDecimal bd = new BigDecimal(value);
						cellValue=new BigDecimal(bd.intValue());
					}
				}
				// The setter's parameter class is loaded from the column's field type name.
				ImportUtils.invokeFunction(org, "set" + setFuncName, cellValue, Class.forName(fieldType));
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Reports the one-based row instead of a column, e.g. POI row index 4 becomes 第5行.
			rowData.addError("错误在第"+(row.getRowNum()+1)+"行", "数据解析异常!");
			org.setId(IDGenerator.getUUID());
			rowData.setRecord(org);
			rowData.setRowIndex( row.getRowNum());
			return rowData;
		}
		org.setId(IDGenerator.getUUID());
		rowData.setRecord(org);
        rowData.setRowIndex( row.getRowNum());
		return rowData;
	}
	
}
