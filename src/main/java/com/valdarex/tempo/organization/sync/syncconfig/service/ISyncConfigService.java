package com.valdarex.tempo.organization.sync.syncconfig.service;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.organization.sync.syncconfig.model.SyncConfigInfo;

import java.util.List;
import java.util.Map;

/**
 * 同步配置
 */
public interface ISyncConfigService{

    /**
     * 列表详情
     * @param params 查询条件
     * @return
     */
    GridView list(Map<String, Object> params);

    /**
     * 根据同步类型查询同步配置
     * @param syncType 同步类型 【1-组织】【2-人员】
     * @return
     */
    List<SyncConfigInfo> listByType(String syncType);

    /**
     * 同步配置数
     * @return
     */
    long count();

    /**
     * 保存同步配置数据
     * @param syncConfigInfo
     * @return
     */
    boolean save(SyncConfigInfo syncConfigInfo);

    /**
     * 更新同步配置
     * @param syncConfigInfo
     * @return
     */
    boolean update(SyncConfigInfo syncConfigInfo);

    /**
     * 根据角色代码查询出角色id
     * @param roleCode
     * @return
     */
    String queryRoleIdByCode(String roleCode);
}
