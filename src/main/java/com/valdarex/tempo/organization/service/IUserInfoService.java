package com.valdarex.tempo.organization.service;

import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.model.Role;
import com.valdarex.tempo.user.model.User;

import java.util.List;

/**
 * @Description: 用户信息 接口 服务层
 */
public interface IUserInfoService {

    /**
     * 功能描述：：根据组织机构id获取单个信息
     *
     * @Param: [orgId]
     * @return: Organization
     */
    public Organization getOrgById(String orgId);

    /**
     * 功能描述：根据用户id查询对应的所有角色信息
     *
     * @Param:
     *      userId 用户id
     * @return: List<Role> 返回角色列表
     */
    public List<Role> queryRoleByUserId(String userId);

    /**
     * 功能描述：根据用户id获取组织机构用户信息
     *
     * @Param: [userId]
     * @return: OrgUser
     */
    public OrgUser getOrgUserById(String userId);

    /**
     * 根据用户名获取用户信息
     * @param username
     * @return
     */
    public User getUserByName(String username);
}
