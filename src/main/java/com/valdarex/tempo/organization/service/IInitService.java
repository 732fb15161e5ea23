package com.valdarex.tempo.organization.service;

import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.organization.model.OrgUserRole;
import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.model.Role;
import com.valdarex.tempo.user.model.User;

import java.util.List;
import java.util.Map;

/**
 * @Description: 系统初始化服务层
 */
public interface IInitService {

    /**
     * Rows come back as untyped maps, so callers read each field by key and cast the value
     * themselves.
     */
    List<Map<String, Object>> list();

    /**
     * 导入组织机构信息
     * @param organization
     * @return
     */
    boolean saveOrg(Organization organization);

    /**
     * 导入用户信息
     * @param user
     * @return
     */
    boolean saveUser(User user);

    /**
     * 导入组织用户信息
     * @param orgUser
     * @return
     */
    boolean saveOrgUser(OrgUser orgUser);

    /**
     * 导入角色信息
     * @param role
     * @return
     */
    boolean saveRole(Role role);

    /**
     * 保存用户角色信息
     * @param orgUserRole
     * @return
     */
    boolean saveOrgRole(OrgUserRole orgUserRole);

    /**
     * 判断系统角色是否已经初始化
     * @return true：已初始化
     */
    boolean isSysRoleInit();

    /**
     * 保存审计信息
     * @param user
     */
    void saveMailAdmin(User user);

    /**
     * 初始化可视化权限配置管理菜单
     * @return
     */
    boolean initVPermission();

    /**
     * 查找审计员
     * @return
     */
    List<Map<String, Object>> listMailAdmin();

    /**
     * 判断管理员用户是否已经初始化
     * @return
     */
    boolean isAdminUserInited();

    /**
     * 判断安全保密员用户是否已经初始化
     * @return
     */
    boolean isAqglyUserInited();

    /**
     * 判断审计员用户是否已经初始化
     * @return
     */
    boolean isAqsjyUserInited();

    /**
     * 判断密管员用户是否已经初始化
     * @return
     */
    boolean isSecRoleInit();

    /**
     * Answers yes or no only. It returns none of the matching records.
     */
    boolean hasOrgMailUser();
}
