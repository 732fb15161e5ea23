package com.valdarex.tempo.sql.model.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 物理层的表: 一张数据库表或一条 SQL, 或由父表(tables, 以 tablesRelations 关联)派生的表,
 * 带有自己的列、过滤、分组、排序与分页.
 */
public class PTable extends SQLTable {

    /**
     * 表在 SQL 中所处的位置.
     */
    public enum ET_UNDER_TYPE {
        /** 作为 FROM 中的表 */
        TABLE,
        /** 作为表间关联中的一张表 */
        RELATION,
        /** 作为模型的表 */
        MODEL
    }

    private Map<String, Column> columns;
    private List<Table> tables;
    private List<Relation> tablesRelations;
    private Filter filter;
    private GroupColumns groupColumns;
    private Order order;
    private Limit limit;
    /** 各方言缓存的判断结果, 未判断时为 null */
    private Boolean normalTable;
    /** 过滤条件是否套在一层外部查询上(作用于本表的输出列) */
    private boolean filterNest;
    /** 方言是否改用基类的生成方式 */
    private boolean useBaseModel;

    public Map<String, Column> getColumns() {
        return columns;
    }

    public void setColumns(Map<String, Column> columns) {
        this.columns = columns;
    }

    @Override
    public Map<String, Column> getColumnsMap() {
        return columns;
    }

    public void addColumn(Column column) {
        if (columns == null) {
            columns = new LinkedHashMap<String, Column>();
        }
        columns.put(column.getName(), column);
    }

    public List<Table> getTables() {
        return tables;
    }

    public void setTables(List<Table> tables) {
        this.tables = tables;
    }

    public List<Relation> getTablesRelations() {
        return tablesRelations;
    }

    public void setTablesRelations(List<Relation> tablesRelations) {
        this.tablesRelations = tablesRelations;
    }

    public Filter getFilter() {
        return filter;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public GroupColumns getGroupColumns() {
        return groupColumns;
    }

    public void setGroupColumns(GroupColumns groupColumns) {
        this.groupColumns = groupColumns;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public Limit getLimit() {
        return limit;
    }

    public void setLimit(Limit limit) {
        this.limit = limit;
    }

    public Boolean isNormalTable() {
        return normalTable;
    }

    public void setNormalTable(Boolean normalTable) {
        this.normalTable = normalTable;
    }

    public boolean isFilterNest() {
        return filterNest;
    }

    public void setFilterNest(boolean filterNest) {
        this.filterNest = filterNest;
    }

    public boolean isUseBaseModel() {
        return useBaseModel;
    }

    public void setUseBaseModel(boolean useBaseModel) {
        this.useBaseModel = useBaseModel;
    }
}
