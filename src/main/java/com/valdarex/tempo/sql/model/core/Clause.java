package com.valdarex.tempo.sql.model.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 由若干列组成的子句(维度、度量、过滤、排序、分页...), 列保持加入的顺序.
 */
public abstract class Clause {

    private List<Column> columns = new ArrayList<Column>();

    public List<Column> getColumns() {
        return columns;
    }

    public void setColumns(List<Column> columns) {
        this.columns = columns;
    }

    public void addColumn(Column column) {
        if (columns == null) {
            columns = new ArrayList<Column>();
        }
        columns.add(column);
    }

    /**
     * 以列名为键的列集合, 顺序同 getColumns.
     */
    public Map<String, Column> getColumnsMap() {
        Map<String, Column> map = new LinkedHashMap<String, Column>();
        if (columns != null) {
            for (Column c : columns) {
                map.put(c.getName(), c);
            }
        }
        return map;
    }
}
