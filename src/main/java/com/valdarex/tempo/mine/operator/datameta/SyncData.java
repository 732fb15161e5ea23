package com.valdarex.tempo.mine.operator.datameta;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 同步服务的一个输出数据集：名称、行、总行数及列名
 */
public class SyncData implements Serializable {
    private static final long serialVersionUID = -1282337010375407406L;
    private String name;
    private List<Map<String, Object>> rows;
    private long count;
    private List<String> columns;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public void setRows(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public List<String> getColumns() {
        return columns;
    }

    public void setColumns(List<String> columns) {
        this.columns = columns;
    }
}
