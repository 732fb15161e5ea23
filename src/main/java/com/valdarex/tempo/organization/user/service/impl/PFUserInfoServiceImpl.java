/*
 * Implements the user account service mostly by delegating to the user DAO, adding behavior in a
 * few places. Account creation can push the new user, with org-user details, to an outbound sync
 * facade; status changes are mirrored to ZtOrgInterfaces per user name; password updates are
 * encoded first. Failed logins increment a stored error count capped at three, and reaching three
 * stamps a lock time and writes a login log entry. Button permissions come from session role codes
 * when three-member management is on.
 */
package com.valdarex.tempo.organization.user.service.impl;

import com.valdarex.tempo.jpa.log.util.LogMessage;
import com.valdarex.tempo.jpa.log.util.LogServiceFacade;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.model.Role;
import com.valdarex.tempo.organization.model.UserInfo;
import com.valdarex.tempo.organization.org.dao.IOrgDao;
import com.valdarex.tempo.organization.orguser.service.IOrgUserService;
import com.valdarex.tempo.organization.sync.out.ISyncOutFacade;
import com.valdarex.tempo.organization.sync.util.SyncUtil;
import com.valdarex.tempo.organization.user.dao.IPFUserInfoDao;
import com.valdarex.tempo.organization.user.service.IPFUserInfoService;
import com.valdarex.tempo.organization.utils.ZtOrgInterfaces;
import com.valdarex.tempo.utils.TempoCipher;
import com.valdarex.tempo.utils.ThreeMemberUtil;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * REQUIRED propagation makes every public method join the caller's transaction or start one, so
 * the DAO calls within one method commit or roll back together.
 */
@Transactional(propagation = Propagation.REQUIRED)
@Service("pfUserInfoService")
public class PFUserInfoServiceImpl implements IPFUserInfoService {

    private Logger logger = Logger.getLogger(PFUserInfoServiceImpl.class);

    @Autowired
    private IPFUserInfoDao pfUserInfoDao;

    @Autowired
    private IOrgUserService orgUsreSerivce;

    @Autowired
    private IOrgDao orgDao;

    @Override
    public UserInfo getUserById(String id) {
        return pfUserInfoDao.getUserById(id);
    }

    @Override
    public boolean insertUser(UserInfo user) {
        // email,password,empId,mobile_phone,name,userName
        String realp = user.getPassword();
        boolean flag = pfUserInfoDao.insertUser(user);
        ISyncOutFacade syncFacade = SyncUtil.getSyncFacadeBean();
        // Sync runs only when a sync facade bean is available and the insert reported success;
        // otherwise the flag is returned as is.
        if (syncFacade != null && flag) {
            // buildSyncParams needs an org user record for the user's userId, because it reads
            // fields from that record directly.
            Map<String, Object> params = buildSyncParams(user);
            // Replaces the password buildSyncParams read after the insert with the value read
            // before it.
            params.put("password", realp);
            syncFacade.syncSysAddUser(params);
        }
        return flag;
    }

    @Override
    public boolean updateUser(UserInfo user) {
        boolean flag = pfUserInfoDao.updateUser(user);
        return flag;
    }

    @Override
    public boolean editUserBySql(UserInfo user) {
        return pfUserInfoDao.updateUserBySql(user);
    }

    @Override
    public boolean deleteUser(UserInfo user) {
        return pfUserInfoDao.deleteUser(user);
    }

    @Override
    public boolean deleteUserByIds(String[] ids) {
        boolean flag = pfUserInfoDao.deleteUserByIds(ids);
        return flag;
    }

    @Override
    public boolean deleteUserByOrgUserIds(String[] orgUserIds) {
        boolean flag = pfUserInfoDao.deleteUserByOrgUserIds(orgUserIds);
        return flag;
    }

    @Override
    public GridView findUsersByPage(Map<String, String> params) {
        PageAble pa = PageAble.createPage(params);
        return pfUserInfoDao.findUsersByPage(params, pa);
    }

