/*
 * Serves the POST endpoints under userselect that feed a picker for organizations, roles,
 * resources and users, and returns each result as a JSON body. Each handler reads request
 * parameters, may add context from the HTTP session, and passes the map or value to
 * IUserSelectService. Results come back unchanged, except in queryPosterity. The user-listing
 * handlers take the logged-in User from the session attribute userInfo and store its id under
 * currentUserId in the same parameter map, so the service sees both the client's filters and the
 * caller. queryPosterity merges several subtree lookups into one list with no repeated ids.
 */
package com.valdarex.tempo.organization.controller;

import com.valdarex.tempo.annotation.RequestJsonParam;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.model.Resource;
import com.valdarex.tempo.organization.model.Tenancy;
import com.valdarex.tempo.organization.org.service.IOrgService;
import com.valdarex.tempo.organization.service.IUserSelectService;
import com.valdarex.tempo.organization.tenancy.util.TenancyUtil;
import com.valdarex.tempo.user.model.User;
import com.valdarex.tempo.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("userselect")
public class UserSelectController {
	
	@Autowired
	private IUserSelectService userSelectService;
	
	@Autowired
	private IOrgService orgService;
	
	/**
	 * 
	 * @Description: 功能描述：按pid 查询 组织机构数据
	 * 0 根节点
	 * @param param
	 * @param request
	 * @return
	 */
	@RequestMapping(value="getOrgs",method = RequestMethod.POST)
	@ResponseBody
	public List<Organization> getOrgs(@RequestParam Map<String,Object> param,HttpServletRequest request){
		// pid is null when the request omits it, and it is passed on as is.
		String pid = (String) param.get("pid");
		// The tenancy comes from the session; with none, tenantOrgId stays null and that null
		// reaches the service in place of an org id.
		Tenancy te = TenancyUtil.getSessionTenancy(request);
		String tenantOrgId = null;
		if (te != null) {
			tenantOrgId = te.getOrgId();
		}
		return userSelectService.getOrgsByPid(pid,tenantOrgId);
	}
	/**
	 * @Description: 功能描述：按pid 查询 角色信息数据
	 * 0 根节点
	 * @param param
	 * @return
	 */
	@RequestMapping(value="getRoles",method = RequestMethod.POST)
	@ResponseBody
	public List<Map<String,Object>> getRoles(@RequestParam Map<String,Object> param){
		String pid = (String) param.get("pid");
		return userSelectService.getRolesByPid(pid);
	}
	/**
	 * 按组织机构拾取用户
	 * 
	 * @param param
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "listUserByOrgId", method = RequestMethod.POST)
	@ResponseBody
	public GridView listUsersByDeptId(@RequestParam Map<String, Object> param, HttpServletRequest request) {
	   // Precondition: the session must hold a User under userInfo, otherwise user is null and
	   // getUserId throws NullPointerException. The put changes the bound parameter map and
	   // overwrites any currentUserId the client sent.
	   User user=(User) request.getSession().getAttribute("userInfo");	
	   param.put("currentUserId", user.getUserId());
		return userSelectService.getUserByOrgId(param);
	}
	/**
	 * 按组织机构拾取设计用户
	 * 
	 * @param param
	 * @param request  
	 * @return
	 */
	@RequestMapping(value="listDesignerUserByOrgId",method = RequestMethod.POST)
	@ResponseBody
	public GridView listDesignerUsersByDeptId(@RequestParam Map<String,Object> param, HttpServletRequest request){
		   User user=(User) request.getSession().getAttribute("userInfo");	
		   // Same session precondition and currentUserId overwrite as in listUsersByDeptId.
		   param.put("currentUserId", user.getUserId());
		return userSelectService.getDesignerUserByOrgId(param);
	}
	/**
	 * 按角色拾取用户
	 * 
	 * @param param
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "listUserByRoleId", method = RequestMethod.POST)
	@ResponseBody
	public GridView listUserByRoleId(@RequestParam Map<String, Object> param, HttpServletRequest request) {
	   User user=(User) request.getSession().getAttribute("userInfo");	
	   // Same session precondition as above; the role filter comes from the client parameters,
	   // while the caller's id comes only from the session.
	   param.put("currentUserId", user.getUserId());
		return userSelectService.getUserByRoleId(param);
	}
	   /**
	 * 按工作组拾取用户
	 * 
	 * @param param
	 * @param request 
	 * @return
	 */
	@RequestMapping(value = "listUserByWorkgroupId", method = RequestMethod.POST)
	@ResponseBody
	public GridView listUserByWorkgroupId(@RequestParam Map<String, Object> param, HttpServletRequest request) {
	   User user=(User) request.getSession().getAttribute("userInfo");	
	   // Same session precondition and currentUserId overwrite as in listUsersByDeptId.
	   param.put("currentUserId", user.getUserId());
		return userSelectService.getUserByWorkgroupId(param);
	 }
	/**
	 * 按角色拾取设计用户
	 * @param param
	 * @param request
	 * @return
	 */
	 @RequestMapping(value = "listDesignerUserByRoleId", method = RequestMethod.POST)
		@ResponseBody
		public GridView listDesignerUserByRoleId(@RequestParam Map<String, Object> param, HttpServletRequest request) {
		   User user=(User) request.getSession().getAttribute("userInfo");	
		   // Same session precondition and currentUserId overwrite as in listUsersByDeptId.
		   param.put("currentUserId", user.getUserId());
		   return userSelectService.getDesignerUserByRoleId(param);
		}
	/**
	 * 按工作组拾取设计用户
	 * @param param
	 * @param request
	 * @return
	 */
		 @RequestMapping(value = "listDesignerUserByWorkgroupId", method = RequestMethod.POST)
		 @ResponseBody
		 public GridView listDesignerUserByWorkgroupId(@RequestParam Map<String, Object> param, HttpServletRequest request) {
			User user=(User) request.getSession().getAttribute("userInfo");	
		    // Same session precondition and currentUserId overwrite as in listUsersByDeptId.
		    param.put("currentUserId", user.getUserId());
			return userSelectService.getDesignerUserByWorkgroupId(param);
		}
		
