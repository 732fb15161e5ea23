/*
 * Saves one parsed user row, either creating a new user with its login record and roles or
 * updating an existing user matched by employee code. The department is looked up by its code
 * under the root level code passed in the config's user parameters as rootDLevelCode. Any failure
 * is written back to the RowData as an error and stops that row. New users get a user_info login
 * from buildUserInfo and role links from assignRoleToUser. Existing users only have selected
 * personal fields copied over by buildOrgUser.
 */
package com.valdarex.tempo.impexp.impl.importemp.handler;

import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.impexp.imp.config.ImpConfig;
import com.valdarex.tempo.impexp.imp.config.RowData;
import com.valdarex.tempo.impexp.imp.handler.impl.BaseImportHandler;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.organization.model.OrgUserRole;
import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.model.Role;
import com.valdarex.tempo.organization.model.UserInfo;
import com.valdarex.tempo.organization.org.service.IOrgService;
import com.valdarex.tempo.organization.orguser.service.IOrgUserService;
import com.valdarex.tempo.organization.role.service.IOrgUserRoleService;
import com.valdarex.tempo.organization.role.service.IRoleService;
import com.valdarex.tempo.organization.user.service.IPFUserInfoService;
import com.valdarex.tempo.utils.IDGenerator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 用户数据校验后持久化
 */
@Service(value = "tempo.import.emp.handler")
public class EmpImportHandler extends BaseImportHandler {

    @Autowired
    private IOrgService orgService;
    @Autowired
    private IOrgUserService orgUserService;
    @Autowired
    private IPFUserInfoService userInfoService;
    @Autowired
    private IRoleService roleService;
    @Autowired
    private IOrgUserRoleService orgUserRoleService;

    public void saveData(RowData<?> rowData, ImpConfig conf) {
        String rootDlc = (String) conf.getUserParams().get("rootDLevelCode");
        // A null row, or a row that already carries parse or check errors, is skipped without
        // touching the database.
        if (rowData != null && rowData.getErrors().length() == 0) {
            OrgUser orgUser = (OrgUser) rowData.getRecord();
            String code = orgUser.getCode();
            String deptCode = orgUser.getDeptCode();
            String userName = orgUser.getUserName();

            // When several organizations share the code under the root level code, only the first
            // one is used.
            List<Organization> targetOrgs = orgService.getByCodeAndDlc(deptCode, rootDlc);
            if (targetOrgs == null || targetOrgs.size() <= 0) {
                rowData.addError("所属组织机构编码不存在");
                return;
            }
            String deptId = targetOrgs.get(0).getId();

            // The employee code decides between insert and update: if no user has this code, a new
            // user is created.
            OrgUser targetOrgUser = orgUserService.findByUserCode(code);
            orgUser.setDeptId(deptId);
            if (targetOrgUser == null) {
                //验证用户名
                List<UserInfo> targetUserInfo = userInfoService.getUserByLoginId(userName);
                // For a new user, any existing login with this user name is a conflict.
                if (targetUserInfo != null && targetUserInfo.size() > 0) {
                    rowData.addError("用户名已被其他人员使用");
                    return;
                }
                // Imported users are stored with the system-user flag set to 1.
                orgUser.setSystemUser(new BigDecimal(1));
                // The login record and role links below use orgUser's id, which the data loader
                // set. They are written only when insertOrgUser returns a non-null result.
                Object resultObj = orgUserService.insertOrgUser(orgUser);
                //创建用户后插入user_info与用户角色关系
                if (resultObj != null) {
                    //组装user_info数据
                    UserInfo userInfo = buildUserInfo(orgUser, null);
                    userInfoService.insertUser(userInfo);
                    //处理用户角色关系
                    String roleCode = orgUser.getRoleCode();
                    assignRoleToUser(roleCode, deptId, orgUser.getId(), rootDlc);
                }
            } else {
                //验证用户名
                List<UserInfo> sameNameUsers = userInfoService.getUserByLoginId(userName);
                // For an existing user, a login with the same name is accepted only if it belongs
                // to that same user; the first login owned by anyone else rejects the row.
                if (sameNameUsers != null) {
                    for (UserInfo sameNameUser : sameNameUsers) {
                        if (!targetOrgUser.getId().equals(sameNameUser.getUserId())) {
                            rowData.addError("用户名已被其他人员使用");
                            return;
                        }
                    }
                }
                // The login record is read before the edit, so that afterwards it can be updated,
                // or created if the user has none.
                UserInfo targetUserInfo = userInfoService.getUserByOrgUserId(targetOrgUser.getId());
                // Only name, sex, birthday, phone numbers, WeChat number and email are copied from
                // the file; the stored user's code and department are not taken from the row.
                targetOrgUser = buildOrgUser(targetOrgUser, orgUser);
                Object targetObj = orgUserService.editOrgUserBySql(targetOrgUser);
                if (targetObj != null) {
                    // The existing login object keeps its other fields; only IP address, MAC
                    // address and user name are overwritten before the update.
                    if (targetUserInfo != null) {
                        targetUserInfo.setIpAddress( orgUser.getIpAddress());
                        targetUserInfo.setMacAddress( orgUser.getMacAddress());
                        targetUserInfo.setUserName( orgUser.getUserName());
                        userInfoService.updateUser(targetUserInfo);
                    } else {
                        // A matched user without any login gets a new one built from the merged
                        // user, including the initial password.
                        targetUserInfo = buildUserInfo(targetOrgUser, null);
                        userInfoService.insertUser(targetUserInfo);
                    }
                }

            }
        }
    }

