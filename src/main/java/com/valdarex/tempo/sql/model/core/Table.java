package com.valdarex.tempo.sql.model.core;

import java.util.Map;

/**
 * 模型中的表.
 */
public abstract class Table {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 以列名为键的列集合, 没有列时为 null.
     */
    public abstract Map<String, Column> getColumnsMap();
}
