/*
 * Defines the user account service used by the web layer: reads, paged queries, account creation
 * and edits, bulk status, password and unlock operations, the failed-login lockout, and the
 * role-based button rules.
 */
package com.valdarex.tempo.organization.user.service;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.organization.model.Role;
import com.valdarex.tempo.organization.model.UserInfo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface IPFUserInfoService {

    public UserInfo getUserById(String id);

    public GridView findUsersByPage(Map<String, String> pageProperties);

    public GridView findOrgUsersByParam(Map<String, String> pageProperties);

    public boolean insertUser(UserInfo user);

    /**
     * Inserts like insertUser but sends nothing to the outbound sync facade.
     */
    public boolean insertUserSimple(UserInfo user);

    public boolean updateUser(UserInfo user);

    public boolean editUserBySql(UserInfo user);

    public boolean deleteUser(UserInfo user);

    public boolean deleteUserByIds(String[] ids);
    
    public boolean deleteUserByOrgUserIds(String[] orgUserIds);

    public boolean updateUserStatus(int isLock, String[] ids);

    public boolean unlockUser(String[] ids);

    public boolean isExistUserLoginId(String id, String selectloginValue);

    /**
     * Takes the plaintext password; the implementation encodes it before storing.
     */
    public boolean updateUserPassword(String password, String[] ids);

    public void updateLocale(UserInfo user);

    public boolean isProjectAdmin(String[] ids);
    
    /**
     * Returns a comma-separated list of allowed button codes, or ALL or NONE.
     */
    public String getOperatorButton(HttpServletRequest request);
    
    public boolean updatePassLocked(Date passLocked, String userName);
    
    public boolean updateErrTimes(BigDecimal errTimes, String userName);
    
    public boolean updateErrTimesPassLocked(String userName);
    
    /**
     * Tenant-scoped form: the user is looked up within the level code of the tenant's organization
     * and then updated by id.
     */
    public boolean updateErrTimesPassLocked(String userName, String tenantId);

    public  boolean unlockUserByUserName(String userName);
    
    public boolean hasDesignByUserIds(List<String> ids);

    public List<UserInfo> getUserByLoginId(String userName);

    public List<Role> queryRoleByUserId(String id);

    UserInfo getUserByOrgUserId(String orgUserId);
}