    @Override
    public GridView findOrgUsersByParam(Map<String, String> params) {
        PageAble pa = PageAble.createPage(params);
        return pfUserInfoDao.findOrgUsersByParam(params, pa);
    }

    @Override
    public boolean updateUserStatus(int status, String[] ids) {
        // The DAO update happens first; the users are then reloaded by the same ids to get their
        // login names for the external push. ids must not be null, because Arrays.asList is
        // applied to it.
        boolean flag = pfUserInfoDao.updateUserStatus(status, ids);
        List<UserInfo> userInfos = pfUserInfoDao.findUserByIds(Arrays.asList(ids));
        if (userInfos != null) {
            for (UserInfo ui : userInfos) {
                try {
                    // A status of 1 is sent as true and any other value as false. Each failure is
                    // logged and skipped, so the remaining users are still pushed and the returned
                    // flag reflects only the DAO update.
                    ZtOrgInterfaces.updateUserStatus(ui.getUserName(), status == 1);
                } catch (Exception e) {
                    logger.error("Disable/Enable user error", e);
                }
            }
        }
        return flag;
    }

    @Override
    public boolean unlockUser(String[] ids) {
        return pfUserInfoDao.unlockUser(ids);
    }

    @Override
    public boolean updateUserPassword(String password, String[] ids) {
        // Only this path encodes the password; insertUser and insertUserSimple hand the user's
        // password to the DAO unchanged.
        boolean flag = pfUserInfoDao.updateUserPassword(TempoCipher.userPwdEncode(password), ids);
        return flag;
    }

    @Override
    public boolean isExistUserLoginId(String userName, String id) {
        return pfUserInfoDao.isExistUserLoginId(userName, id);
    }

    @Override
    public void updateLocale(UserInfo user) {
        pfUserInfoDao.updateLocale(user);
    }

    @Override
    public boolean isProjectAdmin(String[] ids) {
        return pfUserInfoDao.isProjectAdmin(ids);
    }

    @Override
    public boolean insertUserSimple(UserInfo user) {
        boolean flag = pfUserInfoDao.insertUser(user);
        return flag;
    }

    @Override
    /**
     * @return 按钮范围
     */
    public String getOperatorButton(HttpServletRequest request) {
        // When three-member management is off, every button is allowed and the session is not
        // touched.
        if (!ThreeMemberUtil.isThreeMemberEnable()) {
            return "ALL"; // 没有三员管理功能则具备全部按钮功能
        }
        // getSession() creates a session if none exists; a new session has no roleCodes and so
        // yields NONE.
        HttpSession session = request.getSession();
        String roleCodes = (String) session.getAttribute("roleCodes");
        if (roleCodes == null || "".equals(roleCodes)) { // 错误的情况
            return "NONE";
        }
        // Codes are split on commas without trimming, so " XTGLY" does not match. SYS_AQGLY is
        // tested first: for "XTGLY,SYS_AQGLY" the result is enable,disable,initpass,unlock, not
        // add,remove,edit.
        List<String> codes = Arrays.asList(roleCodes.split(","));
        if (codes.contains("SYS_AQGLY")) { // 安全管理员
            return "enable,disable,initpass,unlock";
        } else if (codes.contains("XTGLY")) {
            return "add,remove,edit";
        }
        return "NONE"; // 其他无权
    }

    /**
     * ******************帮助函数 ***********************
     */
    private Map<String, Object> buildSyncParams(UserInfo user) {
        // Combines login fields from the user with personal fields from its org user; empId
        // carries the org user's id.
        OrgUser orgUser = orgUsreSerivce.getOrgUserById(user.getUserId());
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("password", user.getPassword());
        params.put("userName", user.getUserName());
        params.put("name", orgUser.getName());
        params.put("email", orgUser.getEmail());
        params.put("sex", orgUser.getSex());
        params.put("empId", orgUser.getId());
        params.put("mobile_phone", orgUser.getHandPhoneNo());
        return params;
    }

