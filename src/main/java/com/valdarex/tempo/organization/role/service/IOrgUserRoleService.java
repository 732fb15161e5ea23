package com.valdarex.tempo.organization.role.service;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.organization.model.OrgUserRole;

import java.util.List;
import java.util.Map;

/**
 * Service contract for user-role links. Methods that take a Map read their filters and paging keys
 * from it. For example, queryOrgUserByRoleIdAndUName reads "id" and "name", and
 * queryOrgUserByDeptId requires "deptId", "roleId" and "name". Delete methods return summed
 * affected-row counts. updateRoleType and the Cggly methods report success as a boolean.
 */
public interface IOrgUserRoleService {

	/**
	 * 根据角色ID分页查询用户
	 * @param params
	 * @return
	 */
	GridView queryOrgUserRoleByRoleId(Map params);

	/**
	 * 根据角色id分页和模糊查询
	 * @param params
	 * @return
	 */
	GridView queryOrgUserByRoleIdAndUName(Map params);

	/**
	 * 根据角色id查询用户角色关联
	 * @param roleId
	 * @return
	 */
	List<OrgUserRole> queryOrgUserRoleByRoleId(String roleId);

	/**
	 * 分页查询不属于当前角色的用户
	 * @param params
	 * @return
	 */
	GridView listUnSelectAllUserByRoleId(Map params);

	/**
	 * 根据编号删除用户角色关联
	 * @param ids
	 * @return
	 */
	int deleteOrgUserRole(List<String> ids);

	/**
	 * 根据用户ID批量删除角色
	 * @param ids 用户ID数组
	 * @return 影响行数
	 */
	int deleteRolesByOrgUserIds(String[] ids);

	/**
	 * 根据角色id批量添加用户
	 * @param orgUserRoles
	 * @return
	 */
	List<OrgUserRole> insertOrgUserRole(List<OrgUserRole> orgUserRoles);

	/**
	 * 查询部门下不属于该角色的用户
	 * @param params
	 * @return
	 */
	List<OrgUser> queryOrgUserByDeptId(Map params);

	/**
	 * 分页查询用户的角色
	 * @param params
	 * @return
	 */
	GridView listRoleByOrgUser(Map params);
	
	/**
	 * 查询不属于当前角色ID的用户
	 * @param roleId 当前角色ID
	 * @param dLevelCode
	 * @param name
	 */
	List<OrgUser> queryUnSelectOrgUserByRoleId(String roleId, String dLevelCode, String name);
	/**
	 * 批量修改角色类型
	 * @param ids 角色关联表id
	 * @param type 角色类型
	 * @return
	 */
	boolean updateRoleType(List<String> ids,String type);
	/**
	 * 查询部门下采购管理员角色
	 * @param param
	 * @return
	 */
	GridView getDeptCgglyRole(Map<String, Object> param);
	/**
	 * 重置部门下采购管理员角色
	 * @param userIds
	 * @return
	 */
	boolean deleteDeptCgglySubmits(List<String> userIds);
}
