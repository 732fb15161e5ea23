/*
 * Exposes POST endpoints under /userorg that read and change links between users and departments,
 * each stored as an OrgUserDept row. The listing calls hand the raw request parameters to the
 * user-org service and return its grid or list. Save and remove build or split comma-separated id
 * strings and call the service inside a try block. Any exception becomes a status false result
 * carrying the message, and each call then writes one system-config log entry whose message and
 * module depend on success and on the model parameter. The unselected-user listing also reads the
 * session tenancy and the org service to scope its results.
 */
package com.valdarex.tempo.organization.userorg.controller;

import com.valdarex.tempo.jpa.log.util.LogMessage;
import com.valdarex.tempo.jpa.log.util.LogServiceFacade;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.organization.model.OrgUserDept;
import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.model.Tenancy;
import com.valdarex.tempo.organization.org.service.IOrgService;
import com.valdarex.tempo.organization.tenancy.util.TenancyUtil;
import com.valdarex.tempo.organization.userorg.service.IUserOrgService;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.IDGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * <p>功能: 用户与组织关系控制器</p>
 */
@Controller
@RequestMapping({ "/userorg" })
public class UserOrgController {
    @Autowired
    private IUserOrgService userOrgService;

    @Autowired
    private IOrgService orgService;

    /**
     * <p>功能: 根据用户查询部分组织</p>
     *
     * @param params
     */
    @RequestMapping(value = { "/listPartOrgByOrgUser" }, method = RequestMethod.POST)
    @ResponseBody
    public GridView listPartOrgByOrgUser(@RequestParam Map params) {
        return userOrgService.listPartOrgByOrgUser(params);
    }

    /**
     * <p>功能: 根据组织查询部分用户</p>
     *
     * @param params
     */
    @RequestMapping(value = { "/listPartUserByOrg" }, method = RequestMethod.POST)
    @ResponseBody
    public GridView listPartUserByOrg(@RequestParam Map params) {
        return userOrgService.listPartUserByOrg(params);
    }

