/*
 * Declares the lookups behind the achievement pages: a project by id, themes filtered by a
 * parameter map, the scenes and runtime theme of a project, summary text, and unpublished scenes
 * and theme by pid.
 */
package com.valdarex.tempo.achievemgt.dao;

import com.valdarex.tempo.project.model.Project;

import java.util.List;
import java.util.Map;

/**
 * @Desc 成果管理相关
 */
public interface IAchievementManageDao {

    public Project queryProjectById( String projectId);

    public List<Map<String,Object>>queryAllTheme(Map<String, String> params);

    public List<Map<String,Object>> queryAllScene(String projectId);

    public Map<String,Object> queryRuntimeTheme(String projectId);

    public String querySummaryInfo(String pid);

    List<Map<String, Object>> queryUnPublishScene(String pid);

    Map<String, Object> queryUnPublishTheme(String pid);
}
