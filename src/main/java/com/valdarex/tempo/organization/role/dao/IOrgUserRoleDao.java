package com.valdarex.tempo.organization.role.dao;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.organization.model.OrgUserRole;

import java.util.List;
import java.util.Map;

/**
 * 用户角色持久类接口
 *
 */
public interface IOrgUserRoleDao {
	
	/**
	 * 保存用户角色关系数据
	 * @param orgUserRole
	 * @return
	 */
	public OrgUserRole insertOrgUserRole(OrgUserRole orgUserRole);
	
	/**
	 * 删除指定的用户角色关系数据
	 * @param id
	 * @return
	 */
	public int deleteOrgUserRole(String id);
	
	/**
	 * 查询指定角色下的用户列表
	 * @param params
	 * @param pageAble
	 * @return
	 */
	public GridView queryOrgUserRoleByRoleId(Map params,PageAble pageAble);
	
	/**
	 * 根据角色和用户名称查询用户
	 * @param roleId
	 * @param name 用户名称
	 * @param pageAble
	 * @return
	 */
	public GridView queryOrgUserByRoleIdAndUName(String roleId, String name, PageAble pageAble);
	
	/**
	 * 查询指定角色下的用户列表
	 * @param roleId
	 * @return
	 */
	public List<OrgUserRole> queryOrgUserRoleByRoleId(String roleId);
	
	/**
	 * 查询未被选中的数据
	 * @param params 
	 * @param pageAble 
	 * @return
	 */
	public GridView listUnSelectAllUserByRoleId(Map params, PageAble pageAble);
	
	/**
	 * 查询指定用户的角色关系数据
	 * @param params
	 * @param pageAble
	 * @return
	 */
	public GridView listRoleByOrgUser(Map params, PageAble pageAble);
	
	public List<OrgUser> queryUnSelectOrgUserByRoleId(String roleId, String deptId, String name);
	
	/**
	 * OrgUserService calls this before users are removed, and when a move changes a user's nearest
	 * parent organization. The roles bound under the old organization are dropped.
	 */
	public int deleteRolesByOrgUserIds(String[] orgUserIds);
	
	/**
	 * This unpaged overload returns all role bindings of one user as a list.
	 */
	public List<OrgUserRole> listRoleByOrgUser(String orgUserId);

    /**
     * Sets one role type on all the given relation ids and reports success as a boolean.
     */
    public boolean updateOrgUserRoleType(List<String> orgUserRoleIds, String roleType);
    
    public GridView queryDeptCgglyRole(Map<String, Object> params);
    
    public boolean deleteDeptCgglySubmits(List<String> submitIds);
}
