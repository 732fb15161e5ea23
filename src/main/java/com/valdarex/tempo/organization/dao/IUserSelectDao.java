package com.valdarex.tempo.organization.dao;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.model.Resource;

import java.util.List;
import java.util.Map;

/**
 * Queries behind UserSelectController. The GridView methods receive the posted parameter map with
 * currentUserId added from the session. queryOrgByParentId gets the tenant's org id, or null when
 * there is no tenancy. The designer methods mirror the org, role and workgroup pickers.
 */
public interface IUserSelectDao {
	/**
	 * 
	 * @Description: 功能描述 查询组织机构数据
	 * @param pid
	 * @param tenantOrgId
	 * @return
	 */
	List<Organization> queryOrgByParentId(String pid, String tenantOrgId);
	/**
	 * 
	 * @Description: 功能描述 查询角色数据
	 * @param pid
	 * @return
	 */
	List<Map<String,Object>> queryRoleByParentId(String pid);
	/**
	 * 
	 * @Description: 功能描述 查询用户数据
	 * @param map
	 * @return
	 */
	GridView queryUserByOrgId(Map<String, Object> map);
	/**
	 * 
	 * @Description: 功能描述 查询用户数据
	 * @param map
	 * @return
	 */
	GridView queryUserByRoleId(Map<String, Object> map);
	/**
	 * 
	 * @Description: 功能描述 查询用户数据
	 * @param codes
	 * @return
	 */
	List<Map<String, Object>> queryUserByCodes(List<String> codes);
	/**
	 * 
	 * @Description: 功能描述 查询资源数据
	 * @param pid
	 * @return
	 */
	List<Resource> queryResourceByParentId(String pid);
	
	/**
     * 按组织机构拾取设计用户
     * 
     * @param map
     * @return
     */
	GridView queryDesignerUserByOrgId(Map<String, Object> map);
	/**
     * 按工作组拾取用户
     * 
     * @param map
     * @return
     */
	GridView getUserByWorkgroupId(Map<String, Object> map);
	/***
	 * 根据userId获取用户信息已包含部门信息
	 * @param userId
	 * @return
	 */
	Map<String, Object> getDeptInfoByUserId(String userId);
	/**
	 * 按角色拾取设计用户
	 * @param map
	 * @return
	 */
	GridView queryDesignerUserByRoleId(Map<String, Object> map);
	/**
	 * 按工作组拾取设计用户
	 * @param map
	 * @return
	 */
	GridView getDesignerUserByWorkgroupId(Map<String, Object> map);
}
