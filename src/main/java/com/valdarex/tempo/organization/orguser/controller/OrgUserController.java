/*
 * Spring MVC controller behind the "orguser" path that serves the org-user pages and the JSON
 * endpoints for listing, creating, editing, moving and deleting organization users. Each write
 * endpoint runs its checks through the injected services, builds a result map with a success flag
 * and an error code, and then writes one system-config log entry whose status argument is "1" on
 * success and "0" on failure. Tenancy data from the session limits listing and user-count checks
 * to the tenant's organization. The sync facade from SyncUtil is optional: when it is absent,
 * deletions send no sync notice and the user-count limit is reported as "nolimit".
 */
package com.valdarex.tempo.organization.orguser.controller;

import com.valdarex.tempo.annotation.RequestJsonParam;
import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.jpa.log.util.LogMessage;
import com.valdarex.tempo.jpa.log.util.LogServiceFacade;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.model.Tenancy;
import com.valdarex.tempo.organization.model.UserInfo;
import com.valdarex.tempo.organization.org.service.IOrgService;
import com.valdarex.tempo.organization.orguser.service.IOrgUserService;
import com.valdarex.tempo.organization.sync.out.ISyncOutFacade;
import com.valdarex.tempo.organization.sync.util.SyncUtil;
import com.valdarex.tempo.organization.tenancy.util.TenancyUtil;
import com.valdarex.tempo.organization.user.service.IPFUserInfoService;
import com.valdarex.tempo.organization.userorg.service.IUserOrgService;
import com.valdarex.tempo.utils.Des;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.ThreeMemberUtil;
import com.valdarex.tempo.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("orguser")
public class OrgUserController {

    @Autowired
    @Qualifier("orgUserService")
    private IOrgUserService orgUserService;
    @Autowired
    private IOrgService orgService;
    @Autowired
    private IUserOrgService userOrgService;
    @Autowired
    private IPFUserInfoService pfUserInfoService;

    /**
     * Renders a view from the template folder "/orguser/view/"; for example, page "list" resolves
     * to "/orguser/view/list". The page is validated first so that the path variable cannot reach
     * views outside that folder. The password-enhancement flag falls back to "false" when the
     * property is missing, and it is trimmed so stray whitespace in the properties file does not
     * change the value.
     */
    @RequestMapping(value = "/{page}")
    public ModelAndView index(HttpServletRequest request, @PathVariable String page) {
        if (!isViewNameWithinFolder(page)) {
            throw new IllegalArgumentException("Invalid page: " + page);
        }
        ModelAndView v = new ModelAndView("/orguser/view/" + page);
        String isEnhancePassWord = LoadProperties.getPro("tempo_security_enhancePassword");
        isEnhancePassWord = isEnhancePassWord == null ? "false" : isEnhancePassWord.trim();
        // I18N
        addI18N(request, v, "orguser");
        v.addObject("isEnhanceForUserMM", isEnhancePassWord);//添加是否增强用户密码安全性参数
        v.addObject("enableTreeLoadSync",
                   LoadProperties.getPro("tempo_org_tree_load_sync_enable"));//机构树是否同步加载的属性
        return v;
    }


    /**
     * Rejects blank names and any name containing "..", "/" or "\", so that a value such as
     * "../admin" cannot be appended to the view prefix.
     */
    private boolean isViewNameWithinFolder(String page) {
        return StringUtils.isNotBlank(page) && !page.contains("..") && !page.contains("/")
                && !page.contains("\\");
    }


    /**
     * Adds the i18n dictionary for the given module name to the model, serialized as a JSON string
     * under "i18ndict" so the page script can read it directly.
     */
    private void addI18N(HttpServletRequest request, ModelAndView v, String name) {
        v.addObject("i18ndict", JSONObject.fromObject(I18nUtils.listI18n(request, new String[] { name }))
                .toString());
    }


    /**
     * Lists org users under an organization level code, with paging built from the same request
     * parameters. An explicit dLevelCode always takes precedence. Only when none is given and the
     * session has a tenancy is the tenant organization's level code used, which keeps tenant users
     * inside their own subtree.
     */
    @RequestMapping(value = "listOrgUser", method = RequestMethod.POST)
    @ResponseBody
    public GridView listOrgUser(HttpServletRequest request, @RequestParam Map<String, Object> param) {
        String dLevelCode = (String) param.get("dLevelCode");
        // A missing parameter is normalized to an empty string so that the tenancy check below can
        // test a single value.
        if (dLevelCode == null) {
            dLevelCode = "";
        }
        String name = (String) param.get("name");
        PageAble pager = PageAble.createPage(param);
        Tenancy te = TenancyUtil.getSessionTenancy(request);
        if (te != null && "".equals(dLevelCode)) {
            Organization o = orgService.getOrgById(te.getOrgId());
            dLevelCode = o.getdLevelCode();
        }
        return orgUserService.getOrgUserByLevelCode(dLevelCode, name, pager);
    }


