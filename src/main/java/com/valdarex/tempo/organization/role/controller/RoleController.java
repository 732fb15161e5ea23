/*
 * Spring MVC controller under "role" that serves role-management pages and the JSON endpoints
 * behind them. Each endpoint takes a request parameter map, sometimes rewrites it from the session
 * tenancy or session org attributes, and hands it to the role, org-user-role, org-user or org
 * service. Write endpoints put a "msg" code in the result ("succeed", "fail", "name_exist",
 * "code_exist" or "user_exist"). When they reach the service call, they also write a system-config
 * log whose third argument is "1" or "0" to match that code. Tree endpoints return org nodes with
 * role children when no pid is given, and only the role list under a node when a pid is given.
 */
package com.valdarex.tempo.organization.role.controller;

import com.valdarex.tempo.annotation.RequestJsonParam;
import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.jpa.log.util.LogMessage;
import com.valdarex.tempo.jpa.log.util.LogServiceFacade;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.organization.model.OrgUserRole;
import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.model.Role;
import com.valdarex.tempo.organization.model.Tenancy;
import com.valdarex.tempo.organization.org.service.IOrgService;
import com.valdarex.tempo.organization.orguser.service.IOrgUserService;
import com.valdarex.tempo.organization.role.service.IOrgUserRoleService;
import com.valdarex.tempo.organization.role.service.IRoleService;
import com.valdarex.tempo.organization.tenancy.util.TenancyUtil;
import com.valdarex.tempo.user.model.User;
import com.valdarex.tempo.utils.BeanToMapUtil;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.IDGenerator;
import com.valdarex.tempo.utils.JSONUtils;
import com.valdarex.tempo.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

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

/**
 * 角色管理controller
 */
@Controller
@RequestMapping("role")
public class RoleController {

    /**
     * Handles role queries, inserts, updates, deletes, role trees and button state for this
     * controller.
     */
    @Autowired
    private IRoleService roleService;
    @Autowired
    private IOrgUserRoleService orgUserRoleService;
    /**
     * The qualifier picks the bean named orgUserService. It is used only to look up the logged-in
     * user's org-user record in getOrgRoleTree.
     */
    @Autowired
    @Qualifier("orgUserService")
    private IOrgUserService orgUserService;
    /**
     * Resolves organizations by id, by nearest parent, or by a list of ids. Several endpoints use
     * it to turn the session tenancy's org id into a dLevelCode.
     */
    @Autowired
    private IOrgService orgService;

    @RequestMapping("index")
    public ModelAndView index(HttpServletRequest request) {
        // Renders /role/index with the request and the JSON i18n dictionary for the "role" group.
        ModelAndView m = new ModelAndView();
        m.addObject("request", request);
        String i18ns = loadi18nPlugins(request);
        m.addObject("i18ndict", i18ns);
        m.setViewName("/role/index");
        return m;
    }

    private String loadi18nPlugins(HttpServletRequest request) {
        // 多语言插件
        String json = JSONObject.fromObject(I18nUtils.listI18n(request, new String[]{
                "role"
                })).toString();
        return json;
    }

    @RequestMapping("view/{page}")
    public ModelAndView view(HttpServletRequest request, @PathVariable String page) {
        ModelAndView m = new ModelAndView();
        // The path variable becomes part of the view name, so it must be a single name segment.
        // For example, "addRole" renders "/role/view/addRole", while "../index" or "a/b" throws
        // IllegalArgumentException before any view is set.
        if (page.contains("..") || page.contains("/") || page.contains("\\")) {
            throw new IllegalArgumentException("page");
        }
        m.setViewName("/role/view/" + page);
        String i18ns = loadi18nPlugins(request);
        m.addObject("i18ndict", i18ns);
        // Passes the configured value of tempo_achieve_folder_assign_enable to the page as-is,
        // with no conversion.
        m.addObject("enableAchieveFolderAssign", LoadProperties.getPro("tempo_achieve_folder_assign_enable"));
        return m;
    }

    /**
     * 跳转到新增角色页面
     *
     * @param request
     * @return view:addRole
     */
    @RequestMapping("add")
    public ModelAndView addRole(HttpServletRequest request) {
        // Unlike view, this page gets the request object but no i18n dictionary. editRole and
        // addUserRole follow the same pattern.
        ModelAndView m = new ModelAndView();
        m.addObject("request", request);
        m.setViewName("/role/view/addRole");
        return m;
    }

