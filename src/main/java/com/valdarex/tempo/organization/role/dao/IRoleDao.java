package com.valdarex.tempo.organization.role.dao;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.organization.model.Role;

import java.util.List;
import java.util.Map;

/**
 * 角色持久类接口
 *
 */
public interface IRoleDao {
	
	/**
	 * 根据机构Id和角色名称查询角色，分页查询机构下的角色数据
	 * @param orgId
	 * @param name
	 * @param pageAble
	 * @return
	 */
	public GridView queryRolesByDeptId(String orgId, String name, PageAble pageAble);
	
	/**
	 * 根据机构dLevelCode和角色名称查询角色，分页查询机构下的角色数据
	 * @param dLevelCode
	 * @param name
	 * @param pageAble
	 * @return
	 */
	public GridView queryRolesByDLevelCode(String dLevelCode, String name, PageAble pageAble);
	
	/**
	 * 查询所有角色
	 * @return
	 */
	public List<Role> queryRoles();
	
	/**
	 * 保存角色
	 * @param role
	 * @return
	 */
	public Role insertRole(Role role);
	
	/**
	 * 更新角色
	 * @param role
	 * @return
	 */
	public Role updateRole(Role role);
	
	/**
	 * 删除指定角色
	 * @param id
	 * @return
	 */
	public int deleteRole(String id);
	
	/**
	 * 根据父ID查询角色信息
	 * @param parentId
	 * @return
	 */
	public List<Map<String, Object>> queryRoleByParentId(String parentId);
	
	/**
	 * 删除指定机构下的角色
	 * @param orgIds
	 * @return
	 */
	public int deleteRolesByOrgIds(String[] orgIds);
	
	/**
	 * 根据父ID查询其子机构和子角色信息
	 * @param parentId
	 * @return
	 */
	public List<Map<String, Object>> queryFullRoleByParentId(String parentId);
	
	/**
	 * 查询角色及其机构信息
	 * @param id
	 * @return
	 */
	public Map<String, Object> getRoleOrgById(String id);
	
	/**
	 * 查询所有角色及其机构信息
	 * @return
	 */
	public List<Map<String, Object>> queryRoleOrg();
	
	/**
	 * 查询指定机构的子孙机构角色信息
	 * @return
	 */
	public List<Map<String, Object>> queryRoleOrgPosterity(String orgId);
	
	/**
	 * 查询指定机构的子孙机构角色信息
	 * @return
	 */
	public List<Map<String, Object>> queryOrgRolePosterity(String orgId);
	
	/**
	 * 查询所有机构及角色信息
	 * @return
	 */
	public List<Map<String, Object>> queryOrgRole();
	
	/**
	 * 查询管理员角色信息
	 * @return
	 */
	public Role queryAdminRole();

	/**
	 * 根据父机构ID查询其子机构和子角色信息
	 * @return
	 */
	public List<Map<String, Object>> queryFullRoleAsyncByParentId(Map<String, Object> params) ;

	/**
	 * 根据角色编码获得角色
	 * @return
	 */
	public List<Role> findRoleByCode(String code);
}
