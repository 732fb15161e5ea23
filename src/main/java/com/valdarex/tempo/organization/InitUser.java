/*
 * Seeds the organization data the application needs when the Spring container builds this service:
 * a root organization, an admin account with its role, the built-in business roles, a mail account
 * and, when three-member mode is on, two security accounts with their roles. The single entry
 * point is the PostConstruct method init. It asks IInitService whether each group already exists
 * and only builds and saves the groups reported as missing, while initVPermission runs on every
 * start. The private get methods only build objects in memory. All writes go through IInitService,
 * except the admin locale update, which uses IUserService. Every object built here points to
 * department id "1", the root organization's id, and each OrgUser shares its id with the matching
 * User.
 */
package com.valdarex.tempo.organization;

import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.organization.model.OrgUserRole;
import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.model.Role;
import com.valdarex.tempo.organization.service.IInitService;
import com.valdarex.tempo.user.model.User;
import com.valdarex.tempo.user.service.IUserService;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.IDGenerator;
import com.valdarex.tempo.utils.TempoCipher;
import com.valdarex.tempo.utils.ThreeMemberUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 初始化超级管理员admin和组织机构
 */
@Service
public class InitUser {
    /**
     * 系统管理员角色code
     */
    public static final String SYS_ROLE_SYSXTGLY = "SYS_XTGLY";

    /**
     * 系统管理员角色code
     */
    public static final String SYS_ROLE_XTGLY = "XTGLY";

    /**
     * 所有用户的角色Code
     */
    public static final String SYS_ROLE_QBRY = "SYS_QBRY";
    /**
     * 设计人员的角色Code
     */
    public static final String SYS_ROLE_SJRY = "SYS_SJRY";
    /**
     * 成果管理员的角色Code
     */
    public static final String SYS_ROLE_CGGLY = "SYS_CGGLY";
    /**
     * 数据管理员的角色Code
     */
    public static final String SYS_ROLE_SJGLY = "SYS_SJGLY";
    /**
     * 审批管理员的角色Code
     */
    public static final String SYS_ROLE_SPGLY = "SYS_SPGLY";
    /**
     * 安全管理员的角色Code
     */
    public static final String SYS_ROLE_AQGLY = "SYS_AQGLY";
    /**
     * 安全审计员的角色Code
     */
    public static final String SYS_ROLE_AQSJY = "SYS_AQSJY";

    @Autowired
    private IUserService userService;
    /**
     * Source of every existence check and every save in init; userService is used only to fill in
     * the locale of an existing admin.
     */
    @Autowired
    private IInitService initService;

    /**
     * Runs once after both services are injected, since Spring calls PostConstruct methods after
     * dependency injection; an exception thrown here makes creation of this bean fail.
     */
    @PostConstruct
    public void init() {

        // Fetched before any branch, but only the LOCALE value of its first row is read, in the
        // else branch, so the result matters only once the admin is already set up.
        List<Map<String, Object>> list = initService.list();

        // On a first start everything for the admin is built. On later starts, if the first row's
        // LOCALE is null or empty, the existing admin user gets a locale instead.
        if (!initService.isAdminUserInited()) {
            OrgUser orgUser = getOrgUser();
            Organization organization = getOrganization();
            Role admin = getAdminRole();
            // Must follow getAdminRole and getOrgUser, because it links the role's fresh UUID to
            // org user id "admin"; the link is saved only after the org user and role rows it
            // refers to.
            OrgUserRole orgUserRole = getOrgUserRole(admin.getId(), orgUser.getId());
            User user = getUser();
            // The organization is written first and gates the rest: if saveOrg returns false, none
            // of the other four objects are saved in this run.
            boolean saveFlag = initService.saveOrg(organization);

            if (saveFlag) {
                initService.saveOrgUser(orgUser);
                initService.saveRole(admin);
                initService.saveOrgRole(orgUserRole);
                initService.saveUser(user);
            }

        } else if (list.get(0).get("LOCALE") == null || "".equals(list.get(0).get("LOCALE").toString())) {
            // The null check on LOCALE comes before toString in the condition above; a missing
            // admin user leaves everything unchanged.
            User adminUser = userService.findUserByUserId("admin");
            if (adminUser != null) {
                // Locale.toString separates parts with an underscore, so a default of zh_CN is
                // stored as zh-CN, the same format the get methods give new users.
                adminUser.setLocale(StringUtils.replace(I18nUtils.getDefaultLocale().toString(), "_", "-"));
                userService.updateUser(adminUser);
            }
        }
        // The system roles are checked apart from the admin branch, so they are added to an
        // existing database too; each build gives every role a new UUID.
        if (!initService.isSysRoleInit()) {
            List<Role> sysRoles = getSysRole();

            for (Role role : sysRoles) {
                initService.saveRole(role);
            }
        }
        //初始化系统权限
        initService.initVPermission();

        //初始化邮件服务用户和机构用户
        if (initService.listMailAdmin().size() == 0) {
            // The mail User and its OrgUser are checked and created separately, so either one is
            // added when only the other exists.
            User mailUser = getMailUser();
            initService.saveMailAdmin(mailUser);
        }

        if (!initService.hasOrgMailUser()) {
            OrgUser orgUser = getOrgMailUser();
            initService.saveOrgUser(orgUser);
        }


        // isSecRoleInit is evaluated first and short-circuits, so ThreeMemberUtil is consulted
        // only when the security roles are missing; with three-member mode off, no security role
        // or account is created.
        if (!initService.isSecRoleInit() && ThreeMemberUtil.isThreeMemberEnable()) {
            initSecSysRole();
        }
    }

