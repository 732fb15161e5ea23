/*
 * Serves the organization tree and its admin actions under /org: page views, lazy tree loading,
 * paged lists, create, edit, show/hide, enable/disable, delete and moving a node. Reads and writes
 * go through orgService. Each successful write is then mirrored into the static InitOrgCache so
 * the cache matches what was persisted. The write handlers record a system-configuration log entry
 * through LogServiceFacade with a success flag of "1" or "0", whichever way they end. A tenancy
 * found in the session limits what is listed under the root id "1" to that tenant's own
 * organization.
 */
package com.valdarex.tempo.organization.org.controller;

import com.valdarex.tempo.annotation.RequestJsonParam;
import com.valdarex.tempo.jpa.log.util.LogMessage;
import com.valdarex.tempo.jpa.log.util.LogServiceFacade;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.organization.job.InitOrgCache;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.model.Tenancy;
import com.valdarex.tempo.organization.org.service.IOrgService;
import com.valdarex.tempo.organization.orguser.service.IOrgUserService;
import com.valdarex.tempo.organization.role.service.IRoleService;
import com.valdarex.tempo.organization.tenancy.service.ITenantService;
import com.valdarex.tempo.organization.tenancy.util.TenancyUtil;
import com.valdarex.tempo.organization.userorg.service.IUserOrgService;
import com.valdarex.tempo.user.model.User;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.IDGenerator;
import com.valdarex.tempo.utils.JSONUtils;
import com.valdarex.tempo.utils.Utils;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * 组织架构管理Controller
 */
@Controller
@RequestMapping("/org")
public class OrgController{
    
    /**
     * Main backend for organization queries and writes; nearly every handler delegates to it.
     */
    @Autowired
    private IOrgService orgService;
    
    @Autowired
    private IUserOrgService userOrgService;
    
    /**
     * Picked by bean name "orgUserService"; used only by getOrgTreeByUser to find the logged-in
     * user's department.
     */
    @Autowired
    @Qualifier("orgUserService")
    private IOrgUserService orgUserService;
    
    /**
     * Used only by remove, to delete the roles of organizations before the organizations
     * themselves are deleted.
     */
    @Autowired
    private IRoleService roleService;
    
    /**
     * Used only by remove, to refuse deleting an organization that a tenant is bound to.
     */
    @Autowired
    private ITenantService tenantService;
    
    /**
     * 机构管理首页
     * @param request 请求参数
     * @return 视图
     */
    @RequestMapping("/view/index")
    public ModelAndView index(HttpServletRequest request) {
        
        ModelAndView v = new ModelAndView("org/view/index");
        
        // Embeds the "organization" i18n entries as a JSON string so the page's scripts can show
        // localized labels without another request.
        v.addObject("i18ndict", JSONObject
                .fromObject(I18nUtils.listI18n(request, new String[]{"organization"})).toString());
        return v;
    }
    
    @RequestMapping("/view/orgDialog")
    public String orgDialog(){
        // Returns only a view name; the dialog gets no model data from here.
        return "org/view/orgDialog";
    }
    
    @RequestMapping("/view/addOrgPartUser")
    public String addOrgPartUserDialog(){
        return "org/view/addOrgPartUser";
    }

