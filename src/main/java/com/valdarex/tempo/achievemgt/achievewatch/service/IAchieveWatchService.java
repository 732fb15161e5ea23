package com.valdarex.tempo.achievemgt.achievewatch.service;

import java.util.List;
import java.util.Map;

/**
 * Queries behind the achievement watch page. Dates are epoch milliseconds, and the implementation
 * keeps projects created on any moment of the endDate day.
 */
public interface IAchieveWatchService {

    /**
     * 查询项目和指定时间内项目资源数量
     * @param dLevelCode 部门编码
     * @param projectName 项目名
     * @param startDate 开始时间
     * @param endDate 结束时间
     * @param hasDescendant 是否包含全部下级
     * @return
     */
    public Map<String, Object> queryProjectAndInfo(String dLevelCode, String projectName, Long startDate, Long endDate, Boolean hasDescendant);

    /**
     * 查询项目下资源信息
     * @param projectId
     * @return
     */
    public List<Map<String, Object>> queryResourceByProjectId(String projectId);

    /**
     * 查询主题下资源信息，同名资源合并为一条
     * @param themeId
     * @return
     */
    public List<Map<String, Object>> queryResourceByThemeId(String themeId);
}
