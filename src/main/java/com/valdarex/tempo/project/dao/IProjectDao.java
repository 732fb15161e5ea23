/*
 * Declares the persistence operations for projects: saving, loading, updating and deleting Project
 * entities, reading and writing thumbnail bytes, renaming, counting by name or by child resources,
 * and listing projects as column maps scoped to a user and organization.
 */
package com.valdarex.tempo.project.dao;

import com.valdarex.tempo.project.model.Project;

import java.util.List;
import java.util.Map;

public interface IProjectDao {
	Project saveProject(Project p);
	Project getProject(String id);
	Map<String,Object> getProjectInfo(String id, String userCode);
	List<Map<String,Object>> listAllProjects(String name);
	List<Map<String,Object>> listAllProjectsByOrgId(String name, String orgid);
	int deleteProject(String id);
	int updateProject(Project p);
	void saveThumb(byte[] b,String pid);
	byte[] getThumb(String id);
	boolean updateName(String name,String id);
	long numberOfThemeByPid(String pid);
	long countProjectByName(String name, String id);
	
	List<Project> queryAllProjects();
	List<Map<String, Object>> listAllProjectsByOrgId(String userCode, String orgId,String searchWord);
}
