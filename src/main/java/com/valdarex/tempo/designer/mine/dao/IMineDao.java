package com.valdarex.tempo.designer.mine.dao;

import com.valdarex.tempo.mine.writemessage.model.AppInfo;
import com.valdarex.tempo.resource.model.TempoResource;

import java.util.List;
import java.util.Map;

/**
 * Access to analysis themes, flows, application run info and project names.
 */
public interface IMineDao {
    /**
     * 通过id查询对象
     *
     * @param id
     */
    TempoResource queryAnaylseThemeById(String id);

    /**
     * 通过父id获取所有下属子对象
     *
     * @param parentId
     */
    List<TempoResource> loadAnalyseThemeAll(String parentId);

    /**
     * 通过父id获取所有下属子对象
     *
     * @param parentId
     */
    List<TempoResource> loadAnalyseInfoByThemeId(String parentId);

    /**
     * @param flow
     */
    boolean createAnalyseFlow(TempoResource flow);

    /**
     * 删除分析流程
     *
     * @param id
     */
    boolean removeProgress(String id);

    /**
     * 修改分析流程名称
     *
     * @param id
     * @param name
     */
    boolean updateProgressName(String id, String name);

    /**
     * 根据分析流id获取需要的application信息
     *
     * @param id
     */
    AppInfo queryAppInfo(String id);

    /**
     * 分析流结束时候向数据库里更新结束时候的状态和application id
     *
     * @param appInfo
     */
    void updateFlowStatusByKill(AppInfo appInfo);

    /**
     * The implementation writes the application info only when appId is non-null; otherwise it
     * just logs a warning.
     */
    public void updateFlowAppId(AppInfo appInfo);

    /**
     * 根据线程标识id查询出主题名称和项目名称
     *
     * @param appId
     */
    Map<String, Object> queryThemenameAndPnameById(String appId);

    /**
     * 根据项目id查询出项目的名称
     *
     * @param projectId
     */
    Map<String, Object> queryProjectNameByProjectId(String projectId);
}