    @Override
    public boolean updatePassLocked(Date passLocked, String id) {
        return pfUserInfoDao.updatePassLocked(passLocked, id);
    }

    @Override
    public boolean updateErrTimes(BigDecimal errTimes, String userName) {
        return pfUserInfoDao.updateErrTimes(errTimes, userName);
    }

    @Override
    public boolean updateErrTimesPassLocked(String userName) {
        // Returns false only when no user has this login name. The count is read from the first
        // match but written back by login name.
        List<UserInfo> userInfos = pfUserInfoDao.findUserByLoginId(userName);
        if (userInfos == null || userInfos.size() == 0) {
            return false;
        }
        UserInfo userInfo = userInfos.get(0);
        // A missing count is treated as zero, and after adding one the value is capped at 3.
        // Stored 0 becomes 1 with no lock; stored 2 becomes 3 and locks; stored 3 becomes 4, is
        // clamped to 3 and locks again with a fresh timestamp.
        BigDecimal errTimes = userInfo.getErrTimes() == null ? new BigDecimal(0) : userInfo.getErrTimes();
        errTimes = errTimes.add(new BigDecimal(1));
        errTimes = errTimes.intValue() >= 3 ? new BigDecimal(3) : errTimes;
        pfUserInfoDao.updateErrTimes(errTimes, userName);
        if (errTimes.intValue() == 3) {
            pfUserInfoDao.updatePassLocked(new Date(), userName);
            LogServiceFacade.noteLoginoutLog(new LogMessage(userName + "连续3次登录失败，账户已锁定", null, "0",
                    "logmanagement.funcmodule_login_lock", "2", 2));
        }
        return true;
    }

    @Override
    public boolean updateErrTimesPassLocked(String userName, String tenantId) {
        // The tenant's organization supplies the level code that narrows the login-name lookup, so
        // getOrgByTenantId must return an organization for tenantId.
        Organization org = orgDao.getOrgByTenantId(tenantId);
        List<UserInfo> userInfos = pfUserInfoDao.findUserByLoginIdAndDlevelCode(userName, org.getdLevelCode());
        if (userInfos == null || userInfos.size() == 0) {
            return false;
        }
        UserInfo userInfo = userInfos.get(0);
        BigDecimal errTimes = userInfo.getErrTimes() == null ? new BigDecimal(0) : userInfo.getErrTimes();
        errTimes = errTimes.add(new BigDecimal(1));
        errTimes = errTimes.intValue() >= 3 ? new BigDecimal(3) : errTimes;
        // Writes by the first match's id, so only that one user's count and lock time change. The
        // counting and clamping match the single-argument form.
        pfUserInfoDao.updateErrTimesById(errTimes, userInfo.getId());
        if (errTimes.intValue() == 3) {
            pfUserInfoDao.updatePassLockedById(new Date(), userInfo.getId());
            LogServiceFacade.noteLoginoutLog(new LogMessage(userName + "连续3次登录失败，账户已锁定,所属租户标识" + tenantId, null, "0",
                    "logmanagement.funcmodule_login_lock", "2", 2));
        }
        return true;
    }

    @Override
    public boolean unlockUserByUserName(String userName) {
        return pfUserInfoDao.unlockUserByUserName(userName);
    }

    @Override
    public boolean hasDesignByUserIds(List<String> userIds) {
        // Any positive resource count for the given users yields true; zero yields false.
        return pfUserInfoDao.getResourceCountByUserIds(userIds) > 0;
    }

    @Override
    public List<UserInfo> getUserByLoginId(String userName) {
        return pfUserInfoDao.findUserByLoginId(userName);
    }

    @Override
    public UserInfo getUserByOrgUserId(String orgUserId) {
        return pfUserInfoDao.queryUserInfoByOrgUserId(orgUserId);
    }

    @Override
    public  List<Role> queryRoleByUserId(String id){
    	return  pfUserInfoDao.queryRoleByUserId(id);
    }
}
