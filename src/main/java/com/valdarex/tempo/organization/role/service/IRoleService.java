package com.valdarex.tempo.organization.role.service;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.organization.model.Role;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Role and role-tree service. Tree methods return nested maps keyed by column names such as ID,
 * PARENT_ID, TYPE and DLEVELCODE. TYPE "999" marks a role node; any other value marks an
 * organization node. Child nodes sit under "children" and the UI icon class sits under "icon".
 */
public interface IRoleService {

	/**
	 * 根据父节点分页查询角色信息  && 部门
	 *
	 * @param params
	 * @return
	 */
	GridView queryRolesByPager(Map params);

	/**
	 * 查询当前管理下的与关键字匹配的角色
	 *
	 * @param map
	 * @return
	 */
	GridView queryRolesByDLevelCode(Map map);

	/**
	 * 查询所有角色
	 *
	 * @return
	 */
	List<Role> queryRoles();

	/**
	 * 查询管理员角色
	 *
	 * @return
	 */
	Role queryAdminRole();

	/**
	 * 新增角色信息
	 *
	 * @param role
	 * @return
	 */
	Role insertRole(Role role);

	/**
	 * 修改角色信息
	 *
	 * @param role
	 * @return
	 */
	Role updateRole(Role role);//根据角色信息修改

	/**
	 * 根据IDS删除角色信息
	 *
	 * @param roleIds
	 * @return
	 */
	int deleteRoles(List<String> roleIds);

	/**
	 * 根据组织父节点返回子树
	 * @return 树
	 */
	List<Map<String, Object>> queryFullRoleByParentId(String pid, String orgUserId);
	
	/**
	 * 根据部门父节点返回部门及角色
	 * @return List Map<String, Object>
	 */
	List<Map<String, Object>> getRolesByPid(String pid);

	/**
	 * 根据组织ID批量删除角色
	 * @param ids 组织ID数组
	 * @return 影响行数
	 */
	int deleteRolesByOrgIds(String[] ids);
	
	/**
	 * 根据节点获取分级树
	 * @param rootId 为空时返回null，为1时，返回平台用户根节点，否则返回对应节点组织及子节点
	 * @return Map
	 */
	Map<String, Object> getSyncRoleTreeByRootId(String rootId, String tenantOrgId);

	/**
	 * 获取按钮状态
	 * @param request
	 * @return
	 */
	Map<String, Object> getButtonStatus(HttpServletRequest request);

	/**
	 * 根据组织父节点返回子树(异步加载用)
	 * @param param 查询参数
	 * @return 树
	 */
	List<Map<String, Object>> queryFullRoleAsyncByParentId(Map<String, Object> param);
	/**
	 * 根据角色编码查询对应的角色信息
	 * @param code 角色编码
	 * @return List<Role>
	 */
	List<Role> getRoleByCode(String code);
}
