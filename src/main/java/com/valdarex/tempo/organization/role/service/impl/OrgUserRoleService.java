/*
 * Spring service that manages links between users and roles, mostly by delegating to the user-role
 * DAO. Paged queries first build a PageAble from the request parameter map, then pass both to the
 * DAO. Batch deletes and inserts loop one record at a time and combine the per-record results.
 * queryOrgUserByDeptId is the one method with its own logic: it asks the user DAO for a
 * department's users and drops, in memory, those already linked to the role. The class holds no
 * state besides the two injected DAOs.
 */
package com.valdarex.tempo.organization.role.service.impl;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.organization.model.OrgUserRole;
import com.valdarex.tempo.organization.orguser.dao.IOrgUserDao;
import com.valdarex.tempo.organization.role.dao.IOrgUserRoleDao;
import com.valdarex.tempo.organization.role.service.IOrgUserRoleService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OrgUserRoleService implements IOrgUserRoleService {

	@Autowired
	private IOrgUserRoleDao orgUserRoleDao;

	@Autowired
	private IOrgUserDao orgUserDao;

	@Override
	public GridView listRoleByOrgUser(Map params) {
		// The same params map feeds both the paging object and the DAO's filter values.
		PageAble pa = PageAble.createPage(params);
		return orgUserRoleDao.listRoleByOrgUser(params, pa);
	}

	@Override
	public GridView queryOrgUserRoleByRoleId(Map params) {
		PageAble pa = PageAble.createPage(params);
		return orgUserRoleDao.queryOrgUserRoleByRoleId(params,pa);
	}

	@Override
	public GridView queryOrgUserByRoleIdAndUName(Map params) {
		PageAble pa = PageAble.createPage(params);
        String roleId = (String)params.get("id");
        String uName = (String)params.get("name");
        // A missing name becomes an empty string, so the DAO always receives a non-null filter.
        if(uName == null)uName="";
		return orgUserRoleDao.queryOrgUserByRoleIdAndUName(roleId,uName,pa);
	}

	@Override
	public List<OrgUserRole> queryOrgUserRoleByRoleId(String roleId) {
		return orgUserRoleDao.queryOrgUserRoleByRoleId(roleId);
	}

	@Override
	public GridView listUnSelectAllUserByRoleId(Map params) {
		PageAble pa = PageAble.createPage(params);
		GridView gridView = orgUserRoleDao.listUnSelectAllUserByRoleId(params, pa);
		return gridView;
	}

	@Override
	public int deleteOrgUserRole(List<String> ids) {
		// Sums the rows removed per ID; an empty list yields 0, and an ID that matches nothing
		// adds 0.
		int count = 0;
		for (String id : ids) {
			int num = orgUserRoleDao.deleteOrgUserRole(id);
			count = count + num;
		}
		return count;
	}



	@Override
	public List<OrgUserRole> insertOrgUserRole(List<OrgUserRole> orgUserRoles) {
        // One DAO result per input, kept in input order; nothing here batches the inserts or
        // checks for duplicates.
        List<OrgUserRole> list = new ArrayList<>();
        for(OrgUserRole orgUserRole : orgUserRoles){
            list.add(orgUserRoleDao.insertOrgUserRole(orgUserRole));
		}
		return list;
	}

	@Override
	public List<OrgUser> queryOrgUserByDeptId(Map params) {
		//参数准备
		String deptId = params.get("deptId").toString();
		// deptId, roleId and name must all be present, because toString on a missing key throws
		// NullPointerException before any query runs.
		String roleId = params.get("roleId").toString();
		String name = params.get("name").toString();
		//查询部门下所有用户
		List<OrgUser> users = orgUserDao.queryOrgUserByDeptId(deptId, name);
		//查询角色已有用户
		List<OrgUserRole> orgUserRoles = orgUserRoleDao.queryOrgUserRoleByRoleId(roleId);
		//获取角色已有用户的ID
		List<String> userIDs = new ArrayList<>();
		// Collects the user IDs already linked to the role, for example users A and B.
		for (OrgUserRole orgUserRole : orgUserRoles){
            userIDs.add(orgUserRole.getUserId());
		}
		//从部门用户去掉角色已有用户
		List<OrgUser> result = new ArrayList<>();
        for(OrgUser user : users){
            // Keeps only department users not in that list, so department users A, C and D with
            // role users A and B give C and D.
            if(!userIDs.contains(user.getId())){
                result.add(user);
            }
        }

		return result;
	}

	@Override
	public List<OrgUser> queryUnSelectOrgUserByRoleId(String roleId, String dLevelCode, String name) {
		return orgUserRoleDao.queryUnSelectOrgUserByRoleId(roleId, dLevelCode, name);
	}

    @Override
    public int deleteRolesByOrgUserIds(String[] ids) {
        return orgUserRoleDao.deleteRolesByOrgUserIds(ids);
    }

    /**
     * 批量修改角色类型
     *
     * @param ids  角色关联表id
     * @param type 角色类型
     * @return
     */
    @Override
    public boolean updateRoleType(List<String> ids, String type) {
        return orgUserRoleDao.updateOrgUserRoleType(ids,type);
    }

	@Override
	public GridView getDeptCgglyRole(Map<String, Object> param) {
		return orgUserRoleDao.queryDeptCgglyRole(param);
	}

	@Override
	public boolean deleteDeptCgglySubmits(List<String> userIds) {
		return orgUserRoleDao.deleteDeptCgglySubmits(userIds);
	}
}