    /**
     * <p>功能: 添加部分组织给用户，或者添加部分用户给组织</p>
     *
     * @param params
     */
    @RequestMapping(value = { "/save" }, method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> save(@RequestParam Map params, HttpServletRequest request) {
        Map<String, Object> result = new HashMap<>();
        String model = null;
        try {
            // There are two modes. orgUserId with userOrgIds links one user to several
            // departments, and orgUserIds with userOrgId links several users to one department.
            // When both pairs are filled the first mode wins; when neither is filled nothing is
            // saved.
            String userId = (String) params.get("orgUserId");
            String deptIds = (String) params.get("userOrgIds");
            String userIds = (String) params.get("orgUserIds");
            String deptId = (String) params.get("userOrgId");
            model = (String) params.get("model");
            if (!StringUtils.isEmpty(userId) && !StringUtils.isEmpty(deptIds)) {
                // Empty segments are skipped, so "d1,,d2" yields two rows. Each row gets a new
                // UUID and sort number 1.
                String[] deptIdArray = deptIds.split(",");
                List<OrgUserDept> list = new ArrayList<>();
                for (int i = 0; i < deptIdArray.length; i++) {
                    if (StringUtils.isNotEmpty(deptIdArray[i])) {
                        OrgUserDept userDept = new OrgUserDept();
                        userDept.setUserId(userId);
                        userDept.setDeptId(deptIdArray[i]);
                        userDept.setId(IDGenerator.getUUID());
                        userDept.setSortNo(1);
                        list.add(userDept);
                    }
                }
                userOrgService.saveByUserId(list, userId);
            } else if (!StringUtils.isEmpty(userIds) && !StringUtils.isEmpty(deptId)) {
                String[] userIdArray = userIds.split(",");
                List<OrgUserDept> list = new ArrayList<>();
                for (int i = 0; i < userIdArray.length; i++) {
                    if (StringUtils.isNotEmpty(userIdArray[i])) {
                        OrgUserDept userDept = new OrgUserDept();
                        userDept.setUserId(userIdArray[i]);
                        userDept.setDeptId(deptId);
                        userDept.setId(IDGenerator.getUUID());
                        userDept.setSortNo(1);
                        list.add(userDept);
                    }
                }
                userOrgService.saveByOrgId(list, deptId);
            }
            // This is also reached when neither mode matched, so such a request reports and logs a
            // successful save.
            result.put("status", true);
        }catch (Exception e){
            e.printStackTrace();
            result.put("status", false);
            result.put("msg", e.getMessage());
        }
        // status is set on both the try path and the catch path, so this unboxing never sees null.
        // Logging runs after the outcome is known, so failures are logged as well.
        boolean isSuccess = (boolean) result.get("status");//获取保存组织与用户关系状态
        // A model of "org" files the log under org management. Any other value, including a
        // missing one, files it under org-user management.
        String funcModule = "org".equals(model) ? "logmanagement.funcmodule_org_manage" : "logmanagement.funcmodule_orguser_manage";//获取功能模块
        if(isSuccess) {
            LogServiceFacade.noteSystemConfigLog(new LogMessage(I18nUtils.getSystemMessage("logmanagement.userorg_tip1"),//保存成功后的操作日志
                    "0", "1", funcModule, 0));
        }else{
            LogServiceFacade.noteSystemConfigLog(new LogMessage(I18nUtils.getSystemMessage("logmanagement.userorg_tip2"),//保存失败后的操作日志
                    "0", "0", funcModule, 0));
        }
        return result;
    }

    /**
     * <p>功能: 根据ids删除</p>
     *
     * @param ids
     */
    @RequestMapping(value = { "/remove" }, method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> remove(@RequestParam String ids, @RequestParam String model, HttpServletRequest request) {
        Map<String, Object> result = new HashMap<>();
        // split drops trailing empty strings, so ids "," gives an empty array. The service is then
        // not called and the result still reports success.
        String[] idArray = ids.split(",");
        try {
            if (idArray.length > 0) {
                userOrgService.removeByIds(idArray);
            }
            result.put("status", true);
        }catch (Exception e){
            e.printStackTrace();
            result.put("status", false);
            result.put("msg", e.getMessage());

        }
        // The success and failure branches differ only in message key and one flag argument; the
        // module choice matches save.
        boolean isSuccess = (boolean) result.get("status");//获取移除组织与用户关系状态
        String funcModule = "org".equals(model) ? "logmanagement.funcmodule_org_manage" : "logmanagement.funcmodule_orguser_manage";//获取功能模块
        if(isSuccess) {
            LogServiceFacade.noteSystemConfigLog(new LogMessage(I18nUtils.getSystemMessage("logmanagement.userorg_tip3"),//移除成功后的操作日志
                    "1", "1", funcModule, 0));
        }else{
            LogServiceFacade.noteSystemConfigLog(new LogMessage(I18nUtils.getSystemMessage("logmanagement.userorg_tip4"),//移除失败后的操作日志
                    "1", "0", funcModule, 0));
        }
        return result;
    }

    /**
     * <p>功能: 根据用户ID查询用户所属部门</p>
     *
     * @param param
     */
    @RequestMapping(value = { "/listAllPartOrgByOrgUser" }, method = RequestMethod.POST)
    @ResponseBody
    public List<OrgUserDept> listAllPartOrgByOrgUser(HttpServletRequest request,@RequestParam Map<String, Object> param) {
        String orgUserId = (String) param.get("orgUserId");
        List<OrgUserDept> userDepts = new ArrayList<>();
        // Any service failure is printed and swallowed, so the empty list created above is
        // returned.
        try {
            userDepts = userOrgService.listAllPartOrgByOrgUser(orgUserId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userDepts;
    }

    /**
     * <p>功能: 根据组织Id查询非已选用户</p>
     *
     * @param request
     * @param param
     */
    @RequestMapping(value = { "/listOrgUnselectedUserByOrg" }, method = RequestMethod.POST)
    @ResponseBody
    public GridView listOrgUnselectedUserByOrg(HttpServletRequest request,@RequestParam Map<String, Object> param) {
        GridView grid = null;
        try{
            String dlc = (String)param.get("dLevelCode");
            Tenancy te   = TenancyUtil.getSessionTenancy(request);
            // When the session has a tenancy and the caller gave no level code, the tenant
            // organization's level code is written into the parameter map. This is the same key
            // that UserOrgDao.listOrgUnselectedUserByOrg reads as a LIKE prefix.
            if(te != null && StringUtils.isBlank(dlc)){
                String tenantOrgId = te.getOrgId();
                Organization o = orgService.getOrgById(tenantOrgId);
                param.put("dLevelCode",o.getdLevelCode());
            }
            grid = userOrgService.listOrgUnselectedUserByOrg(param);
        }catch (Exception e){
            e.printStackTrace();
            // On any failure, including a failed organization lookup, an empty grid is returned
            // instead of an error.
            grid = new GridView(10, 0, new ArrayList<>());
        }
        return grid;
    }
}