    /**
     * Saves each security role and then its account, role by role; the user and org user maps are
     * built once and shared by every pass of the loop.
     */
    private void initSecSysRole() {
        List<Role> roleList = getSecRole();
        Map<String, User> sjUserList = getSecRoleUser();
        Map<String, OrgUser> sjOrgUserList = getSecRoleOrgUser();

        for (Role role : roleList) {
            //初始化角色
            initService.saveRole(role);

            //初始化账号
            initSecSysUser(role, sjUserList, sjOrgUserList);

        }

    }

    /**
     * Creates the account for one security role only when that role's own account check is false;
     * any other role code is skipped. The caller has already saved the role, so the link built
     * here refers to a stored role.
     */
    private void initSecSysUser(Role role, Map<String, User> sjUserList, Map<String, OrgUser> sjOrgUserList) {
        if ((SYS_ROLE_AQGLY.equals(role.getRoleCode()) && !initService.isAqglyUserInited())
                || (SYS_ROLE_AQSJY.equals(role.getRoleCode()) && !initService.isAqsjyUserInited())) {

            String roleCode = role.getRoleCode();

            // Both maps are keyed by the literals SYS_AQGLY and SYS_AQSJY, equal to SYS_ROLE_AQGLY
            // and SYS_ROLE_AQSJY, so each code that passed the check finds an entry: SYS_AQGLY
            // gives sadmin and SYS_AQSJY gives aadmin.
            User user = sjUserList.get(roleCode);
            OrgUser orgUser = sjOrgUserList.get(roleCode);

            OrgUserRole orgUserRole = getOrgUserRole(role.getId(), orgUser.getId());

            // The org user and user rows are written before the link that refers to the org user
            // id.
            initService.saveOrgUser(orgUser);
            initService.saveUser(user);
            initService.saveOrgRole(orgUserRole);

        }
    }

    /**
     * Root organization with fixed id "1" and level "0"; every other object here points to it
     * through deptId "1". Name and short name come from the same message key, so both follow the
     * system language.
     */
    private Organization getOrganization() {
        Organization organization = new Organization();
        organization.setId("1");
        organization.setName(I18nUtils.getSystemMessage("organization.org_title"));
        organization.setSimpleName(I18nUtils.getSystemMessage("organization.org_title"));
        organization.setDeptCode("001");
        organization.setIsAble("1");
        organization.setSort(BigDecimal.valueOf(1L));
        organization.setdLevel("0");
        return organization;
    }

    /**
     * The id and code "admin" equal the User id from getUser and the org user id that init links
     * to the admin role.
     */
    private OrgUser getOrgUser() {
        OrgUser orgUser = new OrgUser();
        orgUser.setId("admin");
        orgUser.setName(I18nUtils.getSystemMessage("organization.sys_admin"));
        orgUser.setCode("admin");
        orgUser.setSortNo(BigDecimal.valueOf(1L));
        orgUser.setDeptId("1");
        orgUser.setCreatetime(new Date());
        return orgUser;
    }

    /**
     * Same shape as getOrgUser for the mail account; its id matches the one from getMailUser.
     */
    private OrgUser getOrgMailUser() {
        OrgUser orgUser = new OrgUser();
        orgUser.setId("mailAdmin");
        orgUser.setName(I18nUtils.getSystemMessage("organization.mail_admin"));
        orgUser.setCode("mailAdmin");
        orgUser.setSortNo(BigDecimal.valueOf(1L));
        orgUser.setDeptId("1");
        orgUser.setCreatetime(new Date());
        return orgUser;
    }

    /**
     * Sort 1 places this role before the system roles numbered 2 to 5 and the security roles 6 and
     * 7. Its UUID is new on each call, so the id passed to getOrgUserRole must come from this same
     * object.
     */
    private Role getAdminRole() {
        Role role = new Role();
        role.setId(IDGenerator.getUUID());
        role.setName(I18nUtils.getSystemMessage("organization.sys_admin"));
        role.setRoleCode(SYS_ROLE_XTGLY);
        role.setRoleType(BigDecimal.valueOf(1L));
        role.setDeptId("1");
        role.setDeptName(I18nUtils.getSystemMessage("organization.org_title"));
        role.setSort(BigDecimal.valueOf(1L));
        // Every role built in this class uses 999999 for sortForUser.
        role.setSortForUser(BigDecimal.valueOf(999999L));  // 设置排序
        return role;
    }

