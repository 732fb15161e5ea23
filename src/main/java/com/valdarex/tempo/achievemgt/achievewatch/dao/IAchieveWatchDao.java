/*
 * Declares reads for a filtered project listing, resource counts, and the child resources of a
 * project or theme, with each row returned as a map of column alias to value.
 */
package com.valdarex.tempo.achievemgt.achievewatch.dao;

import java.util.List;
import java.util.Map;

public interface IAchieveWatchDao {

	List<Map<String, Object>> queryProject(String dLevelCode, String projectName, Long startDate, Long endDate,
			Boolean hasDescendant);

	Map<String, Object> getResourceCount(String dLevelCode, String projectName, Long startDate, Long endDate,
			Boolean hasDescendant);

	Map<String, Object> getResourceCount(List<String> projectIds);

	List<Map<String, Object>> queryResourceByProjectId(String projectId);

	List<Map<String, Object>> queryResourceByThemeId(String themeId);

}