    /**
     * 根据部门的父id列出部门
     * @param params 参数
     * @param request 请求参数
     * @return 部门列表
     */
    @SuppressWarnings("unchecked")
	@ResponseBody
    @RequestMapping(value = "/listOrgByPid", method = RequestMethod.POST)
    public List<Organization> listOrgByPid(@RequestParam Map<String, Object> params, HttpServletRequest request) {
        // A missing pid stays null, and the check below treats it the same as an empty string.
        String pid = null;
        if(params.get("pid")!=null){
            pid = params.get("pid").toString();
        }
        Organization rootOrg = null;
        List<Organization> oneLevelOrgs = null;
        // First load of the tree: the answer is a one-element list holding the root "1", with its
        // first-level children already attached, so the client gets two levels in one call.
        if(pid==null||"".equals(pid)){
            pid = "1";
            rootOrg = orgService.getOrgById(pid);;
            List<Organization> orgs = new ArrayList<Organization>();
            orgs.add(rootOrg);
            // setIcon changes the given list in place and returns that same list.
            orgs = setIcon(orgs);
            //一级机构
            Tenancy te = TenancyUtil.getSessionTenancy(request);
			// A tenant sees only its own organization as the first level, not every child of the
			// root.
			if(te!=null){//租户只显示自己的机构
				Organization o = orgService.getOrgById(te.getOrgId());
				oneLevelOrgs = new ArrayList<Organization>();
				oneLevelOrgs.add(o);
			}else{
				oneLevelOrgs = orgService.listOrgByPid(rootOrg.getId());
			}
            
            rootOrg.setChildren(setIcon(oneLevelOrgs));
            return orgs;
        }
        List<Organization> orgs = null;
        
        
        // Expanding the root node later applies the same tenant restriction, so a tenant cannot
        // open "1" and see other tenants' organizations.
        if ("1".equals(pid)) {
        	//根机构
        	Tenancy te = TenancyUtil.getSessionTenancy(request);
    		if(te!=null){
    			Organization o = orgService.getOrgById(te.getOrgId());
    			orgs = new ArrayList<Organization>();
    			orgs.add(o);
    		}else{
    			orgs = orgService.listOrgByPid(pid);
    		}
		}else{
			//普通机构
			orgs = orgService.listOrgByPid(pid);
		}
        // The return value is ignored because setIcon has already changed the items in orgs.
        setIcon(orgs);
        return orgs;
    }
    
    
    /**
     * 分页列出部门
     * @param params 参数
     * @return 部门列表
     */
    @SuppressWarnings("rawtypes")
	@ResponseBody
    @RequestMapping(value = "/listOrg", method = RequestMethod.POST)
	public GridView listOrg(@RequestParam Map params, HttpServletRequest request) {
    	Tenancy te = TenancyUtil.getSessionTenancy(request);
		if(te!=null){//只能操作租户下的机构
			// Passing the tenancy under the "tenancy" key lets the service filter the paged query;
			// without a tenant, params go through unchanged.
			params.put("tenancy", te);
		}
		return orgService.listOrgByPager(params);
    }
    
