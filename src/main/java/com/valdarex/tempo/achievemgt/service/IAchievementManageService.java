/*
 * Declares lookups by id or string condition map that return a project, summary text, and
 * map-based theme, scene and resource records.
 */
package com.valdarex.tempo.achievemgt.service;

import com.valdarex.tempo.project.model.Project;

import java.util.List;
import java.util.Map;

public interface IAchievementManageService {

   
    /** -------- 整理综述 ---------*/
    public Project queryProjectById(String id);
    public List<Map<String,Object>> getAllTheme(Map<String, String> condition);
    public String querySummaryInfo(String projectId);
    public List<Map<String,Object>> getAllScenes(Map<String, String> condition);
	/**
	 * Unlike the list-returning theme and scene queries, this returns a single map for one runtime
	 * id.
	 */
	public Map<String, Object> getRuntimeTheme(String runtimeId);
	public List<Map<String,Object>> getUnPublishResource(String id);

}