    /**
     * The returned list holds the design, achievement, data and approval roles, in that order with
     * sort 2 to 5, each with a fresh UUID and deptId "1".
     */
    private List<Role> getSysRole() {
        List<Role> roleList = new ArrayList<>();

        Role roleAll = new Role();
        roleAll.setId(IDGenerator.getUUID());
        roleAll.setName(I18nUtils.getSystemMessage("organization.all_user"));
        roleAll.setRoleCode(SYS_ROLE_QBRY);
        roleAll.setDeptId("1");
        roleAll.setDeptName(I18nUtils.getSystemMessage("organization.org_title"));
        roleAll.setRoleType(BigDecimal.valueOf(1L));
        roleAll.setSortForUser(BigDecimal.valueOf(999999L));// 设置排序

        Role roleSj = new Role();
        roleSj.setId(IDGenerator.getUUID());
        roleSj.setName(I18nUtils.getSystemMessage("organization.design_user"));
        roleSj.setRoleCode(SYS_ROLE_SJRY);
        roleSj.setRoleType(BigDecimal.valueOf(1L));
        roleSj.setDeptId("1");
        roleSj.setDeptName(I18nUtils.getSystemMessage("organization.org_title"));
        roleSj.setSort(BigDecimal.valueOf(2L));
        roleSj.setSortForUser(BigDecimal.valueOf(999999L));// 设置排序

        Role roleCg = new Role();
        roleCg.setId(IDGenerator.getUUID());
        roleCg.setName(I18nUtils.getSystemMessage("organization.achieve_admin"));
        roleCg.setRoleCode(SYS_ROLE_CGGLY);
        roleCg.setRoleType(BigDecimal.valueOf(1L));
        roleCg.setDeptId("1");
        roleCg.setDeptName(I18nUtils.getSystemMessage("organization.org_title"));
        roleCg.setSort(BigDecimal.valueOf(3L));
        roleCg.setSortForUser(BigDecimal.valueOf(999999L));// 设置排序

        Role roleSjgly = new Role();
        roleSjgly.setId(IDGenerator.getUUID());
        roleSjgly.setName(I18nUtils.getSystemMessage("organization.data_admin"));
        roleSjgly.setRoleCode(SYS_ROLE_SJGLY);
        roleSjgly.setRoleType(BigDecimal.valueOf(1L));
        roleSjgly.setDeptId("1");
        roleSjgly.setDeptName(I18nUtils.getSystemMessage("organization.org_title"));
        roleSjgly.setSort(BigDecimal.valueOf(4L));
        roleSjgly.setSortForUser(BigDecimal.valueOf(999999L));// 设置排序

        Role roleSpgly = new Role();
        roleSpgly.setId(IDGenerator.getUUID());
        roleSpgly.setName(I18nUtils.getSystemMessage("organization.approve_admin"));
        roleSpgly.setRoleCode(SYS_ROLE_SPGLY);
        roleSpgly.setRoleType(BigDecimal.valueOf(1L));
        roleSpgly.setDeptId("1");
        roleSpgly.setDeptName(I18nUtils.getSystemMessage("organization.org_title"));
        roleSpgly.setSort(BigDecimal.valueOf(5L));
        roleSpgly.setSortForUser(BigDecimal.valueOf(999999L));// 设置排序

        roleList.add(roleSj);
        roleList.add(roleCg);
        roleList.add(roleSjgly);
        roleList.add(roleSpgly);

        return roleList;
    }

    /**
     * Security admin and audit roles with sort 6 and 7; initSecSysRole saves them and creates
     * their accounts in this list order.
     */
    private List<Role> getSecRole() {
        Role roleAqgly = new Role();
        roleAqgly.setId(IDGenerator.getUUID());
        roleAqgly.setName(I18nUtils.getSystemMessage("organization.security_admin"));
        roleAqgly.setRoleCode(SYS_ROLE_AQGLY);
        roleAqgly.setRoleType(BigDecimal.valueOf(1L));
        roleAqgly.setDeptId("1");
        roleAqgly.setDeptName(I18nUtils.getSystemMessage("organization.org_title"));
        roleAqgly.setSort(BigDecimal.valueOf(6L));
        roleAqgly.setSortForUser(BigDecimal.valueOf(999999L));// 设置排序

        Role roleAqsjy = new Role();
        roleAqsjy.setId(IDGenerator.getUUID());
        roleAqsjy.setName(I18nUtils.getSystemMessage("organization.audit_admin"));
        roleAqsjy.setRoleCode(SYS_ROLE_AQSJY);
        roleAqsjy.setRoleType(BigDecimal.valueOf(1L));
        roleAqsjy.setDeptId("1");
        roleAqsjy.setDeptName(I18nUtils.getSystemMessage("organization.org_title"));
        roleAqsjy.setSort(BigDecimal.valueOf(7L));
        roleAqsjy.setSortForUser(BigDecimal.valueOf(999999L));// 设置排序

        List<Role> roleList = new ArrayList<>();

        roleList.add(roleAqgly);
        roleList.add(roleAqsjy);

        return roleList;
    }


