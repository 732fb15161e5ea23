/*
 * Declares the storage operations for sync error log entries: adding one entry, listing entries as
 * a grid from a parameter map, and deleting them all.
 */
package com.valdarex.tempo.organization.sync.syncconfig.dao;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.organization.sync.syncconfig.model.SyncConfigInfoErrorLog;

import java.util.Map;

public interface ISyncConfigErrorLogDao {


    /**
     * 新增组织同步错误日志
     * @param syncConfigInfoErrorLog
     * @return
     */
    boolean insert(SyncConfigInfoErrorLog syncConfigInfoErrorLog);

    /**
     * 根据参数查询组织同步错误日志
     * @param param
     * @return
     */
    GridView list(Map<String, Object> param);


    /**
     *清空所有组织同步错误日志
     * @return
     */
    boolean deleteAll();
}