	/**
	 * 获取人员信息
	 * 
	 * @param codes
	 * @return
	 */
	@RequestMapping(value = "listUserByCodes", method = RequestMethod.POST)
	@ResponseBody
	public List<Map<String, Object>> listUserByRoleId(@RequestJsonParam List<String> codes) {
		// The codes arrive as a JSON list bound by @RequestJsonParam, not as form parameters. This
		// method overloads the Java name listUserByRoleId, told apart by parameter type, while its
		// URL is listUserByCodes.
		return userSelectService.getUserByCodes(codes);
	}
	/**
	 * 拾取岗位资源
	 * @param param
	 * @return
	 */
	@RequestMapping(value="getResources",method = RequestMethod.POST)
	@ResponseBody
	public List<Resource> getResource(@RequestParam Map<String,Object> param){
		// The whole parameter map is forwarded, not only pid, so the service decides which keys it
		// reads.
		List<Resource> resources=userSelectService. getResourceByPid(param);
		return resources;
	}
	/**
	 * 按层级编码查询组织机构及其下级机构，结果按id去重
	 * @param param 包含dLevelCode的JSON数组
	 * @return
	 */
	@RequestMapping(value="queryPosterity",method = RequestMethod.POST)
	@ResponseBody
	public List<Organization> queryPosterity(@RequestParam Object param){
		// param must be a String holding a JSON array of objects, or the cast fails. Each element
		// is read for its dLevelCode entry.
		List<Map<String,Object>> list = (List<Map<String,Object>>)JSONUtils.json2JavaBean((String)param, List.class);
		List<String> ids = new ArrayList<String>();
		List<Organization> result = new ArrayList<Organization>();
		
		// Worked example: if the first code yields orgs with ids 1 and 2 and the second yields 2
		// and 3, result holds 1, 2, 3. It keeps the first copy of 2, in the order ids were first
		// seen.
		for(Map<String,Object> map :list){
			List<Organization> orgs = userSelectService.queryPosterity((String)map.get("dLevelCode"));
			
			for(Organization organization :orgs){
				// ids mirrors the ids already in result. contains also matches null, so a second
				// organization with a null id is dropped too.
				if(!ids.contains(organization.getId())){
					result.add(organization);
					ids.add(organization.getId());
				}
			}
		}
		
		
		
		return result;
	}
	
	
}
