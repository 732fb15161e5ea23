/*
 * Serves the HTTP endpoints for managing workgroups and their user membership. Page routes return
 * views, while the POST endpoints under "workgroup" read form parameters, call the workgroup,
 * user-workgroup and organization services, and return JSON. Write endpoints build a result map
 * whose "msg" key carries a status string such as "succeed", "fail", "name_exist", "code_exist" or
 * "user_exist". They then record a system-config log entry through LogServiceFacade, filling an
 * i18n template with Utils.replaceArray, except when a workgroup deletion is refused. Session
 * attributes supply the logged-in user, the tenancy and the organization roots that scope lists
 * and trees.
 */
package com.valdarex.tempo.organization.workgroup.controller;

import com.valdarex.tempo.jpa.log.util.LogMessage;
import com.valdarex.tempo.jpa.log.util.LogServiceFacade;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.organization.model.OrgUserWorkgroup;
import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.model.Tenancy;
import com.valdarex.tempo.organization.model.Workgroup;
import com.valdarex.tempo.organization.org.service.IOrgService;
import com.valdarex.tempo.organization.tenancy.util.TenancyUtil;
import com.valdarex.tempo.organization.workgroup.service.IOrgUserWorkgroupService;
import com.valdarex.tempo.organization.workgroup.service.IWorkgroupService;
import com.valdarex.tempo.user.model.User;
import com.valdarex.tempo.utils.BeanToMapUtil;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.IDGenerator;
import com.valdarex.tempo.utils.JSONUtils;
import com.valdarex.tempo.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("workgroup")
public class WorkgroupController {
    /**
     * Handles workgroup rows: listing, insert, update, delete and the tree builders.
     */
    @Autowired
    private IWorkgroupService workgroupService;

    /**
     * Handles membership rows that link users to workgroups.
     */
    @Autowired
    private IOrgUserWorkgroupService userWorkgroupService;

    /**
     * Used only to find the top-level organization when the whole tree is requested.
     */
    @Autowired
    private IOrgService orgService;

    @RequestMapping("index")
    public ModelAndView index(HttpServletRequest request) {
        // The view receives the request itself plus the "workgroup" i18n dictionary, so page
        // scripts can read both.
        ModelAndView m = new ModelAndView();
        m.addObject("request", request);
        addI18N(request, m, "workgroup");
        m.setViewName("/workgroup/index");
        return m;
    }
    private void addI18N(HttpServletRequest request, ModelAndView v, String name) {
        // Serializes the i18n entries for the given name into one JSON string under "i18ndict",
        // ready to embed in the page.
        v.addObject("i18ndict", JSONObject.fromObject(I18nUtils.listI18n(request, new String[]{name})).toString());
    }
    @RequestMapping("view/{page}")
    public ModelAndView view(HttpServletRequest request,@PathVariable String page) {
        // The pattern admits only letters, digits, underscore and hyphen, so the path variable
        // cannot carry slashes or dots that would resolve to a view outside /workgroup/view/;
        // "editWorkgroup" passes, "../index" throws.
        if(page == null || !page.matches("[\\w-]+")){
            throw new IllegalArgumentException("Invalid page: " + page);
        }
        ModelAndView m = new ModelAndView();
        m.setViewName("/workgroup/view/" + page);
        return m;
    }
    @RequestMapping("addUserWorkgroup")
    public ModelAndView addUserWorkgroup(HttpServletRequest request) {
        // Renders the form for adding users to a workgroup, with the request available to the
        // view.
        ModelAndView m = new ModelAndView();
        m.addObject("request", request);
        m.setViewName("/workgroup/view/addUserWorkgroup");
        return m;
    }

    @RequestMapping("add")
    public ModelAndView addWorkgroup(HttpServletRequest request) {
        ModelAndView m = new ModelAndView();
        m.addObject("request", request);
        m.setViewName("/workgroup/view/addWorkgroup");
        return m;
    }
    @RequestMapping("edit")
    public ModelAndView editWorkgroup(HttpServletRequest request) {
        ModelAndView m = new ModelAndView();
        m.addObject("request", request);
        m.setViewName("/workgroup/view/editWorkgroup");
        return m;
    }

    @RequestMapping(value = "listWorkgroup", method = RequestMethod.POST)
    @ResponseBody
    public GridView listWorkgroup(@RequestParam Map<String, Object> params, HttpServletRequest request) {
        // A missing or empty deptId is replaced by the session tenancy's org id, so tenant users
        // see only their organization by default; an explicit deptId is passed through unchanged.
        String deptId = (String)params.get("deptId");
        Tenancy te = TenancyUtil.getSessionTenancy(request);
        if(te != null && (deptId == null || "".equals(deptId))){
            params.put("deptId", te.getOrgId());
        }

        return workgroupService.listWorkgroup(params);
    }