    /**
     * 跳转到修改角色页面
     *
     * @param request
     * @return view:editRole
     */
    @RequestMapping("edit")
    public ModelAndView editRole(HttpServletRequest request) {
        ModelAndView m = new ModelAndView();
        m.addObject("request", request);
        m.setViewName("/role/view/editRole");
        return m;
    }

    /**
     * 跳转到新增用户角色页面
     *
     * @param request
     * @return view:addUserRole
     */
    @RequestMapping("addUserRole")
    public ModelAndView addUserRole(HttpServletRequest request) {
        ModelAndView m = new ModelAndView();
        m.addObject("request", request);
        m.setViewName("/role/view/addUserRole");
        return m;
    }

    /**
     * 获取所有角色列表，分页查询
     *
     * @param params
     * @return GridView
     */
    @RequestMapping(value = "listRoles", method = RequestMethod.POST)
    @ResponseBody
    public GridView getRoles(@RequestParam Map params) {
        // Paging and filter parameters go to the service unchanged.
        return this.roleService.queryRolesByPager(params);
    }

    @RequestMapping(value = "listRolesByDLevelCode", method = RequestMethod.POST)
    @ResponseBody
    public GridView getRolesByDLevelCode(@RequestParam Map params, HttpServletRequest request) {
        // A missing key yields null, which does not equal "", so only an explicitly empty
        // dLevelCode triggers the tenant fallback below.
        String dLevelCode = (String) params.get("dLevelCode");
        Tenancy te = TenancyUtil.getSessionTenancy(request);
        // The fallback applies only in a tenant session with an empty code. For example, tenancy
        // org "T1" and dLevelCode "" put T1's dLevelCode into params. A non-empty client value is
        // kept as sent.
        if (te != null) {
            if ("".equals(dLevelCode)) {
                Organization o = orgService.getOrgById(te.getOrgId());
                dLevelCode = o.getdLevelCode();
                params.put("dLevelCode", dLevelCode);
            }
        }
        return this.roleService.queryRolesByDLevelCode(params);
    }

    /**
     * 根据用户id获取用户的角色
     *
     * @param params
     * @return GridView
     */
    @RequestMapping(value = "listRoleByOrgUser", method = RequestMethod.POST)
    @ResponseBody
    public GridView listRoleByOrgUser(@RequestParam Map params) {
        return this.orgUserRoleService.listRoleByOrgUser(params);
    }

    /**
     * 查询角色所拥有的用户
     *
     * @param params {String roleId}
     * @return GridView:拥有该角色的orgUser列表
     */
    @RequestMapping(value = "listUserRole", method = RequestMethod.POST)
    @ResponseBody
    public GridView getOrgUserRole(@RequestParam Map params, HttpServletRequest request) {
        // Unlike listRolesByDLevelCode, a tenant session always overwrites dLevelCode with the
        // tenant org's code, whatever the client sent. Without a tenancy, params pass through
        // untouched.
        Tenancy te = TenancyUtil.getSessionTenancy(request);
        if (te != null) {
            Organization o = orgService.getOrgById(te.getOrgId());
            String dLevelCode = o.getdLevelCode();
            params.put("dLevelCode", dLevelCode);
        }
        return this.orgUserRoleService.queryOrgUserRoleByRoleId(params);
    }

    /**
     * 根据roleId 查询已选用的人员
     *
     * @param params
     * @return GridView:已选中的用户的列表
     */
    @RequestMapping(value = "listUserByRoleIdAndUName", method = RequestMethod.POST)
    @ResponseBody
    public GridView getOrgUserByRoleIdAndUName(@RequestParam Map params) {
        return this.orgUserRoleService.queryOrgUserByRoleIdAndUName(params);
    }

    /**
     * 根据dept_id 查询用户
     *
     * @param params {String dept_id,String name} 查询条件
     * @return List:未被选中的用户列表
     */
    @RequestMapping(value = "listUserByDeptId", method = RequestMethod.POST)
    @ResponseBody
    public List<OrgUser> getUnselectUserByDeptId(@RequestParam Map params) {
        return this.orgUserRoleService.queryOrgUserByDeptId(params);
    }

    /**
     * 根据条件查询用户
     *
     * @param params {String roleId,name}
     * @return List:未被选中的用户列表
     */
    @RequestMapping(value = "listUnSelectUserByRoleId", method = RequestMethod.POST)
    @ResponseBody
    public List<OrgUser> getUnSelectUserByRoleId(@RequestParam Map params) {
        // The three values are passed separately, so any of them may be null when the client
        // leaves it out.
        String name = (String) params.get("name");
        String roleId = (String) params.get("roleId");
        String dLevelCode = (String) params.get("dLevelCode");
        return orgUserRoleService.queryUnSelectOrgUserByRoleId(roleId, dLevelCode, name);
    }

