package com.valdarex.tempo.sql.model.core;

import java.util.List;

/**
 * 逻辑层(聚合)模型: 对一张表、若干关联的表或父模型, 按维度分组计算度量,
 * 带过滤、分组后过滤、排序与分页.
 */
public class VModel extends Model<Table> {

    private Dimension dimension;
    private Measure measure;
    private Filter filter;
    private Having having;
    private List<Relation> tablesRelations;
    private VModel parents;

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public Measure getMeasure() {
        return measure;
    }

    public void setMeasure(Measure measure) {
        this.measure = measure;
    }

    public Filter getFilter() {
        return filter;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public Having getHaving() {
        return having;
    }

    public void setHaving(Having having) {
        this.having = having;
    }

    public List<Relation> getTablesRelations() {
        return tablesRelations;
    }

    public void setTablesRelations(List<Relation> tablesRelations) {
        this.tablesRelations = tablesRelations;
    }

    public VModel getParents() {
        return parents;
    }

    public void setParents(VModel parents) {
        this.parents = parents;
    }
}