    @RequestMapping(value = "listAllWorkgroup", method = RequestMethod.POST)
    @ResponseBody
    public List<Workgroup> listAllWorkgroup(@RequestParam Map<String, Object> params) {
        // The params are not used; every workgroup is returned.
        return workgroupService.listAllWorkgroup();
    }

    @SuppressWarnings("unchecked")
    @RequestMapping(value = "saveWorkgroup", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> saveWorkgroup(HttpServletRequest request,@RequestParam Map<String, Object> data) {
        // The session may hold no user, in which case the creator id stays unset.
        User user=(User)request.getSession().getAttribute("userInfo");
        Map<String, Object> result = new HashMap<String, Object>();
        Workgroup workgroup=new Workgroup();
        // name, deptName, deptId, workgroupCode and sort are read directly from the form; sort
        // must parse as a BigDecimal, for example "3" or "2.5".
        workgroup.setName(data.get("name").toString());
        workgroup.setDeptName(data.get("deptName").toString());
        workgroup.setDeptId(data.get("deptId").toString());
        workgroup.setWorkgroupCode(data.get("workgroupCode").toString());
        // The id is always generated here, so any id sent by the client is ignored on insert.
        workgroup.setId(IDGenerator.getUUID());
        workgroup.setSort(new BigDecimal(data.get("sort").toString()));
        workgroup.setCreatetime(new Date());
        if(user!=null){
            workgroup.setCreatorId(user.getUserId());
        }
        Object describe=data.get("describe");
        if(describe != null){
            workgroup.setDescribe(describe.toString());
        }
        // Uniqueness is checked in memory against every workgroup, with case-sensitive equals. For
        // each entry the name is tested before the code, so the first matching entry decides the
        // message: if an earlier entry shares only the code and a later one shares the name, the
        // result is "code_exist".
        List<Workgroup> workgroups=workgroupService.listAllWorkgroup();
        for (Workgroup workgroup2 : workgroups) {
            if(workgroup.getName().equals(workgroup2.getName())){
                result.put("msg", "name_exist");
                return result;
            }
            if(workgroup.getWorkgroupCode().equals(workgroup2.getWorkgroupCode())){
                result.put("msg", "code_exist");
                return result;
            }
        }
        // kept for the log message, the insert may return null
        String workgroupName = workgroup.getName();
        // A null from the service is treated as failure.
        workgroup=workgroupService.insertWorkgroup(workgroup);
        if(workgroup == null){
            result.put("msg", "fail");
        }else{
            result.put("msg", "succeed");
            result.put("data", workgroup);
        }
        //用户操作日志
        String msg=(String)result.get("msg");
        // The message is built before branching, so success and failure entries both carry the
        // submitted name; only the third LogMessage argument differs, "1" on success and "0"
        // otherwise.
        String message=Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.workgroup_tip1"),new Object[]{workgroupName});
        if("succeed".equals(msg)){
            LogServiceFacade.noteSystemConfigLog(new LogMessage(
                    message, "0", "1", "logmanagement.funcmodule_workgroup_manage", 0));
        }else {
            LogServiceFacade.noteSystemConfigLog(new LogMessage(
                    message, "0", "0", "logmanagement.funcmodule_workgroup_manage", 0));
        }

        return result;
    }

    @SuppressWarnings("unchecked")
    @RequestMapping(value="updateWorkgroups",method = RequestMethod.POST)
    @ResponseBody
    public Map<String,Object> updateWorkgroups(@RequestParam Map<String, Object> workgroup){
    	Workgroup r=null;
    	Map<String,Object> result=new HashMap<String, Object>();
		try {
			// Every request parameter is mapped onto a Workgroup bean; sort is then set explicitly
			// from its string form as a BigDecimal.
			r = (Workgroup) BeanToMapUtil.convertMap2Bean(Workgroup.class, workgroup);
            r.setSort(new BigDecimal(workgroup.get("sort").toString()));
            List<Workgroup> workgroups=workgroupService.listAllWorkgroup();
            Workgroup oldWg = null;
            for (Workgroup workgroup2 : workgroups) {
                // The stored row with the same id is remembered as oldWg and skipped by the
                // duplicate checks, so a workgroup can keep its own name and code; the stored
                // name, not the new one, is what the log entry shows.
                if(r.getId().equals(workgroup2.getId())){
                    oldWg = workgroup2;
                    continue;
                }
                if(r.getName().equals(workgroup2.getName())){
                    result.put("msg", "name_exist");
                    return result;
                }
                if(r.getWorkgroupCode().equals(workgroup2.getWorkgroupCode())){
                    result.put("msg", "code_exist");
                    return result;
                }
            }
            // A null from the service is reported as "fail".
            r = workgroupService.updateWorkgroup(r);
            if(r == null){
                result.put("msg", "fail");
            }else{
                result.put("msg", "succeed");
                result.put("data", r);
            }
            //用户操作日志
            String msg=(String)result.get("msg");
            if("succeed".equals(msg)){
                LogServiceFacade.noteSystemConfigLog(new LogMessage(
                        Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.workgroup_tip7"),
                                new Object[]{oldWg.getName()}), "2", "1", "logmanagement.funcmodule_workgroup_manage", 0));
            }else {
                LogServiceFacade.noteSystemConfigLog(new LogMessage(
                        Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.workgroup_tip7"),
                                new Object[]{oldWg.getName()}), "2", "0", "logmanagement.funcmodule_workgroup_manage", 0));
            }
		} catch (Exception e) {
			// Any exception from conversion, parsing, lookup or update ends here. A failure entry
			// naming the submitted "name" parameter is logged only when no status was set yet, so
			// a status already in the map is neither overwritten nor logged twice.
			e.printStackTrace();
			if(!result.containsKey("msg")){
				result.put("msg", "fail");
				LogServiceFacade.noteSystemConfigLog(new LogMessage(
						Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.workgroup_tip7"),
								new Object[]{workgroup.get("name")}), "2", "0", "logmanagement.funcmodule_workgroup_manage", 0));
			}
		}
		return result;
    }

    /**
     * 用户-根据工作组查询未选择用户
     */
    @SuppressWarnings("unchecked")
    @RequestMapping(value = "listUnSelUserByWgId", method = RequestMethod.POST)
    @ResponseBody
    public List<OrgUser> listUnSelUserByWgId(@RequestParam Map<String, Object> params) {
        String name = (String) params.get("name");
        String workgroupId = (String) params.get("workgroupId");
        String dLevelCode = (String) params.get("dLevelCode");
    	// workgroupId, dLevelCode and name are forwarded to the service exactly as sent, including
    	// nulls.
    	List<OrgUser> users=userWorkgroupService.listUnSelUserByWgId(workgroupId,dLevelCode,name);
        return users;
    }

    @RequestMapping(value = "listUnSelAllUserByWgId", method = RequestMethod.POST)
    @ResponseBody
    public GridView listUnSelAllUserByWgId(@RequestParam Map<String, Object> params) {
        String workgroupId = (String) params.get("workgroupId");
        // Without a workgroup id the service is not called, and an empty grid is returned instead.
        if(StringUtils.isEmpty(workgroupId)){
            return new GridView(10,0,new ArrayList());
        }
        GridView users=userWorkgroupService.listUnSelAllUserByWgId(params);
        return users;
    }

    /**
     * 用户-删除工作组
     */
    @SuppressWarnings({ "unchecked"})
    @RequestMapping(value="deleteWorkgroups",method = RequestMethod.POST)
    @ResponseBody
    public Map<String,Object> deleteWorkgroups(@RequestParam Map<String, Object> data){
    	Map<String,Object> result=new HashMap<String, Object>();
    	// "data" is a JSON array of workgroup ids; "names" is a JSON array of their display names,
    	// used only in the log text.
    	List<String> ids = (List<String>) JSONUtils.json2JavaBean(data.get("data").toString(), List.class);
        List<String> names = (List<String>) JSONUtils.json2JavaBean(data.get("names").toString(), List.class);
    	int count=0;
    	// Memberships are counted across all requested ids, so a single member in any of the
    	// workgroups blocks the whole batch.
    	for (String id : ids) {
			List<OrgUserWorkgroup> userWorkgroups=userWorkgroupService.queryUserByWorkgroupId(id);
			count+=userWorkgroups.size();
		}
    	if(count>0){
    		// Nothing is deleted or logged in this case.
    		result.put("msg", "user_exist");
    	}else if(count==0){
    		int num=workgroupService.deleteWorkgroups(ids);
    		// Any positive count is success, even if fewer rows were removed than ids were sent.
    		if(num>0){
    			result.put("msg", "succeed");
    		}else{
    			result.put("msg", "fail");
    		}
    		//用户操作日志
    		String msg=(String)result.get("msg");
    		// Names are joined with commas, so ["A","B"] fills the template with "A,B".
    		String message=Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.workgroup_tip2"),new Object[]{StringUtils.join(names, ",")});
    		if("succeed".equals(msg)){
    			LogServiceFacade.noteSystemConfigLog(new LogMessage(
    					message, "1", "1", "logmanagement.funcmodule_workgroup_manage", 0));
    		}else {
    			LogServiceFacade.noteSystemConfigLog(new LogMessage(
    					message, "1", "0", "logmanagement.funcmodule_workgroup_manage", 0));
    		}
    	}
       

        return result;
    }

    /**
     * 用户-工作组添加用户
     */
    @SuppressWarnings("unchecked")
    @RequestMapping(value="saveUserWorkgroup",method = RequestMethod.POST)
    @ResponseBody
    public Map<String,Object> saveUserWorkgroup(HttpServletRequest request,@RequestParam Map<String, Object> data){
        User user=(User)request.getSession().getAttribute("userInfo");
    	Map<String,Object> result=new HashMap<String, Object>();
		String json = data.get("data").toString();
        // "data" is a JSON array of objects, each needing workgroupId, userId, deptId, name and
        // groupName.
        List<Map<String,Object>> list = (List<Map<String,Object>>) JSONUtils.json2JavaBean(json,List.class);
        List<OrgUserWorkgroup> userWorkgroups=new ArrayList<>();
        List<String> userNames = new ArrayList<>();
        String groupName = null;
        for (Map<String,Object> map : list) {
        	OrgUserWorkgroup orgUserWorkgroup=new OrgUserWorkgroup();
            // Each membership row gets a fresh id and the current time; the operator is set only
            // when a user is in the session.
            orgUserWorkgroup.setId(IDGenerator.getUUID());
            orgUserWorkgroup.setWorkgroupId(map.get("workgroupId").toString());
            orgUserWorkgroup.setUserId(map.get("userId").toString());
            orgUserWorkgroup.setDeptId(map.get("deptId").toString());
            orgUserWorkgroup.setOperateTime(new Date());

            if(user!=null){
                orgUserWorkgroup.setOperatorId(user.getUserId());
            }
            userWorkgroups.add(orgUserWorkgroup);
            userNames.add(map.get("name").toString());
            // Only the first row's groupName is kept, so the log names a single group whatever the
            // later rows contain.
            if(null == groupName){
                groupName = map.get("groupName").toString();
            }
		}
        List<OrgUserWorkgroup> ours=userWorkgroupService.insertOrgUserWorkgroup(userWorkgroups);
        // Success means the service returned at least one inserted row.
        if(ours.size()>0){
        	result.put("msg", "succeed");
            LogServiceFacade.noteSystemConfigLog(new LogMessage(
                    Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.workgroup_tip3"),
                            new Object[]{StringUtils.join(userNames.toArray(), ","),groupName}), "2", "1", "logmanagement.funcmodule_workgroup_manage", 0));

        }else{
            result.put("msg", "fail");
            // The failure entry uses the untemplated tip4 message, without user or group names.
            LogServiceFacade.noteSystemConfigLog(new LogMessage(
                    I18nUtils.getSystemMessage("logmanagement.workgroup_tip4"), "2", "0", "logmanagement.funcmodule_workgroup_manage", 0));

        }   

        return result;
    }

    /**
     * 用户-删除工作组人员
     */
    @SuppressWarnings({ "unchecked"})
    @RequestMapping(value="deleteUserWorkgroups",method = RequestMethod.POST)
    @ResponseBody
    public Map<String,Object> deleteUserWorkgroups(@RequestParam Map<String, Object> data){

    	Map<String,Object> result=new HashMap<String, Object>();
    	// Both "data" and "names" arrive as JSON arrays; names only feed the log text.
    	List<String> ids = (List<String>) JSONUtils.json2JavaBean(data.get("data").toString(), List.class);
        List<String> names = (List<String>) JSONUtils.json2JavaBean(data.get("names").toString(), List.class);
        // The group name is read from the parameter key "groupNmae" exactly as spelled, so callers
        // must send that key.
        String groupName = data.get("groupNmae").toString();
    	int num=userWorkgroupService.deleteOrgUserWorkgroup(ids);
		// Any positive delete count is success; the success log lists the names and group, while
		// the failure log names only the group.
		if(num>0){
			result.put("msg", "succeed");
            LogServiceFacade.noteSystemConfigLog(new LogMessage(
                    Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.workgroup_tip5"),
                            new Object[]{StringUtils.join(names, ","),groupName}), "2", "1", "logmanagement.funcmodule_workgroup_manage", 0));
		}else{
			result.put("msg", "fail");
            LogServiceFacade.noteSystemConfigLog(new LogMessage(
                    Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.workgroup_tip6"),
                            new Object[]{groupName}), "2", "0", "logmanagement.funcmodule_workgroup_manage", 0));
		}

        return result;
    }

    @RequestMapping(value = "listUserWorkgroup", method = RequestMethod.POST)
    @ResponseBody
    public GridView listUserWorkgroup(@RequestParam Map<String, Object> params) {
        // Paging and filtering are left entirely to the service and its params.
        return userWorkgroupService.listUserWorkgroup(params);
    }

    @SuppressWarnings("unchecked")
    @RequestMapping(value = "getAllOrgWorkgroupTreeByUser", method = RequestMethod.POST)
    @ResponseBody
    public List<Map<String,Object>>getAllOrgWorkgroupTreeByUser(HttpServletRequest request,
                                                                @RequestParam Map<String, Object> param) {
        // Only the initial tree request is served; a request that carries a pid gets a null body.
        if(param.get("pid") != null){
            return null;
        }
        HttpSession session = request.getSession();
        Map<String, Object> rootOrg = (Map<String, Object>) session.getAttribute("rootorgnization");
        List<String> orgRootId = new ArrayList<String>();
        Boolean hasRoot=false;
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        // The root is chosen by priority: selectAll "true" takes the first organization from
        // listOrgByPidIsAble, then a non-empty rootOrgId parameter, then the id of the session's
        // "rootorgnization" map, and finally the session's "orgid". Only the rootOrgId and
        // session-root branches set hasRoot to true.
        if(param.get("selectAll")!=null&&param.get("selectAll").equals("true")){
            List<Organization> orgVisualRoot=orgService.listOrgByPidIsAble(null,"1",null);
            // When no top-level organization is found, the tree is empty.
            if(orgVisualRoot == null || orgVisualRoot.size() == 0){
                return result;
            }
            orgRootId.add(orgVisualRoot.get(0).getId());
        }else if(param.get("rootOrgId") != null && !param.get("rootOrgId").toString().equals("")){
            String orgId = param.get("rootOrgId").toString();
            orgRootId.add(orgId);
            hasRoot=true;
        }else if(rootOrg != null && rootOrg.get("id") != null){
            orgRootId.add(rootOrg.get("id").toString());
            hasRoot=true;
        }else{
            //组织可视根节点
            String orgId = (String) session.getAttribute("orgid");
            orgRootId.add(orgId);
        }

        if(orgRootId.size() > 0) {
            // Only the first root id is used, so the result holds a single tree node built from
            // it.
            result.add(workgroupService.getWorkgroupsByPid(orgRootId.get(0),hasRoot));
        }
        return result;
    }

    @RequestMapping(value = "listUserByWorkgroupIdAndUName", method = RequestMethod.POST)
    @ResponseBody
    public GridView listUserByWorkgroupIdAndUName(@RequestParam Map<String, Object> params) {
        // Filtering by workgroup id and user name is done entirely by the service.
        return userWorkgroupService.queryOrgUserByWorkgroupIdAndUName(params);
    }

    @RequestMapping(value = "getSyncWGTree", method = RequestMethod.POST)
    @ResponseBody
    public List<Map<String,Object>> getSyncWGTree(@RequestParam Map<String, Object> param, HttpServletRequest request) {
        String id = (String) param.get("id");
        if(StringUtils.isBlank(id)){
            // A blank id falls back to "1", which is treated as the top of the tree.
            id = "1";
        }

        Tenancy te = TenancyUtil.getSessionTenancy(request);
        String tenantOrgId = null;
        // The tenant org id is passed only when loading that top level; for example an id of "abc"
        // sends a null tenantOrgId, so tenant scoping applies only at the root.
        if(te != null && "1".equals(id)){
            tenantOrgId = te.getOrgId();
        }
        List<Map<String,Object>> tree = new ArrayList<>();
        Map<String, Object> org = workgroupService.getSyncWGTreeByRootId(id,tenantOrgId);
        // A null root yields an empty list rather than a list holding null.
        if(org != null){
            tree.add(org);
        }
        return tree;
    }
}
