package com.valdarex.tempo.organization.dao;

import com.valdarex.tempo.organization.model.TempoAssign;

import java.util.List;
import java.util.Map;

/**
 * 用户权限查询接口
 */
public interface IUserPermissionDao {
	/**
	 * 查询所有受保护资源
	 * 
	 * @return
	 */
	List<TempoAssign> queryTempoAssign();

	/**
	 * 查询指定用户的全部权限
	 * 
	 * @param id
	 * @return
	 */
	List<Map<String, String>> queryPermissionByUserId(String id);

	/**
	 * 查询所有不需要登录即可访问的资源
	 * 
	 * @return
	 */
	List<TempoAssign> queryPermissionAnon();
	/**
	 * 查询指定用户是否拥有全局权限
	 * 
	 * @param userId
	 * @return
	 */
	boolean hasGlobalPermission(String userId);
	/**
	 * 查询指定资源是否不需要登录即可访问
	 * 
	 * @param resourceId
	 * @return
	 */
	boolean queryPermissionIsAnon(String resourceId);

}