    /**
     * Returns the two security login accounts keyed by role code. Id, user id and name are sadmin
     * for SYS_AQGLY and aadmin for SYS_AQSJY, with status 1 and the hyphenated default locale, as
     * in getUser.
     */
    private Map<String, User> getSecRoleUser() {
        User sjgly = new User();
        sjgly.setId("sadmin");
        sjgly.setPassword(TempoCipher.userPwdEncode("1"));
        sjgly.setUserId("sadmin");
        sjgly.setUserName("sadmin");
        sjgly.setStatus(new BigDecimal(1));
        sjgly.setCreatetime(new Date());
        sjgly.setLocale(StringUtils.replace(I18nUtils.getDefaultLocale().toString(), "_", "-"));

        User spgly = new User();
        spgly.setId("aadmin");
        spgly.setPassword(TempoCipher.userPwdEncode("1"));
        spgly.setUserId("aadmin");
        spgly.setUserName("aadmin");
        spgly.setStatus(new BigDecimal(1));
        spgly.setCreatetime(new Date());
        spgly.setLocale(StringUtils.replace(I18nUtils.getDefaultLocale().toString(), "_", "-"));

        Map<String, User> result = new HashMap<>();
        result.put("SYS_AQGLY", sjgly);
        result.put("SYS_AQSJY", spgly);

        return result;
    }

    /**
     * Org entries that match getSecRoleUser key by key, with display names from the same message
     * keys as the roles, so both maps are read with the same role code.
     */
    private Map<String, OrgUser> getSecRoleOrgUser() {
        OrgUser sjgly = new OrgUser();
        sjgly.setId("sadmin");
        sjgly.setName(I18nUtils.getSystemMessage("organization.security_admin"));
        sjgly.setCode("sadmin");
        sjgly.setSortNo(BigDecimal.valueOf(1L));
        sjgly.setDeptId("1");
        sjgly.setCreatetime(new Date());

        OrgUser spgly = new OrgUser();
        spgly.setId("aadmin");
        spgly.setName(I18nUtils.getSystemMessage("organization.audit_admin"));
        spgly.setCode("aadmin");
        spgly.setSortNo(BigDecimal.valueOf(1L));
        spgly.setDeptId("1");
        spgly.setCreatetime(new Date());

        Map<String, OrgUser> result = new HashMap<>();
        result.put("SYS_AQGLY", sjgly);
        result.put("SYS_AQSJY", spgly);

        return result;
    }

    /**
     * The id and user id "admin" are what the else branch of init later looks up through
     * findUserByUserId. The stored password is the output of TempoCipher.userPwdEncode, not the
     * literal.
     */
    private User getUser() {
        User user = new User();
        user.setId("admin");
        user.setPassword(TempoCipher.userPwdEncode("1"));
        user.setUserId("admin");
        user.setUserName("admin");
        user.setStatus(new BigDecimal(1));
        user.setCreatetime(new Date());
        user.setLocale(StringUtils.replace(I18nUtils.getDefaultLocale().toString(), "_", "-"));
        return user;
    }

    /**
     * Built like getUser, but init saves it through saveMailAdmin instead of saveUser.
     */
    private User getMailUser() {
        User user = new User();
        user.setId("mailAdmin");
        //密码字符串为base64编码的abcdefghi
        user.setPassword(TempoCipher.userPwdEncode("YWJjZGVmZ2hp"));
        user.setUserId("mailAdmin");
        user.setUserName("mailAdmin");
        user.setStatus(new BigDecimal(1));
        user.setCreatetime(new Date());
        user.setLocale(StringUtils.replace(I18nUtils.getDefaultLocale().toString(), "_", "-"));
        return user;
    }

    /**
     * Links a role to an org user under department "1". Each call gets a new UUID, so two calls
     * for the same pair give two distinct links.
     */
    private OrgUserRole getOrgUserRole(String roleId, String orgUserId) {
        OrgUserRole orgUserRole = new OrgUserRole();
        orgUserRole.setId(IDGenerator.getUUID());
        orgUserRole.setDeptId("1");
        orgUserRole.setRoleId(roleId);
        orgUserRole.setUserId(orgUserId);
        return orgUserRole;
    }
}
