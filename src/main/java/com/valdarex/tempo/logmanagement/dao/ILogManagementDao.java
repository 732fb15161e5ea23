/*
 * Declares the log store's operations: paged, filtered listing of log rows and export of that same
 * selection, daily statistics, distinct values for filter menus, and an import path that creates,
 * fills, merges and drops a temporary log table.
 */
package com.valdarex.tempo.logmanagement.dao;

import com.valdarex.tempo.jpa.model.Log;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;

import java.util.List;
import java.util.Map;

public interface ILogManagementDao {
    /**
     * 日志管理分页查询
     */
    GridView listLogManagementByPager(Map params, PageAble pa);

    /**
     * 日志管理查询（导出）
     */
    Map<String, Object> export(Map params);

    void importLog(List<Log> logs, String tableName);

    String createTempTable();

    void dropTempTable(String tableName);

    void import2TempoLog(String tableName);

    GridView listLogStatisticsByPager(Map params, PageAble pa);

    /**
     * 根据条件查询pf_tempo_log表中相关数据，匹配菜单字段
     */
    List<Map<String, Object>> getMenuItem(Map params);
}