    /**
     * 查询所有未选择的用户
     *
     * @param params {String orgId,deptId, roleId,searchValue}查询条件
     * @return GridView:匹配查询条件的用户列表
     */
    @RequestMapping(value = "listUnSelectAllUserByRoleId", method = RequestMethod.POST)
    @ResponseBody
    public GridView listUnSelectAllUserByRoleId(@RequestParam Map params, HttpServletRequest request) {
        String roleId = (String) params.get("roleId");
        String orgId = (String) params.get("orgId");
        // A missing or empty roleId short-circuits to an empty GridView, and the service is not
        // called.
        if (StringUtils.isEmpty(roleId)) {
            GridView gridView = new GridView(10, 0, new ArrayList());
            return gridView;
        }
        // "1" is the default org id, used as the marker that the tenant org should be substituted
        // below.
        if (orgId == null || "".equals(orgId)) {
            orgId = "1";
        }
        // With a tenancy, "1" (sent or defaulted) is replaced by the tenant org id and written
        // back to params. Without a tenancy the defaulted "1" stays local, so an empty orgId
        // reaches the service still empty.
        Tenancy te = TenancyUtil.getSessionTenancy(request);
        if (te != null) {
            if ("1".equals(orgId)) {
                orgId = te.getOrgId();
                params.put("orgId", orgId);
            }
        }
        GridView gv = this.orgUserRoleService.listUnSelectAllUserByRoleId(params);
        return gv;
    }