    @RequestMapping(value = "getOrgUserById", method = RequestMethod.POST)
    @ResponseBody
    public Object getOrgUserById(@RequestParam String id) {
        return orgUserService.getOrgUserById(id);
    }


    /**
     * 系统新增用户保存
     *
     * @param orgUser  组织机构-用户
     * @param userInfo 用户信息
     * @return
     */
    @RequestMapping(value = "/save", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> save(@RequestJsonParam OrgUser orgUser, @RequestJsonParam UserInfo userInfo,
                                    HttpServletRequest request) {
        // errorInfo stays null on the success path, and the checks run in a fixed order. The
        // code-uniqueness check comes first, then the login-name check, then the inserts, and the
        // first failure stops the later steps.
        String errorInfo = null;
        // 校验工号（编码）不可重复
        boolean codeExists = orgUserService.orgUserCodeExists(orgUser.getCode(), orgUser.getId());
        if (codeExists) {
            errorInfo = "orgUserCodeExists";
        } else {
            //校验登录名不可重复 需要输入用户名时，则需要判断
            BigDecimal systemUser = orgUser.getSystemUser();
            // A login account row is created only for system users (systemUser equal to 1). Other
            // org users get no login-name check and no user-info row.
            if (systemUser.intValue() == 1) {
                boolean userNameExists = pfUserInfoService.isExistUserLoginId(userInfo.getUserName(), null);
                if (userNameExists) {
                    errorInfo = "userNameExists";
                }
            }
            if (errorInfo == null) {
                if (StringUtils.isNotBlank(userInfo.getPassword())) {
                    // 前台传过来的密码加了DES加密，后台在入库的时候，就必须DES解密
                    String decPs = Des.strDec(userInfo.getPassword(), "a2", "b3", "C4");
                    orgUser.setPassword(decPs);
                    userInfo.setPassword(decPs);
                }
                Object rtn = orgUserService.insertOrgUser(orgUser);
                if (rtn != null) {
                    // 需要输入用户名时，添加信息到用户信息表
                    if (systemUser.intValue() == 1) {
                        // The user-info row is linked through orgUser.getId(), which is read after
                        // insertOrgUser. The org-user insert therefore has to run first.
                        userInfo.setUserId(orgUser.getId());
                        userInfo.setLocale(Utils.getLocale(request));
                        boolean result = pfUserInfoService.insertUser(userInfo);
                        if (!result) {
                            errorInfo = "userInfoSaveFailed";
                        }
                    }
                } else {
                    errorInfo = "orgUserSaveFailed";
                }
            }
        }
        Map<String, Object> result = new HashMap<String, Object>();
        // The "error" key is always present and holds null on success, whereas edit adds it only
        // on failure.
        result.put("success", errorInfo == null);
        result.put("error", errorInfo);

        boolean isSuccuess = (Boolean) result.get("success");
        if (isSuccuess) {
            // The log text is the organization_tip_8 template with the user code filled in by
            // Utils.replaceArray. The two branches differ only in the status argument.
            LogServiceFacade.noteSystemConfigLog(new LogMessage(Utils.replaceArray(I18nUtils
                    .getSystemMessage("logmanagement.organization_tip_8"), new Object[] { orgUser
                    .getCode() }), "0", "1", "logmanagement.funcmodule_orguser_manage", 0));
        } else {
            LogServiceFacade.noteSystemConfigLog(new LogMessage(Utils.replaceArray(I18nUtils
                    .getSystemMessage("logmanagement.organization_tip_8"), new Object[] { orgUser
                    .getCode() }), "0", "0", "logmanagement.funcmodule_orguser_manage", 0));
        }

        return result;
    }


    /**
     * 判断选择的待移动用户是否与将要被移动到的机构相同
     *
     * @param deptId
     * @param orgUserIds
     * @return
     */
    @RequestMapping(value = "/isMoveToOtherDept", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> isMoveToOtherDept(@RequestParam String deptId,
                                                 @RequestJsonParam String[] orgUserIds) {
        // Returns the service's boolean under "sameDept", which the page uses to detect users who
        // are already in the target department.
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("sameDept", orgUserService.isMoveToOtherDept(deptId, orgUserIds));
        return result;
    }


    /**
     * 移动机构用户(多个)
     *
     * @param deptId
     * @param orgUserIds 用户IDs
     * @return
     */
    @RequestMapping(value = "/move", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> move(@RequestParam String deptId, @RequestJsonParam String[] orgUserIds) {
        // Moves the users to deptId. After a successful move, each moved user's separate user-org
        // link to that same department is removed. The links are touched only when the service
        // reports at least one moved row, and success means a non-zero count.
        int rtn = orgUserService.moveOrgUser(deptId, orgUserIds);
        if (rtn > 0) {
            // 删除用户与目标机构的关系
            for (int i = 0; i < orgUserIds.length; i++) {
                userOrgService.removeByUserIdAndOrgId(orgUserIds[i], deptId);
            }
        }
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("success", rtn != 0);
        boolean isSuccuess = (Boolean) result.get("success");
        if (isSuccuess) {
            LogServiceFacade.noteSystemConfigLog(new LogMessage(I18nUtils
                    .getSystemMessage("logmanagement.organization_tip_9"), "2", "1",
                    "logmanagement.funcmodule_orguser_manage", 0));
        } else {
            LogServiceFacade.noteSystemConfigLog(new LogMessage(I18nUtils
                    .getSystemMessage("logmanagement.organization_tip_9"), "2", "0",
                    "logmanagement.funcmodule_orguser_manage", 0));
        }
        return result;
    }


    @RequestMapping(value = "/edit", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> edit(@RequestJsonParam OrgUser orgUser) {
        // 校验工号（编码）不可重复
        boolean codeExists = orgUserService.orgUserCodeExists(orgUser.getCode(), orgUser.getId());
        String msg = null;
        Map<String, Object> result = new HashMap<String, Object>();
        if (codeExists) {
            msg = "orgUserCodeExists";
        } else {
            // The update timestamp is set here on the server before saving, so any value the
            // client sends is overwritten. A null return from the service is treated as failure.
            orgUser.setLastUpdatetime(new Date());
            Object rtn = orgUserService.updateOrgUser(orgUser);
            if (rtn == null) {
                msg = "updateOrgUserFailed";
            }
        }
        // Unlike save, "error" is added only on failure, so a successful response carries just
        // "success".
        result.put("success", msg == null);
        if (null != msg) {
            result.put("error", msg);
        }
        boolean isSuccuess = (Boolean) result.get("success");
        if (isSuccuess) {
            LogServiceFacade.noteSystemConfigLog(new LogMessage(Utils.replaceArray(I18nUtils
                    .getSystemMessage("logmanagement.organization_tip_10"), new Object[] { orgUser
                    .getCode() }), "2", "1", "logmanagement.funcmodule_orguser_manage", 0));
        } else {
            LogServiceFacade.noteSystemConfigLog(new LogMessage(Utils.replaceArray(I18nUtils
                    .getSystemMessage("logmanagement.organization_tip_10"), new Object[] { orgUser
                    .getCode() }), "2", "0", "logmanagement.funcmodule_orguser_manage", 0));
        }

        return result;
    }


    /**
     * 校验用户有没有被赋权成为项目管理员
     *
     * @param ids
     * @return
     */
    @RequestMapping(value = "/canRemoveUser", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> canRemoveUser(@RequestJsonParam String[] ids) {
        // A pre-delete check only: it returns canRemove false with the code "userIsProjectAdmin"
        // when the service flags the ids as project admins. Nothing is deleted here.
        String msg = null;
        // 判断用户是不是项目管理员
        if (pfUserInfoService.isProjectAdmin(ids)) {
            msg = "userIsProjectAdmin";
        }
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("canRemove", msg == null);
        result.put("error", msg);
        return result;
    }


    @RequestMapping(value = "/remove", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> remove(@RequestJsonParam String[] ids) {
        // The facade is looked up once. userInfos is filled only when it exists, so the
        // notification loop below runs only when syncFacade is non-null.
        ISyncOutFacade syncFacade = SyncUtil.getSyncFacadeBean();
        List<UserInfo> userInfos = new ArrayList<UserInfo>();
        if (syncFacade != null) {
            for (String id : ids) {
                // User-info rows are read before the delete step. Their login names are needed for
                // the sync notice, and deleteUserByOrgUserIds removes those rows next.
                UserInfo userInfo = pfUserInfoService.getUserByOrgUserId(id);
                if (userInfo != null) {
                    userInfos.add(userInfo);
                }
            }
        }
        // 删除用户相关用户表
        pfUserInfoService.deleteUserByOrgUserIds(ids);
        String msg = null;
        // Success depends only on the org-user delete count; zero rows means failure. The
        // user-info and user-org deletes run either way and do not affect the result.
        int rtn = orgUserService.removeOrgUser(ids);
        //删除用户机构关系
        userOrgService.removeByUserIds(ids);
        if (rtn == 0) {
            msg = "deleteOrgUserError";
        }
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("success", msg == null);
        result.put("error", msg);

        boolean isSuccuess = (Boolean) result.get("success");
        if (isSuccuess) {
            LogServiceFacade.noteSystemConfigLog(new LogMessage(I18nUtils
                    .getSystemMessage("logmanagement.organization_tip_11"), "1", "1",
                    "logmanagement.funcmodule_orguser_manage", 0));
            // 人员删除后通知同步接口
            for (UserInfo userInfo : userInfos) {
                String userName = userInfo.getUserName();
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("loginName", userName);
                syncFacade.syncSysDeleteUser(map);
            }

        } else {
            LogServiceFacade.noteSystemConfigLog(new LogMessage(I18nUtils
                    .getSystemMessage("logmanagement.organization_tip_11"), "1", "0",
                    "logmanagement.funcmodule_orguser_manage", 0));
        }
        return result;
    }

    /**
     * 获取当前人员
     */
    @RequestMapping(value = "/getCurrentUser", method = RequestMethod.POST)
    @ResponseBody
    public OrgUser getCurrentUser() {
        return orgUserService.getCurrentUser();
    }
    
    
    /**
     * 获取机构人数最大限制
     */
    @RequestMapping(value = "/getMaxUserNumInfo", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> getMaxUserNumInfo(HttpServletRequest request) {
        // Reports the tenant's user quota. Without a sync facade there is no quota, so the status
        // is "nolimit" and no maxNum is returned.
        Map<String, Object> map = new HashMap<String, Object>();
        if(SyncUtil.getSyncFacadeBean()==null){
            map.put("status", "nolimit");
            return map;
        }
        long currentCount = 0;
        Tenancy te = TenancyUtil.getSessionTenancy(request);
        // Counts users under the tenant organization's level code and compares the count with the
        // facade's maximum. With maxNum 50, a count of 49 gives "unlimit", while 50 or more gives
        // "limited".
        if (te != null && !"".equals(te.getOrgId())) {
            Organization o = orgService.getOrgById(te.getOrgId());
            String dLevelCode = o.getdLevelCode();
            currentCount = orgUserService.getOrgUserCountByDlc(dLevelCode);

            ISyncOutFacade syncFacade = SyncUtil.getSyncFacadeBean();
            Integer maxNum = syncFacade.getUserMaxNum();

            // A null maximum from the sync side is reported as "errorlimit" with no maxNum, which
            // is different from a real limit.
            if (maxNum==null) {
                map.put("status", "errorlimit");
                return map;
            }
            if (currentCount < maxNum) {
                map.put("status", "unlimit");
            } else {
                map.put("status", "limited");
            }
            map.put("maxNum", maxNum);
            return map;
        }
        // Without a tenancy, or when the tenant's orgId is empty, the result is "limited" with
        // maxNum 0, so no new users are allowed.
        map.put("status", "limited");
        map.put("maxNum", 0);
        return map;
    }

    /**
     * 获取是否启用了三员
     */
    @RequestMapping(value = "/getThreeMember", method = RequestMethod.POST)
    @ResponseBody
    public boolean getThreeMember() {

        // Returns the bare boolean as the response body, with no wrapping map.
        return ThreeMemberUtil.isThreeMemberEnable();
    }

    /**
     * 判断用户是否已经设置过设计用户
     */
    @RequestMapping(value = "/hasDesign", method = RequestMethod.POST)
    @ResponseBody
    public String hasDesign(@RequestJsonParam String[] ids, HttpServletRequest request) {
        // Answers "1" or "0" as a string rather than a boolean, based on whether the service finds
        // design users among the given ids.
        boolean hasDesign = orgUserService.hasDesignByOrgUserIds(Arrays.asList(ids));
        return hasDesign ? "1" : "0";
    }

    /**
     * 通过Ids获取用户信息
     */
    @RequestMapping(value = "/getOrgUserByIds", method = RequestMethod.POST)
    @ResponseBody
    public List<OrgUser> getOrgUserByIds(@RequestParam Map<String, Object> param, HttpServletRequest request) {
        // The ids arrive as one comma-separated string; for example, "a,b" becomes the array
        // {"a","b"}. String.valueOf turns a missing parameter into the text "null", which is not
        // blank and is passed on as a single id. Only an empty or whitespace-only value returns
        // the empty list.
        String ids = String.valueOf(param.get("ids"));
        if (StringUtils.isBlank(ids)) {
            return new ArrayList<OrgUser>();
        }
        List<OrgUser> list = orgUserService.getOrgUserByIds(ids.split(","));
        return list;
    }

}
