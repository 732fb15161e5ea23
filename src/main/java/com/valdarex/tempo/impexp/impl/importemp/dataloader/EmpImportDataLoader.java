/*
 * Turns one spreadsheet row into an OrgUser record wrapped in a RowData. For each configured
 * column it reads the cell, runs the column's checkers and converter, and passes the value to a
 * setter on the user that is looked up by name. Errors are collected on the RowData and do not
 * stop the row. The record, a freshly generated id and the row number are attached whether parsing
 * finishes or throws.
 */
package com.valdarex.tempo.impexp.impl.importemp.dataloader;

import com.valdarex.tempo.impexp.imp.checker.Checker;
import com.valdarex.tempo.impexp.imp.config.Column;
import com.valdarex.tempo.impexp.imp.config.ImpConfig;
import com.valdarex.tempo.impexp.imp.config.RowData;
import com.valdarex.tempo.impexp.imp.converter.Converter;
import com.valdarex.tempo.impexp.imp.dataloader.impl.MapRowDataLoader;
import com.valdarex.tempo.impexp.impl.importcommon.util.ImportUtils;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.utils.IDGenerator;

import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

/**
 * 用户数据解析器
 */
public class EmpImportDataLoader extends MapRowDataLoader {
    @Override
    public RowData<?> buildRowData(Row row, ImpConfig conf) {
        RowData<Map<String, Object>> rowData = new RowData<>();
        OrgUser orgUser = new OrgUser();
        try {
            for (Column col : conf.getColumns()) {
                List<Checker> checkers = col.getCheckers();
                Converter converter = col.getConverter();
                int cellIndex = col.getColNum();
                // Column numbers in the config are zero-based, so messages use one more, e.g.
                // colNum 2 is reported as 第3列.
                int reallyIndex = cellIndex + 1;
                Cell cell = row.getCell(cellIndex);
                String messageIndex ="错误在第"+reallyIndex+"列";
                Object cellValue = null;
                // A missing cell yields null, and the null still reaches every checker below, so a
                // checker can reject an empty column.
                cellValue = cell != null ? getValue(col.getFieldType(), cell) : null;
                if(null != cellValue){
                    // getValue marks a value that does not fit the column's field type with the
                    // string ERROR_FLAG; the marker itself still goes on to the checkers,
                    // converter and setter.
                    if ("ERROR_FLAG".equals(cellValue)) {
                        rowData.addError(messageIndex,"非法的数据类型!");
                    }
                }
                if (checkers != null && checkers.size() > 0) {
                    for (Checker checker : checkers) {
                        if (!checker.check(cellValue)) {
                            rowData.addError(messageIndex, checker.errorMsg());
                        }
                    }
                }
                // The converter runs only on non-null values; a null conversion result is recorded
                // as an error, and the unconverted value is kept for the setter.
                if (converter != null && cellValue != null) {
                    Object convertValue = converter.convert(cellValue);
                    if (null == convertValue) {
                        rowData.addError(messageIndex, converter.errorMsg());
                    } else {
                        cellValue = convertValue;
                    }
                }
                String fieldName = col.getFieldName();
                String fieldType = col.getFieldType();
                // The sex field is always set through a BigDecimal-typed setter, whatever type the
                // column config declares.
                if ("sex".equals(fieldName)){
                    fieldType = "java.math.BigDecimal";
                }
                String setFuncName = ImportUtils.captureName(fieldName);
                // The setter name is "set" plus the result of ImportUtils.captureName on the field
                // name, and its parameter class is loaded from the field type name; an unknown
                // type name throws ClassNotFoundException, which ends up in the catch below.
                ImportUtils.invokeFunction(orgUser, "set" + setFuncName, cellValue, Class.forName(fieldType));
            }
        } catch (Exception e) {
            e.printStackTrace();
            rowData.addError("数据解析异常", "数据读取失败!");
            orgUser.setId(IDGenerator.getUUID());
            rowData.setRecord(orgUser);
            rowData.setRowIndex(row.getRowNum());
            return rowData;
        }
        orgUser.setId(IDGenerator.getUUID());
        rowData.setRecord(orgUser);
        rowData.setRowIndex(row.getRowNum());
        return rowData;
    }

}
