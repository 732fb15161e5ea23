/*
 * Declares the persistence operations for user account records that the user service delegates to.
 * These cover single and batch lookups, paged grid queries, inserts, updates and deletes, plus the
 * lock, status, password and failed-login fields.
 */
package com.valdarex.tempo.organization.user.dao;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.organization.model.Role;
import com.valdarex.tempo.organization.model.UserInfo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IPFUserInfoDao {

    public UserInfo getUserById(String id);

    public List<UserInfo> findUserByIds(List<String> ids);
    
    public GridView findUsersByPage(Map param, PageAble pa);

    public GridView findOrgUsersByParam(Map<String, String> pageProperties,
            PageAble pa);

    public boolean insertUser(UserInfo user);

    public boolean updateUser(UserInfo user);
    
    public boolean updateUserBySql(UserInfo user);

    public boolean deleteUser(UserInfo user);

    public boolean deleteUserByIds(String[] ids);
    
    public boolean deleteUserByOrgUserIds(String[] orgUserIds);

    public boolean updateUserStatus(int isLock, String[] ids);

    public boolean updateUserPassword(String password, String[] ids);
    
    public boolean unlockUser(String[] ids);

    public boolean isExistUserLoginId(String id, String userName);

    public List<UserInfo> findUserByLoginId(String userName);

    public void updateLocale(UserInfo user);

    public boolean isProjectAdmin(String[] ids);

    /**
     * Keyed by login name. The service sets this together with the error count when repeated
     * failed logins reach the limit.
     */
    public boolean updatePassLocked(Date passLocked, String userName);

    public boolean updateErrTimes(BigDecimal errTimes, String userName);
    
    public  boolean unlockUserByUserName(String userName);

    /**
     * The service only checks whether this count is above zero.
     */
    long getResourceCountByUserIds(List<String> ids);
    
    public List<UserInfo> findUserByLoginIdAndDlevelCode(String userName,String dlevelCode);
    
    /**
     * Id-keyed counterparts of the two name-keyed updates, used when the user was found by login
     * name plus a tenant's level code.
     */
    public boolean updateErrTimesById(BigDecimal errTimes, String id);

    public boolean updatePassLockedById(Date passLocked, String id);

    public  List<Role> queryRoleByUserId(String id);

    UserInfo queryUserInfoByOrgUserId(String orgUserId);
}