    /**
     * 保存
     * @param org 部门
     * @param request 请求参数
     * @return 结果
     */
    @ResponseBody
    @RequestMapping(value = "/save", method = RequestMethod.POST)
    public Map<String, Object> save(@RequestJsonParam Organization org, HttpServletRequest request) {
    	 Map<String, Object> result = new HashMap<String, Object>();
		// A tenant user may not add an organization directly under the root "1"; this is rejected
		// before any lookup or write.
		Tenancy te = TenancyUtil.getSessionTenancy(request);
		//如果是租户用户，租户下不能新增一级机构
		if(te!=null&&"1".equals(org.getParentId())){
			result.put("success", false);
			result.put("msg", "您无权新增一级机构");
		}else{
			Organization nearest = null;
	    	// The duplicate-code check is limited to one top-level branch. For a level "0"
	    	// organization the branch comes from the parent itself; otherwise it comes from the
	    	// org that getParentOrgById returns for the parent with mode "nearest".
	    	if("0".equals(org.getdLevel())){//一级机构
	    		nearest = orgService.getOrgById(org.getParentId());//父机构
	    	}else{
	    		nearest = orgService.getParentOrgById(org.getParentId(), "nearest");
	    	}
	    	String rootDlevelCode = nearest.getdLevelCode();
	    	// Keeps the first three characters of the level code as the branch key, for example
	    	// "001005" becomes "001". Null, empty or shorter codes are passed on as they are.
	    	if(rootDlevelCode!=null&&!"".equals(rootDlevelCode)&&rootDlevelCode.length()>=3){
	    		rootDlevelCode = rootDlevelCode.substring(0, 3);//机构层次码前三位是所属顶级机构
	    	}
	        List<Organization> sameCodeOrgs = orgService.getChildOrgByCode(org.getDeptCode(),rootDlevelCode);
	        
	        // The new organization has no id yet, so any match on its code in the same branch is a
	        // clash.
	        if(sameCodeOrgs.size()>0){
	            result.put("success", false);
	            result.put("msg", I18nUtils.getMessage("organization.org_msg_code_exists", request.getLocale()));
	        }else {
	            // The UUID is assigned only once the code check passes, and new organizations
	            // start enabled ("1"). The cache is updated after save so it holds the persisted
	            // row.
	            org.setId(IDGenerator.getUUID());
	            org.setIsAble("1");
	            orgService.save(org);
	            InitOrgCache.add(org);
	            result.put("success", true);
	        }
		}
        // The log is written on failure too, with "0" as the third argument. The second argument
        // is "0" here, "2" in edit, enable, disable and move, and "1" in remove.
        boolean isSuccess = (boolean) result.get("success");
        if (isSuccess) {
            // The organization_tip_1 template gets the department code filled in through
            // Utils.replaceArray.
            LogServiceFacade.noteSystemConfigLog(new LogMessage(
                    (Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.organization_tip_1"), new Object[]{ org.getDeptCode() })),"0", "1", "logmanagement.funcmodule_org_manage", 0));
        } else {
            LogServiceFacade.noteSystemConfigLog(new LogMessage((Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.organization_tip_1"), new Object[]{ org.getDeptCode() })),"0", "0", "logmanagement.funcmodule_org_manage", 0));
        }
        return result;
        
    }
    
    /**
     * 编辑
     * @param org 部门
     * @param request 请求参数
     * @return 结果
     */
    @ResponseBody
    @RequestMapping(value = "/edit", method = RequestMethod.POST)
    public Map<String, Object> edit(@RequestJsonParam Organization org, HttpServletRequest request) {
        Map<String, Object> result = new HashMap<String, Object>();
        Organization nearest = null;
    	// The branch key is found the same way as in save, so an edit checks uniqueness against
    	// the same set of organizations.
    	if("0".equals(org.getdLevel())){//一级机构
    		nearest = orgService.getOrgById(org.getParentId());//父机构
    	}else{
    		nearest = orgService.getParentOrgById(org.getParentId(), "nearest");
    	}
    	
    	String rootDlevelCode = nearest.getdLevelCode();
    	if(rootDlevelCode!=null&&!"".equals(rootDlevelCode)&&rootDlevelCode.length()>=3){
    		rootDlevelCode = rootDlevelCode.substring(0, 3);//机构层次码前三位是所属顶级机构
    	}
        List<Organization> sameCodeOrgs = orgService.getChildOrgByCode(org.getDeptCode(),rootDlevelCode);
        
        // One match is allowed if it is the organization being edited, which happens when its code
        // is unchanged. For example, editing A returns [A]: accepted; it returns [B]: conflict;
        // two rows: conflict.
        if(sameCodeOrgs.size()>1||(sameCodeOrgs.size()==1&&!sameCodeOrgs.get(0).getId().equals(org.getId()))){
            result.put("success", false);
            result.put("msg", I18nUtils.getMessage("organization.org_msg_code_exists", request.getLocale()));
        }else {
            // The cache is updated only after the edit is persisted, and only on success.
            orgService.edit(org);
            result.put("success", true);
            InitOrgCache.update(org);
        }
        boolean isSuccess = (boolean) result.get("success");
        if (isSuccess) {
            LogServiceFacade.noteSystemConfigLog(new LogMessage(
                    (Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.organization_tip_2"), new Object[]{ org.getDeptCode() })),"2", "1", "logmanagement.funcmodule_org_manage", 0));
        } else {
            LogServiceFacade.noteSystemConfigLog(new LogMessage((Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.organization_tip_2"), new Object[]{ org.getDeptCode() })),"2", "0", "logmanagement.funcmodule_org_manage", 0));
        }
        return result;
    }
    
    /**
     * 设置机构不显示
     * @param ids 需要调整的ID串
     * @param request 请求参数
     * @return 不显示影响的条数
     */
    @ResponseBody
    @RequestMapping(value = "/notShow", method = RequestMethod.POST)
    public Map<String, Object> notShow(@RequestParam String ids, HttpServletRequest request) {
        Map<String, Object> result = new HashMap<String, Object>();
        // ids is a comma-separated list, for example "a,b" gives ["a","b"]; the hidden flag is set
        // to "1" for all of them in one call.
        String[] idArray = ids.split(",");
        int count = orgService.updateNotShow(idArray,"1");
        // The organizations are reloaded after the update so the cache gets their persisted state
        // rather than a locally changed copy.
        List<Organization> inId = orgService.listOrgInId(idArray);
        for (Organization org : inId) {
			InitOrgCache.update(org);
		}
        result.put("notShowCount", count);
        return result;
    }
    
    /**
     * 设置机构可见
     * @param ids 需要调整的ID串
     * @param request 请求参数
     * @return 可见影响的条数
     */
    @ResponseBody
    @RequestMapping(value = "/mustShow", method = RequestMethod.POST)
    public Map<String, Object> mustShow(@RequestParam String ids, HttpServletRequest request) {
        Map<String, Object> result = new HashMap<String, Object>();
        String[] idArray = ids.split(",");
        // Same as notShow but sets the flag to "0"; the count is still returned under
        // "notShowCount".
        int count = orgService.updateNotShow(idArray,"0");
        List<Organization> inId = orgService.listOrgInId(idArray);
        for (Organization org : inId) {
			InitOrgCache.update(org);
		}
        result.put("notShowCount", count);
        return result;
    }

    /**
     * 移除部门
     * @param ids 部门ID串
     * @param request 请求参数
     * @return 结果
     */
    @ResponseBody
    @RequestMapping(value = "/remove", method = RequestMethod.POST)
    public Map<String, Object> remove(@RequestParam String ids, HttpServletRequest request) {
        Map<String, Object> result = new HashMap<String, Object>();
        // The checks below run in order, and a later check runs only if the earlier ones passed.
        // The first problem found for any id rejects the whole batch, so no organization is
        // deleted in that case.
        String[] idArray = ids.split(",");
        String msg = null;
        // 是否存在下级部门
        for (String id : idArray) {
            // An organization that still has child organizations cannot be removed.
            if(orgService.getChildrenByPid(id).size()>0){
                msg = I18nUtils.getMessage("organization.org_msg_hassub", request.getLocale());
                break;
            }
        }
        // 是否存在用户
        if(msg==null){
        	for (String id : idArray) {
        		// An organization that still has users cannot be removed.
        		if(orgService.listOrgUser(id).size()>0){
					msg = I18nUtils.getMessage("organization.org_msg_hasuser", request.getLocale());
					break;
        		}
        	}
        }
        // 是否存在用户-部门关系
        if(msg==null){
        	for (String id : idArray) {
        		// An organization that still has user-organization links cannot be removed.
        		if(orgService.listUserOrg(id).size()>0){
					msg = I18nUtils.getMessage("organization.orguserdept_msg_have_user", request.getLocale());
					break;
        		}
        	}
        }
        // 是否存在租户
        if(msg==null){
        	for(String id : idArray){
        		Tenancy te = tenantService.getTenantByOrgId(id);
        		// A tenant counts as bound only if it exists and its id is not blank. This message
        		// is fixed text, unlike the localized ones above.
        		if(te!=null&&StringUtils.isNotBlank(te.getId())){
        			msg = "组织存在关联的租户，不能删除";
        			break;
        		}
        	}
        }
        if(msg!=null){
            result.put("success", false);
            result.put("msg", msg);
        }else{
            // Roles tied to the organizations are deleted first, then the organizations, then the
            // cache entries by id.
            roleService.deleteRolesByOrgIds(idArray);
            orgService.remove(idArray);
            result.put("success", true);
            // This Arrays is the backport class, whose asList returns a raw List, hence the cast.
            InitOrgCache.remove((List<String>)Arrays.asList(idArray));//类型转换
        }
        boolean isSuccess = (boolean) result.get("success");
        if (isSuccess) {
            LogServiceFacade.noteSystemConfigLog(new LogMessage(
                    I18nUtils.getSystemMessage("logmanagement.organization_tip_3"), "1", "1", "logmanagement.funcmodule_org_manage", 0));
        } else {
            LogServiceFacade.noteSystemConfigLog(new LogMessage(I18nUtils.getSystemMessage("logmanagement.organization_tip_3"), "1", "0", "logmanagement.funcmodule_org_manage", 0));
        }
        return result;
    }
    
    /**
     * 部门启用
     * @param ids 部门IDs
     * @return 结果
     */
    @ResponseBody
    @RequestMapping(value = "/enable", method = RequestMethod.POST)
    public boolean enable(@RequestParam String ids) {
    	String[] idArray = ids.split(",");
        // The cache state is changed only if the database update reports success.
        boolean isSuccess = orgService.updateState(idArray, true);
        if (isSuccess) {
        	InitOrgCache.updateState((List<String>)Arrays.asList(idArray), true);
            LogServiceFacade.noteSystemConfigLog(new LogMessage(
                    I18nUtils.getSystemMessage("logmanagement.organization_tip_4"), "2", "1", "logmanagement.funcmodule_org_manage", 0));
        } else {
            LogServiceFacade.noteSystemConfigLog(new LogMessage(I18nUtils.getSystemMessage("logmanagement.organization_tip_4"), "2", "0", "logmanagement.funcmodule_org_manage", 0));
        }
        return isSuccess;
    }
    
    /**
     * 部门停用
     * @param ids 部门IDs
     * @return 结果
     */
    @ResponseBody
    @RequestMapping(value = "/disable", method = RequestMethod.POST)
    public boolean disable(@RequestParam String ids) {
    	String[] idArray = ids.split(",");
    	// Mirror of enable: sets the state to false and updates the cache only on success.
    	boolean isSuccess = orgService.updateState(idArray, false);
    	if (isSuccess) {
    		InitOrgCache.updateState((List<String>)Arrays.asList(idArray), false);
    		LogServiceFacade.noteSystemConfigLog(new LogMessage(
    				I18nUtils.getSystemMessage("logmanagement.organization_tip_5"), "2", "1", "logmanagement.funcmodule_org_manage", 0));
    	} else {
    		LogServiceFacade.noteSystemConfigLog(new LogMessage(I18nUtils.getSystemMessage("logmanagement.organization_tip_5"), "2", "0", "logmanagement.funcmodule_org_manage", 0));
    	}
        return isSuccess;
    }
    
    /**
     * 根据子机构ID查询树最近的根ID
     * @param id
     * @return
     */
    @ResponseBody
    @RequestMapping(value="/listOrgTreeRootIdByCid",method = RequestMethod.POST)
    public String listOrgTreeRootIdByCid(String id){
    	// Returns the parentId of the org found with mode "nearest", not that org's own id.
    	Organization org = orgService.getParentOrgById(id,"nearest");
    	return org.getParentId();
                
    }
    
    /**
     * 根据子机构ID查询树最远的根ID
     * @param id
     * @return
     */
    @ResponseBody
    @RequestMapping(value="/listTreeRootOrgIdByCid",method = RequestMethod.POST)
    public String listTreeRootOrgIdByCid(String id){
    	// Returns the id of the org found with mode "farthest".
    	Organization org = orgService.getParentOrgById(id,"farthest");
    	return org.getId();
    }
    
    
    /**
     * 按树移动节点
     * @param selectmoveorgid
     * @param targetid
     * @param request
     * @return
     */
    @ResponseBody
	@RequestMapping(value="/move",method = RequestMethod.POST)/*树移动节点*/
	public Map<String, Object> move(String selectmoveorgid ,String targetid,HttpServletRequest request){
		Map<String,Object> map=new HashMap<String,Object>();
		List<String> messages=new ArrayList<String>();
		// A move is checked in stages, and each stage runs only if no message has been added yet:
		// moving a node onto itself, moving across top-level branches, and moving into its own
		// subtree.
		if(selectmoveorgid.equals(targetid)){
			messages.add(I18nUtils.getMessage("organization.org_msg_cannot_move_own", request.getLocale()));
		}else{
			Organization select=orgService.getOrgById(selectmoveorgid);
			Organization target=orgService.getOrgById(targetid);
			// The branch check runs only when both level codes have at least three characters;
			// shorter codes skip it.
			if(select.getdLevelCode().length()>=3&&target.getdLevelCode().length()>=3){
				String selectRootOrgDlc=select.getdLevelCode().substring(0, 3);
				String targetRootOrgDlc=target.getdLevelCode().substring(0, 3);
				if(!selectRootOrgDlc.equals(targetRootOrgDlc)){
					messages.add(I18nUtils.getMessage("organization.org_msg_cannt_across", request.getLocale()));
				}
			}
			if(messages.size()==0){
				// If the target is anywhere in the selected node's subtree, the move would create
				// a cycle, so it is rejected.
				List<Organization> sourceDepts = orgService.queryAllChildren(selectmoveorgid);
				for(Organization o:sourceDepts){
					if(o.getId().equals(targetid)){
						messages.add(I18nUtils.getMessage("organization.org_msg_cannt_move_suborg", request.getLocale()));
						break;
					}
				}
			}
			if(messages.size()==0){
				// The old level code is saved before setdLevelCode overwrites it; its length is
				// needed to rebase the descendants below.
				String oldDLevel=select.getdLevelCode();//原来的dLevelCode
				// Descendants are fetched before the parent changes. The id check below suggests
				// the list may include the selected node itself.
				List<Organization> selectChildrens=orgService.queryAllChildren(select.getId());//选中机构的所有子机构
				select.setParentId(targetid);
				// The new level code comes from the service for a child placed under the target.
				select.setdLevelCode(orgService.getdLevelCode(targetid));
				orgService.edit(select);
				InitOrgCache.update(select);
				if(selectChildrens.size()>0){//修改选中机构下的所有子机构的dLevelCode
					String selectDlevelCode=select.getdLevelCode();
					for(Organization org:selectChildrens){
						if(!select.getId().equals(org.getId())){//过滤编辑的机构。
							String currDlevelCode=org.getdLevelCode();
							int oldCodeLength=oldDLevel.length();
							// Rebases each descendant by swapping the old prefix for the new one.
							// For example: old "001002", child "001002003", new "001005007" gives
							// "001005007003".
							currDlevelCode=currDlevelCode.substring(oldCodeLength);
							String newDlevelCode=selectDlevelCode+currDlevelCode;
							org.setdLevelCode(newDlevelCode);
							orgService.edit(org);
							InitOrgCache.update(org);
						}
					}
				}
			}
		}
		// Validation messages are returned under "messages" only when the move is rejected.
		if(messages.size()>0){
			map.put("success", false);
			map.put("messages", messages);
		}else{
			map.put("success", true);
		}
        boolean isSuccess = (boolean) map.get("success");
        if (isSuccess) {
            LogServiceFacade.noteSystemConfigLog(new LogMessage(
            		I18nUtils.getSystemMessage("logmanagement.organization_tip_6"), "2", "1", "logmanagement.funcmodule_org_manage", 0));
        } else {
            LogServiceFacade.noteSystemConfigLog(new LogMessage(I18nUtils.getSystemMessage("logmanagement.organization_tip_6"), "2", "0", "logmanagement.funcmodule_org_manage", 0));
        }
		return map;
	}
    
	@SuppressWarnings("rawtypes")
	@ResponseBody
    @RequestMapping(value = "/listOrgUser", method = RequestMethod.POST)
	public GridView listOrgUser(@RequestParam Map params) {
    	// Pass-through to the service's paged list of users in an organization.
    	return orgService.listOrgUser(params);
    }
	
	@SuppressWarnings("rawtypes")
	@ResponseBody
    @RequestMapping(value = "/listAllOrgUserByOrg", method = RequestMethod.POST)
	public Object listAllOrgUserByOrg(@RequestParam Map params) {
    	// Pass-through; the service's result is returned as JSON unchanged.
    	return orgService.listAllOrgUserByOrg(params);
    }

	/**
	 * 获取最近的下级机构
	 * @param orgId 当前机构ID
	 * @return 机构
	 */
	@ResponseBody
    @RequestMapping(value = "getLowerClosestOrg", method = RequestMethod.POST)
    public Object getLowerClosestOrg(@RequestParam String orgId){
	    return orgService.getParentOrgById(orgId,"nearst");
        
	}
	
	/**
     * 获取最远的上级机构
     * @param orgId 机构ID
     * @return result 上级机构
     */
    @ResponseBody
    @RequestMapping(value = "getUpperClosestOrg", method = RequestMethod.POST)
    public Object getUpperClosestOrg(@RequestParam String orgId){
        // Returns the whole organization object found with mode "farthest", not just an id.
        return orgService.getParentOrgById(orgId,"farthest");
        
    }
    
    /**
     * 根据登录用户查询他所有的子机构
     * @param request 请求参数
     * @param param 父机构id
     * @return 机构列表
     */
    @SuppressWarnings("unchecked")
	@ResponseBody
	@RequestMapping(value = "getOrgTreeByUser", method = RequestMethod.POST)
	public List<Organization> getOrgTreeByUser(HttpServletRequest request,@RequestParam Map<String,Object> param){
		// Without a pid this is the first load, so the tree is rooted at the logged-in user's
		// organization.
		String pid = (String)param.get("pid");
		if(pid == null){
			//获取机构id
			User user = (User) request.getSession().getAttribute("userInfo");
			OrgUser orgUser = orgUserService.getOrgUserById(user.getUserId());
			String orgId = orgUser.getDeptId();
			Organization org = orgService.getParentOrgById(orgId, "nearest");
			List<Organization> orgs = new ArrayList<Organization>();
			// A disabled root (isAble "0") yields an empty list, so the user sees no tree.
			if("0".equals(org.getIsAble())){
			    //机构已禁用，返回空列表
			    return orgs;
			}
			orgs.add(org);
			orgs = setIcon(orgs);
			// Only enabled ("1") children are attached, with no level filter (null).
			org.setChildren(setIcon(orgService.listOrgByPidIsAble(org.getId(), "1",null)));
			return orgs;
		}else{
			// Expanding a node loads its enabled children.
			return setIcon(orgService.listOrgByPidIsAble(pid, "1",null));
		}
	}
	
	 /**
     * 根据登录用户查询机构树
     * @param request 请求参数
     * @param param 当前
     * @return 机构列表
     */
    @ResponseBody
	@RequestMapping(value = "getAllOrgTreeByUser", method = RequestMethod.POST)
	public List<Organization> getAllOrgTreeByUser(HttpServletRequest request,@RequestParam Map<String,Object> param){
		// Pass-through; the service reads whatever it needs from param.
		return orgService.getAllOrgTreeByUser(param);
	}
	
	/**
	 * 根据登录用户查询已同步的机构树
	 * @param param 当前
	 * @return 机构列表
	 */
	 @ResponseBody
		@RequestMapping(value = "getAllSyncOrgTreeByUser", method = RequestMethod.POST)
		public List<Organization> getAllSyncOrgTreeByUser(HttpServletRequest request,@RequestParam Map<String,Object> param){
			// Pass-through to the synchronized-tree query.
			return orgService.getAllSycnOrgTreeByUser(param);
		}
	 
	 /**
	     * 获取机构树
	     * @param param 机构id,是否根，层级
	     * @param request 请求参数
	     * @return 机构列表
	     */
	 	@SuppressWarnings("unchecked")
	    @ResponseBody
	    @RequestMapping(value = "getOrgTree", method = RequestMethod.POST)
	    public List<Organization> getOrgTree(@RequestParam Map<String,Object> param,HttpServletRequest request){
			// pid is the node to expand, isRoot "1" wraps the result under that node, and dLevel
			// filters children by level.
			String pid = (String)param.get("pid");//父ID
	    	String isRoot = (String)param.get("isRoot");//是否需要查询父机构
	    	String dLevel = (String)param.get("dLevel");//机构层级
	    	
	    	Tenancy te = TenancyUtil.getSessionTenancy(request);
	        // A missing or empty pid forces the full tree from root "1", wrapped under the root.
	        if(pid==null||"".equals(pid)){
	            pid = "1";
	            isRoot = "1";
	        }
	        Organization rootOrg = null;
	        List<Organization> orgs = new ArrayList<Organization>();
	        if("1".equals(isRoot)){//在查询子所在机构下的机构时，不需要查询父机构
	        	rootOrg = orgService.getOrgById(pid);
	        	orgs.add(rootOrg);
	        	orgs = setIcon(orgs);
	        }
	        List<Organization> oneLevelOrgs = null;
	        //获取一级机构
			if(te!=null&&"1".equals(pid)){//租户只显示自己的机构
				Organization o = orgService.getOrgById(te.getOrgId());
				oneLevelOrgs = new ArrayList<Organization>();
				oneLevelOrgs.add(o);
			}else if(rootOrg!=null){
				pid =rootOrg.getId();
				oneLevelOrgs = orgService.listOrgByPidIsAble(pid, "1",dLevel);
			}else{
				oneLevelOrgs = orgService.listOrgByPidIsAble(pid, "1",dLevel);
			}
	        //将查询到的一级机构，放到根机构中
	        if(rootOrg!=null){
	        	rootOrg.setChildren(setIcon(oneLevelOrgs));
	        	return orgs;
	        }else{//不需要根机构
	        	return setIcon(oneLevelOrgs);
	        }
	    }
    
    /**
     * 给机构树设置icon
     * @param orgs
     */
    private List<Organization> setIcon(List<Organization> orgs){
    	// Level "0" gets the organization icon and "1" the department icon; other levels keep
    	// their icon. A null parentId then forces the organization icon whatever the level.
    	for(Organization org : orgs){
            if("0".equals(org.getdLevel())){
                org.setIcon("ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-org-organization");
            }else if("1".equals(org.getdLevel())){
                org.setIcon("ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-org-deptartment");
            }
            if(org.getParentId() ==null){
                org.setIcon("ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-org-organization");
            }
        }
    	return orgs;
    }
    
    @ResponseBody
    @RequestMapping(value = "listOrgInId", method = RequestMethod.POST)
    public List<Organization> listOrgInId(@RequestParam Object param){
        // param is expected to be a JSON array string of ids, parsed into a List and passed on as
        // an array.
        Object param2 = JSONUtils.json2JavaBean((String)param,List.class);
        List<String> list = (List<String>) param2;
        
        return orgService.listOrgInId(list.toArray(new String[list.size()]));
    }
    
    @ResponseBody
    @RequestMapping(value = "listOrgInCode",method = RequestMethod.POST)
    public List<Organization> listOrgInCode(@RequestJsonParam List<String> codes){
    	// The codes come from the JSON request body through RequestJsonParam.
    	return orgService.listOrgInCode(codes.toArray(new String[codes.size()]));
    }
    
    
    /**
     * 获取同步机构树
     * @param param
     * @param request
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "getSyncOrgTree", method = RequestMethod.POST)
    public List<Organization> getSyncOrgTree(@RequestParam Map<String,Object> param,HttpServletRequest request){
    	String id = (String)param.get("id");
    	// A blank id means the root "1".
    	if(StringUtils.isBlank(id)){
    		id = "1";
    	}
    	List<Organization> tree = new ArrayList<Organization>();
    	//如果是根id，租户只查询自己的机构
    	Tenancy te = TenancyUtil.getSessionTenancy(request);
    	String tenantOrgId = null;
    	// The tenant's organization id is passed only for root requests, so deeper nodes are
    	// loaded without it.
    	if(te!=null&&"1".equals(id)){
    		tenantOrgId = te.getOrgId();
    	}
    	
    	Organization org = orgService.getSyncOrgTreeByRootId(id,tenantOrgId);
    	// The answer is a one-element list, or an empty list if the service finds nothing.
    	if(org != null){
    		tree.add(org);
    	}
    		
    	return tree;
    }
}
