/*
 * Turns one spreadsheet row into a RowData wrapping a map keyed by each configured column's field
 * name. For each column it reads the cell by column number and converts it with the inherited
 * getValue. It then runs that column's checkers and records any messages as errors on the RowData,
 * next to the stored value.
 */
package com.valdarex.tempo.impexp.imp.dataloader.impl;

import com.valdarex.tempo.impexp.imp.checker.Checker;
import com.valdarex.tempo.impexp.imp.config.Column;
import com.valdarex.tempo.impexp.imp.config.ImpConfig;
import com.valdarex.tempo.impexp.imp.config.RowData;
import com.valdarex.tempo.impexp.imp.dataloader.RowDataLoader;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

/**
 * Excel->Map数据加载器，解析数据行为一个{@code Map<String, Object>}数据，关键字段信息为配置列的字段名称作为Key。
 *
 */
public class MapRowDataLoader extends RowDataLoader {

    /**
     * 数据行为一个{@code Map<String, Object>}数据，关键字段信息为配置列的字段名称作为Key。
     * @param row org.apache.poi.ss.usermodel.Row
     * @param conf 数据导入配置信息
     * @return
     */
    @Override
    public RowData<?> buildRowData(Row row, ImpConfig conf) {
        Map<String, Object> record = new HashMap<String, Object>();
        RowData<Map<String, Object>> rowData = new RowData<Map<String, Object>>(record);
        for (Column col : conf.getColumns()) {
            // A missing cell leaves cellValue null, but the checkers below still run on that null,
            // so a required-value checker can flag blank cells.
            Cell cell = row.getCell(col.getColNum());
            Object cellValue = null;
            if (null != cell) {
                cellValue = getValue(col.getFieldType(), cell);
                // getValue marks a type mismatch with this string; the marker itself is still
                // stored in the map and passed to the checkers.
                if ("ERROR_FLAG".equals(cellValue)) {
                    rowData.addError(col.getFieldName(), "单元格输入内容类型有误");
                }
            }

            if (!col.getCheckers().isEmpty()) {
                for (Checker checker : col.getCheckers()) {
                    // Each failing checker adds its own message, so one field can collect several
                    // errors.
                    if (!checker.check(cellValue)) {
                        rowData.addError(col.getFieldName(), checker.errorMsg());
                    }
                }
            }
            // If two columns share a field name, the later column's value replaces the earlier one
            // in the map.
            record.put(col.getFieldName(), cellValue);
        }

        return rowData;
    }

}
