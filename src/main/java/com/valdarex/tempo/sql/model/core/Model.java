package com.valdarex.tempo.sql.model.core;

import java.util.List;
import java.util.Map;

/**
 * 模型: 若干表与排序、分页. 由 FactoryBase.modelToSQL 生成 SQL.
 *
 * @param <T> 模型中表的类型
 */
public abstract class Model<T extends Table> {

    private List<T> tables;
    private Order order;
    private Limit limit;
    /** webmem 数据源的请求参数: tableName, paramName, value */
    private List<Map<String, Object>> webapiParams;

    public List<T> getTables() {
        return tables;
    }

    @SuppressWarnings("unchecked")
    public void setTables(List<? extends Table> tables) {
        this.tables = (List<T>) tables;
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

    public List<Map<String, Object>> getWebapiParams() {
        return webapiParams;
    }

    public void setWebapiParams(List<Map<String, Object>> webapiParams) {
        this.webapiParams = webapiParams;
    }
}
