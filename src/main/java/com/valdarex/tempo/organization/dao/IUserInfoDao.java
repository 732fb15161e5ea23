package com.valdarex.tempo.organization.dao;

import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.model.Role;
import com.valdarex.tempo.user.model.User;

import java.util.List;

/**
 * Lookups for a single user's organization, roles, org-user record and user info. getUserByName
 * looks up by name, not by id.
 */
public interface IUserInfoDao {
    /**
     *
     * @Description: 功能描述 查询组织机构
     * @param id
     * @return
     */
    public Organization getOrgById(String id);

    /**
     *
     * @Description: 功能描述 查询角色
     * @param id
     * @return
     */
    public List<Role> queryRoleByUserId(String id);

    /**
     *
     * @Description: 功能描述 查询组织用户
     * @param id
     * @return
     */
    public OrgUser getOrgUserById(String id);

    /**
     *
     * @Description: 功能描述 查询用户
     * @param name
     * @return
     */
    public User getUserByName(String name);
}
