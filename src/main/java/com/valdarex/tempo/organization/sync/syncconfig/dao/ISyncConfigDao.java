package com.valdarex.tempo.organization.sync.syncconfig.dao;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.organization.sync.syncconfig.model.SyncConfigInfo;

import java.util.List;
import java.util.Map;

/**
 * 组织同步配置文件数据层
 *
 */
public interface ISyncConfigDao {

    /**
     * 表格数据
     * @param params
     * @return
     */
    GridView list(Map<String, Object> params);


    /**
     * 根据type 筛选 查询同步配置表（同时包含type为3的记录）
     * @param type
     * @return
     */
    List<SyncConfigInfo> listByType(String type);



    /**
     * 查询记录数
     */
     long count();

    /**
     * 新增数据
     * @param syncConfigInfo
     */
    boolean insert(SyncConfigInfo syncConfigInfo);

    /**
     * 更新数据
     * @param syncConfigInfo
     */
    boolean update(SyncConfigInfo syncConfigInfo);

    /**
     * 根据roleCode查询roleId
     * @param roleCode
     * @return
     */
    String queryRoleIdByCode(String roleCode);
}
