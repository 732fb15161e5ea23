/*
 * Declares the project service operations: saving and updating a project together with a list of
 * privileges, and listing projects either from a request or by user code, organization and search
 * word. It also covers thumbnails, renaming, deletion checks, and a privilege operation that takes
 * two users and a resource id.
 */
package com.valdarex.tempo.project.service;

import com.valdarex.tempo.organization.model.Privilege;
import com.valdarex.tempo.project.model.Project;
import com.valdarex.tempo.user.model.User;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface IProjectService{
	/**
	 * 保存项目信息
	 * @param p
	 * @param privilege
	 * @return
	 */
	Project saveProject(Project p,List<Privilege> privilege);
	Project getProject(String id);
	Map<String,Object> getProjectInfo(String id, String userCode);
	List<Map<String,Object>> listAllProjects(HttpServletRequest request);
	/**
	 * 删除项目信息
	 * @param id
	 * @return
	 */
	int deleteProject(String id);
	boolean isCanDeleteProject(String pid);
	int updateProject(Project p,List<Privilege> privilege);
	void saveThumb(byte[] b, String id);
	byte[] getThumb(String id);
	/**
	 * Returns a raw Map rather than the DAO's boolean.
	 */
	Map updateName(String name,String id);
	/**
	 * 返回项目名为name的项目数量
	 * @param name
	 * @return
	 */
	long countProjectByName(String name);
	
	List<Project> getAllProject();
	
	String getOrgId(HttpServletRequest request);
	
	List<Map<String,Object>> listProjectsByUserOrg(String userCode, String orgId,String searchWord);

	int saveUserProjectPrivilegeToUser(User deleteUser,User createUser, String resourceId);
}