    /**
     * Links the user to each code in a semicolon-separated list, e.g. "A;;B" handles A and B and
     * skips the empty piece. Codes with no role are skipped silently, and only the first role
     * found for a code is used. Each link is inserted in its own call, tied to the user's
     * department id.
     */
    private void assignRoleToUser(String roleCodes, String deptId, String orgUserId, String rootDlc) {
        if (roleCodes == null || "".equals(roleCodes)) {
            return;
        }
        String[] codeArr = roleCodes.split(";");
        for (String roleCode : codeArr) {
            if (roleCode == null || "".equals(roleCode)) {
                continue;
            }
            List<Role> roles = roleService.getRoleByCode(roleCode);
            if (roles == null || roles.size() <= 0) {
                continue;
            }
            Role targetRole = roles.get(0);
            String roleId = targetRole.getId();
            String roleDeptId = targetRole.getDeptId();
            // A role owned by another organization is assigned only if that organization's level
            // code starts with the import's root level code.
            if(!"1".equals(roleDeptId)){//允许使用公用角色
                Organization org = orgService.getOrgById(roleDeptId);
                if (!org.getdLevelCode().startsWith(rootDlc)){
                    continue;
                }
            }
            OrgUserRole userRole = new OrgUserRole();
            userRole.setId(IDGenerator.getUUID());
            userRole.setDeptId(deptId);
            userRole.setRoleId(roleId);
            userRole.setUserId(orgUserId);
            List<OrgUserRole> orgUserRoles = new ArrayList<>();
            orgUserRoles.add(userRole);
            orgUserRoleService.insertOrgUserRole(orgUserRoles);
        }
    }

    /**
     * Copies the personal fields from the imported row onto the stored user and returns that same
     * stored object.
     */
    private OrgUser buildOrgUser(OrgUser targetOrgUser, OrgUser orgUser) {
        targetOrgUser.setName(orgUser.getName());
        targetOrgUser.setSex(orgUser.getSex());
        targetOrgUser.setBirthday(orgUser.getBirthday());
        targetOrgUser.setHandPhoneNo(orgUser.getHandPhoneNo());
        targetOrgUser.setFamilyPhone(orgUser.getFamilyPhone());
        targetOrgUser.setWeixinNo(orgUser.getWeixinNo());
        targetOrgUser.setEmail(orgUser.getEmail());
        return targetOrgUser;
    }

    /**
     * Fills a login record from the user. The userInfo argument is null at both call sites, so a
     * new record is created each time, with status 1, creation time now and locale zh-CN.
     */
    private UserInfo buildUserInfo(OrgUser orgUser, UserInfo userInfo) {
        if (userInfo == null) {
            userInfo = new UserInfo();
        }
        userInfo.setIpAddress(orgUser.getIpAddress());
        userInfo.setMacAddress(orgUser.getMacAddress());
        userInfo.setUserName(orgUser.getUserName());
        userInfo.setUserId(orgUser.getId());
        userInfo.setStatus(new BigDecimal(1));
        userInfo.setCreatetime(new Date());
        userInfo.setLocale("zh-CN");
        // the initial password of a new login: the setting tempo_security_initPassword, else 123456
        userInfo.setPassword(StringUtils.defaultIfBlank(LoadProperties.getPro("tempo_security_initPassword"), "123456"));
        return userInfo;
    }

}