    /**
     * 修改角色
     *
     * @return Map{String msg,Object data}
     */
    @RequestMapping(value = "updateRoles", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> updateRole(@RequestParam Map<String, Object> role) {
        Role r = null;
        Map<String, Object> result = new HashMap<>();
        try {
            // Copies the matching map entries onto a Role. sort and roleType are then set
            // explicitly as BigDecimal from their string form.
            r = (Role) BeanToMapUtil.convertMap2Bean(Role.class, role);
            // A missing sort or roleType, or a non-numeric value, throws here. The catch block
            // then reports "fail" and logs a failed update.
            r.setSort(new BigDecimal(role.get("sort").toString()));
            r.setRoleType(new BigDecimal(role.get("roleType").toString()));
            // Uniqueness is checked in memory against every stored role.
            List<Role> roles = roleService.queryRoles();
            Iterator<Role> iterator = roles.iterator();
            while (iterator.hasNext()) {
                Role role2 = iterator.next();
                // Skipping the role's own record lets an update keep its current name and code
                // without being flagged as a duplicate.
                if (r.getId().equals(role2.getId())) {
                    continue;
                }
                // Name is tested before code on each role, so the first clashing role in list
                // order decides which message is returned.
                if (r.getName().equals(role2.getName())) {
                    result.put("msg", "name_exist");
                    return result;
                }
                if (r.getRoleCode().equals(role2.getRoleCode())) {
                    result.put("msg", "code_exist");
                    return result;
                }
            }
            // 更新失败时 r 为 null，日志需要用更新前的编码
            String roleCode = r.getRoleCode();
            // A null return from the service is treated as a failed update.
            r = roleService.updateRole(r);
            if (r == null) {
                result.put("msg", "fail");
            } else {
                result.put("msg", "succeed");
                result.put("data", r);
            }
            String msg = (String) result.get("msg");
            if ("succeed".equals(msg)) {
                // The success log shows the code from the returned role. The failure log below
                // uses the code captured before the update call.
                LogServiceFacade.noteSystemConfigLog(new LogMessage(Utils.replaceArray(I18nUtils
                        .getSystemMessage("logmanagement.organization_tip_12"),
                        new Object[]{r.getRoleCode()}), "2", "1", "logmanagement.funcmodule_role_manage", 0));
            } else {
                LogServiceFacade.noteSystemConfigLog(new LogMessage(Utils.replaceArray(I18nUtils
                        .getSystemMessage("logmanagement.organization_tip_12"),
                        new Object[]{roleCode}), "2", "0", "logmanagement.funcmodule_role_manage", 0));
            }
        } catch (Exception e) {
            // Any exception, including conversion and service errors, yields "fail" and a failure
            // log built from the raw roleCode parameter.
            e.printStackTrace();
            result.put("msg", "fail");
            LogServiceFacade.noteSystemConfigLog(new LogMessage(Utils.replaceArray(I18nUtils
                    .getSystemMessage("logmanagement.organization_tip_12"),
                    new Object[]{role.get("roleCode")}), "2", "0", "logmanagement.funcmodule_role_manage", 0));
        }
        return result;
    }

    /**
     * 删除角色
     *
     * @return Map{String msg,Object data}
     */
    @RequestMapping(value = "deleteRoles", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> deleteRoles(@RequestParam Map<String, Object> data) {
        Map<String, Object> result = new HashMap<String, Object>();
        // The "data" parameter holds a JSON array of role ids.
        List<String> ids = JSONUtils.json2JavaBean(data.get("data").toString(), List.class);
        int count = 0;
        // Associations are summed over every id, so one linked user on any role blocks the whole
        // batch and nothing is deleted.
        for (String id : ids) {
            //查询是否存在角色用户关联表
            List<OrgUserRole> userRoles = this.orgUserRoleService.queryOrgUserRoleByRoleId(id);
            count += userRoles.size();
        }
        // When users are linked, the method returns "user_exist" and writes no log entry.
        if (count > 0) {
            result.put("msg", "user_exist");
        } else if (count == 0) {
            int num = roleService.deleteRoles(ids);
            // Any positive count returned by the service is reported as success.
            if (num > 0) {
                result.put("msg", "succeed");
            } else {
                result.put("msg", "fail");
            }
            String msg = (String) result.get("msg");
            if ("succeed".equals(msg)) {
                LogServiceFacade.noteSystemConfigLog(new LogMessage(I18nUtils
                        .getSystemMessage("logmanagement.organization_tip_13"), "1", "1",
                        "logmanagement.funcmodule_role_manage", 0));
            } else {
                LogServiceFacade.noteSystemConfigLog(new LogMessage(I18nUtils
                        .getSystemMessage("logmanagement.organization_tip_13"), "1", "0",
                        "logmanagement.funcmodule_role_manage", 0));
            }
        }
        return result;
    }

    /**
     * 保存角色
     *
     * @return Map{String msg,Object data}
     */
    @RequestMapping(value = "saveRole", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> saveRole(@RequestParam Map<String, Object> data) {
        Map<String, Object> result = new HashMap<String, Object>();
        Role role = new Role();
        // name, deptName, deptId, roleType, roleCode and sort must all be present. A missing one
        // throws from toString, and this method does not catch it. describe is optional.
        role.setName(data.get("name").toString());
        role.setDeptName(data.get("deptName").toString());
        role.setDeptId(data.get("deptId").toString());
        role.setRoleType(new BigDecimal(data.get("roleType").toString()));
        // The new role gets a fresh UUID here, so the duplicate check below needs no self-skip,
        // unlike updateRole.
        role.setId(IDGenerator.getUUID());
        role.setRoleCode(data.get("roleCode").toString());
        role.setSort(new BigDecimal(data.get("sort").toString()));
        Object describe = data.get("describe");
        if (describe != null) {
            role.setDescribe(describe.toString());
        }
        List<Role> roles = roleService.queryRoles();
        Iterator<Role> iterator = roles.iterator();
        while (iterator.hasNext()) {
            Role role2 = iterator.next();
            // A new role clashes with any existing role of the same name or the same code. The
            // first match in list order decides the message.
            if (role.getName().equals(role2.getName())) {
                result.put("msg", "name_exist");
                return result;
            } else if (role.getRoleCode().equals(role2.getRoleCode())) {
                result.put("msg", "code_exist");
                return result;
            }
        }
        // A null return from the service means the insert failed.
        role = roleService.insertRole(role);
        if (role == null) {
            result.put("msg", "fail");
        } else {
            result.put("msg", "succeed");
            result.put("data", role);
        }
        String msg = (String) result.get("msg");
        if ("succeed".equals(msg)) {
            LogServiceFacade.noteSystemConfigLog(new LogMessage(I18nUtils
                    .getSystemMessage("logmanagement.organization_tip_14"), "0", "1",
                    "logmanagement.funcmodule_role_manage", 0));
        } else {
            LogServiceFacade.noteSystemConfigLog(new LogMessage(I18nUtils
                    .getSystemMessage("logmanagement.organization_tip_14"), "0", "0",
                    "logmanagement.funcmodule_role_manage", 0));
        }
        return result;
    }

    /**
     * 给角色分配用户
     *
     * @return Map{String msg,Object data}
     */
    @RequestMapping(value = "saveUserRole", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> saveUserRole(@RequestParam Map<String, Object> data, String model) {
        Map<String, Object> result = new HashMap<String, Object>();
        // "data" is a JSON array of objects, each carrying roleId, userId and deptId. Each object
        // becomes one OrgUserRole with its own UUID.
        String json = data.get("data").toString();
        List<OrgUserRole> userRoles = new ArrayList<OrgUserRole>();
        List<Map<String, Object>> list = JSONUtils.json2JavaBean(json, List.class);
        for (Map<String, Object> map : list) {
            OrgUserRole orgUserRole = new OrgUserRole();
            orgUserRole.setId(IDGenerator.getUUID());
            orgUserRole.setRoleId(map.get("roleId").toString());
            // A missing roleId, userId or deptId in any element throws before anything is
            // inserted.
            orgUserRole.setUserId(map.get("userId").toString());
            orgUserRole.setDeptId(map.get("deptId").toString());
            userRoles.add(orgUserRole);
        }
        List<OrgUserRole> ours = orgUserRoleService.insertOrgUserRole(userRoles);
        // Success means the service returned at least one inserted association.
        if (ours.size() > 0) {
            result.put("msg", "succeed");
        } else {
            result.put("msg", "fail");
        }
        String msg = (String) result.get("msg");
        String funcModule = "logmanagement.funcmodule_role_manage";
        // model is a plain request parameter. "sysRole" logs under the system-role module, and any
        // other value, or none, logs under role management.
        if ("sysRole".equals(model)) {
            funcModule = "logmanagement.funcmodule_sysrole_manage";
        }
        if ("succeed".equals(msg)) {
            LogServiceFacade.noteSystemConfigLog(new LogMessage(I18nUtils
                    .getSystemMessage("logmanagement.organization_tip_15"), "0", "1",
                    funcModule, 0));
        } else {
            LogServiceFacade.noteSystemConfigLog(new LogMessage(I18nUtils
                    .getSystemMessage("logmanagement.organization_tip_15"), "0", "0",
                    funcModule, 0));
        }
        return result;
    }

    /**
     * 给下级用户减少角色
     *
     * @param data
     * @return Map{String msg,Object data}
     */
    @RequestMapping(value = "deleteUserRoles", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> deleteUserRoles(@RequestParam Map<String, Object> data, String model) {
        Map<String, Object> result = new HashMap<String, Object>();
        // "data" is a JSON array of ids passed to deleteOrgUserRole. The "model" parameter
        // switches the log module as in saveUserRole.
        List<String> ids = JSONUtils.json2JavaBean(data.get("data").toString(), List.class);
        int num = orgUserRoleService.deleteOrgUserRole(ids);
        // Any positive count returned by the service is reported as success.
        if (num > 0) {
            result.put("msg", "succeed");
        } else {
            result.put("msg", "fail");
        }
        String msg = (String) result.get("msg");
        String funcModule = "logmanagement.funcmodule_role_manage";
        if ("sysRole".equals(model)) {
            funcModule = "logmanagement.funcmodule_sysrole_manage";
        }
        if ("succeed".equals(msg)) {
            LogServiceFacade.noteSystemConfigLog(new LogMessage(I18nUtils
                    .getSystemMessage("logmanagement.organization_tip_16"), "1", "1",
                    funcModule, 0));
        } else {
            LogServiceFacade.noteSystemConfigLog(new LogMessage(I18nUtils
                    .getSystemMessage("logmanagement.organization_tip_16"), "1", "0",
                    funcModule, 0));
        }
        return result;
    }

    /**
     * 获得机构用户角色树
     *
     * @return
     */
    @RequestMapping(value = "getOrgRoleTreeByUser", method = RequestMethod.POST)
    @ResponseBody
    public List<Map<String, Object>> getOrgRoleTree(HttpServletRequest request, @RequestParam Map<String, Object> param) {
        String pid = (String) param.get("pid");
        // With no pid, the tree is rooted at the logged-in user's nearest parent organization.
        // With a pid, only the roles under that node are returned.
        if (pid == null) {
            // The current user is read from the session attribute "userInfo", then mapped to an
            // org user to find its department.
            User user = (User) request.getSession().getAttribute("userInfo");
            OrgUser orgUser = this.orgUserService.getOrgUserById(user.getUserId());
            Organization org = this.orgService.getParentOrgById(orgUser.getDeptId(), "nearest");
            List<Map<String, Object>> result = new ArrayList<>();
            Map<String, Object> map = new HashMap<>();
            map.put("icon", "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-org-organization");
            map.put("ID", org.getId());
            map.put("DEPTID", org.getId());
            map.put("NAME", org.getName());
            map.put("PARENT_ID", org.getParentId());
            map.put("CODE", org.getDeptCode());
            map.put("DEPTNAME", org.getName());
            map.put("TYPE", "0");
            // An organization whose isAble is "0" yields an empty list, and the node map built
            // above is discarded. Any other isAble value shows the node with its roles.
            if ("0".equals(org.getIsAble())) {
                return result;
            } else {
                map.put("children", this.roleService.getRolesByPid(org.getId()));
                result.add(map);
            }
            return result;
        } else {
            return this.roleService.getRolesByPid(pid);
        }
    }

    /**
     * 系统级角色菜单
     */
    @RequestMapping(value = "getAllOrgRoleTreeByUser", method = RequestMethod.POST)
    @ResponseBody
    public List<Map<String, Object>> getAllOrgRoleTree(HttpServletRequest request, @RequestParam Map<String, Object> param) {
        String pid = (String) param.get("pid");
        // With no pid, the roots come from the session rather than from the request.
        if (pid == null) {
            HttpSession session = request.getSession();
            @SuppressWarnings("unchecked")
            Map<String, Object> rootOrg = (Map<String, Object>) session.getAttribute("rootorgnization");//用来判断角色菜单定义多层级问题

            List<String> orgRootId = new ArrayList<>();
            // With a root organization in session, roots are the top-most departments among the
            // user's departments listed under that root's id. Otherwise the single session "orgid"
            // is the only root.
            if (rootOrg != null) {
                @SuppressWarnings("unchecked")
                Map<String, List<Map<String, String>>> userDepts = (Map<String, List<Map<String, String>>>) session.getAttribute("userdepartments");
                orgRootId = this.getOrgRootId(userDepts.get(rootOrg.get("id")));
            } else {
                String orgId = (String) session.getAttribute("orgid");
                orgRootId.add(orgId);
            }
            List<Organization> orgRoots = new ArrayList<>();
            // Skips the org query when no root ids were found, giving an empty result.
            if (orgRootId.size() > 0) {
                orgRoots = this.orgService.listOrgInId(orgRootId.toArray(new String[orgRootId.size()]));
            }
            List<Map<String, Object>> result = new ArrayList<>();
            Map<String, Object> map = null;
            for (Organization org : orgRoots) {
                // Only organizations whose isAble is exactly "1" are shown. This is stricter than
                // getOrgRoleTree, which hides only "0".
                if ("1".equals(org.getIsAble())) {
                    map = changeOrganizationToMap(org);
                    map.put("children", this.roleService.getRolesByPid(org.getId()));
                    result.add(map);
                }
            }
            return result;
        } else {
            return this.roleService.getRolesByPid(pid);
        }
    }

    /**
     * 系统级角色菜单同步
     */
    @RequestMapping(value = "getAllSyncOrgRoleTreeByUser", method = RequestMethod.POST)
    @ResponseBody
    public List<Map<String, Object>> getAllSyncOrgRoleTreeByUser(HttpServletRequest request, @RequestParam Map<String, Object> param) {
        List<Map<String, Object>> result = new ArrayList<>();
        String pid = (String) param.get("pid");
        if (pid != null) {

            // With a pid, a single full tree is built for that node. null is passed where
            // getSyncRoleTree passes a tenant org id.
            result.add(this.roleService.getSyncRoleTreeByRootId(pid, null));
            return result;
        }
        HttpSession session = request.getSession();
        @SuppressWarnings("unchecked")
        Map<String, Object> rootOrg = (Map<String, Object>) session.getAttribute("rootorgnization");//用来判断角色菜单定义多层级问题

        // Root resolution matches getAllOrgRoleTree. Each enabled root then contributes one full
        // synchronous tree instead of a node with lazily loaded role children.
        List<String> orgRootId = new ArrayList<>();
        if (rootOrg != null) {
            @SuppressWarnings("unchecked")
            Map<String, List<Map<String, String>>> userDepts = (Map<String, List<Map<String, String>>>) session.getAttribute("userdepartments");
            orgRootId = this.getOrgRootId(userDepts.get(rootOrg.get("id")));
        } else {
            String orgId = (String) session.getAttribute("orgid");
            orgRootId.add(orgId);
        }
        List<Organization> orgRoots = new ArrayList<>();
        if (orgRootId.size() > 0) {
            orgRoots = this.orgService.listOrgInId(orgRootId.toArray(new String[orgRootId.size()]));
        }
        for (Organization org : orgRoots) {
            if ("1".equals(org.getIsAble())) {
                result.add(this.roleService.getSyncRoleTreeByRootId(org.getId(), null));
            }
        }
        return result;
    }

    /**
     * 通过用户部门权限获取 部门所在权限的根节点
     * @param depts 用户所在部门信息列表
     * @return
     */
    private List<String> getOrgRootId(List<Map<String, String>> depts) {
        // Each department map carries "orgdlc" (a level code) and "orgid". A department counts as
        // a root when no other distinct level code is a strict prefix of its own.
        List<String> result = new ArrayList<>();
        List<String> orgdlcs = new ArrayList<>();
        // A null list, for example when the root org id has no entry in userdepartments, gives no
        // roots.
        if (depts == null) {
            return result;
        }
        for (Map<String, String> dept : depts) {
            // Level codes are deduplicated here, but the final loop walks the original
            // departments. Two departments sharing a root code therefore both contribute their
            // orgid.
            if (dept.get("orgdlc") != null && !orgdlcs.contains(dept.get("orgdlc"))) {
                orgdlcs.add(dept.get("orgdlc"));
            }
        }
        Collections.sort(orgdlcs, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                // Sorting by length puts every possible prefix before the longer codes it
                // prefixes, so the inner loop only has to look at earlier entries.
                return o1.length() - o2.length();
            }
        });
        List<String> noRoot = new ArrayList<>();
        // Example: codes "001002", "001" and "003" sort to "001", "003", "001002". "001002" starts
        // with "001", so it is marked non-root, and only the departments with "001" and "003" are
        // returned.
        for (int i = 0; i < orgdlcs.size(); i++) {
            String dlc = orgdlcs.get(i);
            for (int j = 0; j < i; j++) {
                String tempDlc = orgdlcs.get(j);
                if (dlc.startsWith(tempDlc)) {
                    noRoot.add(dlc);
                    break;
                }
            }
        }
        for (Map<String, String> dept : depts) {
            // A department with a null orgdlc is never in noRoot, so its orgid is always included.
            if (!noRoot.contains(dept.get("orgdlc"))) {
                result.add(dept.get("orgid"));
            }
        }
        return result;
    }

    /**
     * 转化机构成树形菜单数据
     * @param org 机构
     * @return map 树形菜单数据
     */
    private Map<String, Object> changeOrganizationToMap(Organization org) {
        // Produces the same keys as the node built inline in getOrgRoleTree. TYPE "0" marks the
        // node as an organization, and both ID and DEPTID hold the org id.
        Map<String, Object> map = new HashMap<>();
        map.put("icon", "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-org-organization");
        map.put("ID", org.getId());
        map.put("DEPTID", org.getId());
        map.put("NAME", org.getName());
        map.put("PARENT_ID", org.getParentId());
        map.put("CODE", org.getDeptCode());
        map.put("DEPTNAME", org.getName());
        map.put("TYPE", "0");
        return map;
    }

    /**
     * 获得完整的角色树
     *
     * @return
     */
    @RequestMapping(value = "getFullRoleTree", method = RequestMethod.POST)
    @ResponseBody
    public List<Map<String, Object>> getFullRoleTree(@RequestParam Map<String, Object> param) {
        String pid = (String) param.get("pid");
        String orgUserId = (String) param.get("orgUserId");
        // pid and orgUserId are passed through as-is, either may be null, and the service builds
        // the whole tree.
        return this.roleService.queryFullRoleByParentId(pid, orgUserId);
    }

    @RequestMapping(value = "getFullRoleAsyncTree", method = RequestMethod.POST)
    @ResponseBody
    public List<Map<String, Object>> getFullRoleAsyncTree(@RequestParam Map<String, Object> param) {
        // The entire parameter map is forwarded, so the service decides which keys matter.
        return this.roleService.queryFullRoleAsyncByParentId(param);
    }

    /**
     * 获得不含用户角色树
     *
     * @return
     */
    @RequestMapping(value = "getRoleTree", method = RequestMethod.POST)
    @ResponseBody
    public List<Map<String, Object>> getRoleTree(@RequestParam Map<String, Object> param) {
        String pid = (String) param.get("pid");
        String isRoot = (String) param.get("isRoot");
        // A missing or empty pid starts at organization "1", wrapped as a node with its roles as
        // children.
        if (pid == null || "".equals(pid)) {
            pid = "1";
            List<Map<String, Object>> result = new ArrayList<>();
            Organization rootOrg = this.orgService.getOrgById(pid);
            Map<String, Object> orgMap = changeOrganizationToMap(rootOrg);
            orgMap.put("children", this.roleService.getRolesByPid(rootOrg.getId()));
            // Re-sets the same icon value that changeOrganizationToMap already put in the map.
            orgMap.put("icon", "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-org-organization");
            result.add(orgMap);
            return result;
        } else {
            // isRoot "1" wraps the given pid as an org node with its roles. Otherwise only the
            // roles under pid are returned, for lazy expansion.
            if ("1".equals(isRoot)) {
                List<Map<String, Object>> result = new ArrayList<>();
                Organization rootOrg = this.orgService.getOrgById(pid);
                Map<String, Object> orgMap = changeOrganizationToMap(rootOrg);
                orgMap.put("children", this.roleService.getRolesByPid(rootOrg.getId()));
                orgMap.put("icon", "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-org-organization");
                result.add(orgMap);
                return result;
            } else {
                return this.roleService.getRolesByPid(pid);
            }
        }
    }

    /**
     * 新的树 ，根据id 获取下 所有的orglisttree，orguser，role
     *
     * @return
     */
    @RequestMapping(value = "getSyncRoleTree", method = RequestMethod.POST)
    @ResponseBody
    public List<Map<String, Object>> getSyncRoleTree(@RequestParam Map<String, Object> param, HttpServletRequest request) {
        String id = (String) param.get("id");
        // A blank id defaults to "1".
        if (StringUtils.isBlank(id)) {
            id = "1";
        }
        Tenancy te = TenancyUtil.getSessionTenancy(request);
        String tenantOrgId = null;
        if (te != null) {
            // A tenant org id is passed only when a tenant session asks for root "1". The service
            // can then start from the tenant's organization, and any other id is used unchanged.
            if ("1".equals(id)) {
                tenantOrgId = te.getOrgId();
            }
        }
        List<Map<String, Object>> tree = new ArrayList<>();
        Map<String, Object> org1 = this.roleService.getSyncRoleTreeByRootId(id, tenantOrgId);
        // A null tree gives an empty list rather than a list holding null.
        if (org1 != null) {
            tree.add(org1);
        }
        return tree;
    }

    /**
     * 请求按钮状态
     *
     * @param request
     * @return
     */
    @RequestMapping(value = "/listEnableButtons", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> getGridButtonStatus(HttpServletRequest request) {
        // The whole request goes to the service, which decides which grid buttons are enabled.
        return this.roleService.getButtonStatus(request);
    }

    @RequestMapping(value = "/chengeRoleType", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> chengeRoleType(@RequestJsonParam List<String> ids, @RequestJsonParam List<String> userIds, String type) {
        // ids and userIds arrive as JSON request parameters. The flag returned to the client is
        // the update result, and the cleanup below runs only when the update succeeds.
        boolean flag = this.orgUserRoleService.updateRoleType(ids, type);
        if (flag && "1".equals(type)) {
            // 类型改为1时，删除这些用户作为部门抄广管员提交的表单数据
            this.orgUserRoleService.deleteDeptCgglySubmits(userIds);
        }
        Map<String, Object> map = new HashMap<>();
        map.put("flag", flag);
        return map;
    }

    /**
     * 部门抄广管理员为设置对象列数据
     *
     * @param params 查询参数
     * @param request request 请求对象
     * @return
     */
    @RequestMapping(value = "/listDeptCggly", method = RequestMethod.POST)
    @ResponseBody
    public GridView listDeptCggly(@RequestParam Map<String, Object> params, HttpServletRequest request) {
        HttpSession session = request.getSession();
        @SuppressWarnings("unchecked")
        Map<String, Object> rootOrgInfo = (Map<String, Object>) session.getAttribute("rootorgnization");
        // Without a root organization in session, or without its "dlevelcode", an empty GridView
        // is returned and the service is not called.
        if (rootOrgInfo == null) {
            return new GridView();
        }
        String dlevelcode = (String) rootOrgInfo.get("dlevelcode");
        if (dlevelcode == null) {
            return new GridView();
        }
        // The root level code is always taken from the session, overwriting any rootOrgDlc the
        // client sent.
        params.put("rootOrgDlc", dlevelcode);
        return this.orgUserRoleService.getDeptCgglyRole(params);
    }

}
