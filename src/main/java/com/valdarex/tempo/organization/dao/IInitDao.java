package com.valdarex.tempo.organization.dao;

import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.organization.model.OrgUserRole;
import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.model.Role;
import com.valdarex.tempo.user.model.User;

import java.util.List;
import java.util.Map;

/**
 * Setup queries and inserts. Each list method returns an empty list when no built-in account or
 * role member exists. Each insert returns true when the save returned an entity. InitDao checks
 * the admin account by the fixed id 'admin' and the mail admin by 'mailAdmin'.
 */
public interface IInitDao {
    /**
     * 判定是否存在admin用户，如果为空则修复系统中表数据
     *
     * @return
     */
    List<Map<String, Object>> list();

    /**
     * @Description: 功能描述 添加角色
     * @param role
     * @return
     */
    boolean insertRole(Role role);

    /**
     * @Description: 功能描述 添加用户信息
     * @param user
     * @return
     */
    boolean insertUser(OrgUser user);

    /**
     * @Description: 功能描述 添加用户信息
     * @param userInfo
     * @return
     */
    boolean insertUserInfo(User userInfo);

    /**
     * @Description: 功能描述 添加用户角色关系
     * @param ur
     * @return
     */
    boolean insertUserRole(OrgUserRole ur);

    /**
     * @Description: 功能描述 添加组织机构信息
     * @param org
     * @return
     */
    boolean insertOrg(Organization org);

    /**
     * @Description：查询超级管理员角色下分配人员
     * @return
     */
    List<Map<String, Object>> listAdminUserId();

    /**
     * @Description：查询安全管理员角色下分配人员
     * @return
     */
    public List<Map<String, Object>> listAqglyUserId();

    /**
     * @Description：查询安全审计员角色下分配人员
     * @return
     */
    List<Map<String, Object>> listAqsjyUserId();

    /**
     * @Description 查询系统角色
     * @return
     */
    List<Map<String, Object>> querySysRoles();

    /**
     * @Description 查询邮件管理员用户
     * @return
     */
    List<Map<String, Object>> listMailAdmin();

    /**
     * @Description 保存邮件管理员管理员用户
     * @param resource
     */
    void saveMailAdmin(User resource);

    /**
     * @Description: 功能描述 查询安全角色
     * @return
     *
     */
    List<Map<String, Object>> querySecRoles();

    /**
     * @Description: 判断当前是否有邮件管理员账号
     *
     * @return
     */
    boolean hasOrgMailUser();

}
