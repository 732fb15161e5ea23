package com.valdarex.tempo.sql.model.core;

import java.util.Map;

/**
 * 逻辑层的表: 以物理层的表 pTable 为数据.
 */
public class VTable extends Table {

    private PTable pTable;

    public VTable() {
    }

    public VTable(PTable pTable) {
        this.pTable = pTable;
    }

    public PTable getpTable() {
        return pTable;
    }

    public void setpTable(PTable pTable) {
        this.pTable = pTable;
    }

    /**
     * 没有设置名称时取物理层表的名称.
     */
    @Override
    public String getName() {
        return super.getName() == null && pTable != null ? pTable.getName() : super.getName();
    }

    @Override
    public Map<String, Column> getColumnsMap() {
        return pTable == null ? null : pTable.getColumnsMap();
    }
}
