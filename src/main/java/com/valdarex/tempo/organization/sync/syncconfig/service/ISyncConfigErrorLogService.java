package com.valdarex.tempo.organization.sync.syncconfig.service;

import com.valdarex.tempo.jpa.web.GridView;

import java.util.Map;

/**
 * 数据同步
 */
public interface ISyncConfigErrorLogService {

    /**
     * 新增错误的日志
     * @param description
     * @param from
     */
    void createErrorLog(String description, String from);

    /**
     * 列表
     * @param params
     * @return
     */
    GridView list(Map<String, Object> params);

    /**
     * 清空所有错误日志
     * @return
     */
    boolean clearAll();
}
