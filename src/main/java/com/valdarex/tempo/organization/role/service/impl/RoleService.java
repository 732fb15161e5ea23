/*
 * Spring service for roles that builds the role trees shown in the UI, alongside plain delegations
 * to the role DAO. The tree methods fetch flat rows of maps with ID, PARENT_ID, TYPE and NAME
 * keys, set an icon on each row according to whether TYPE is 999, and link rows to their parents
 * through a children list. queryFullRoleByParentId and queryFullRoleAsyncByParentId also flag the
 * roles a given user already holds as hidden. getSyncRoleTreeByRootId merges organization and role
 * rows and builds the tree recursively under one root. getButtonStatus reads role codes from the
 * HTTP session.
 */
package com.valdarex.tempo.organization.role.service.impl;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.organization.model.OrgUserRole;
import com.valdarex.tempo.organization.model.Role;
import com.valdarex.tempo.organization.role.dao.IOrgUserRoleDao;
import com.valdarex.tempo.organization.role.dao.IRoleDao;
import com.valdarex.tempo.organization.role.service.IRoleService;
import com.valdarex.tempo.utils.ThreeMemberUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RoleService implements IRoleService {

	@Autowired
	private IOrgUserRoleDao orgUserRoleDao;

	@Autowired
	private IRoleDao roleDao;

	@Override
	public GridView queryRolesByPager(Map params) {
		PageAble pa = PageAble.createPage(params);
        // parentId and name must be present, because toString on a missing key throws before the
        // DAO is called.
        return roleDao.queryRolesByDeptId(params.get("parentId").toString(),params.get("name").toString(),pa);
	}

	@Override
	public GridView queryRolesByDLevelCode(Map params) {
		PageAble pa = PageAble.createPage(params);
		// Unlike the pager query, a missing key here passes null to the DAO.
		String dLevelCode = (String)params.get("dLevelCode");
		String name = (String)params.get("name");
		return roleDao.queryRolesByDLevelCode(dLevelCode,name,pa);
	}

	@Override
	public List<Role> queryRoles() {
		return roleDao.queryRoles();
	}

	@Override
	public Role queryAdminRole() {
		return roleDao.queryAdminRole();
	}

	@Override
	public Role insertRole(Role role) {
		return roleDao.insertRole(role);
	}

	@Override
	public Role updateRole(Role role) {
		return roleDao.updateRole(role);
	}

	@Override
	public int deleteRoles(List<String> roleIds) {
		// Deletes one role at a time and sums the counts; an empty list returns 0.
		int count = 0;
		for (String id : roleIds) {
			int num = roleDao.deleteRole(id);
			count = count + num;
		}
		return count;
	}

	@Override
	public List<Map<String, Object>> queryFullRoleByParentId(String pid, String orgUserId) {
		//查所有
		List<Map<String, Object>> allList = roleDao.queryFullRoleByParentId(pid);
		//查该用户所有角色
		List<OrgUserRole> orgUserRoles = null;
		// Without a user ID, roleIds stays empty and no row is flagged hidden.
		if(orgUserId!=null && !orgUserId.isEmpty()){
			orgUserRoles = this.orgUserRoleDao.listRoleByOrgUser(orgUserId);
		}
		//取所有角色ID
		List<String> roleIds = new ArrayList<>();
		for (int i = 0; orgUserRoles!=null && i < orgUserRoles.size(); i++) {
			roleIds.add(orgUserRoles.get(i).getRoleId());
		}
		//转为map
		Map<String,Map<String, Object>> idMap = new HashMap<String,Map<String, Object>>();
		//对比,类型及判断是否为该用户已有角色
		for(int i=0;i<allList.size();i++){
			Map<String, Object> map = allList.get(i);
			// Rows whose ID matches a role the user already holds are flagged hidden=true.
			if(roleIds.contains(map.get("ID"))){
				System.out.println("隐藏规则"+map.get("NAME"));
				map.put("hidden", true);
			}
			// String.valueOf turns a null TYPE into "null", which falls through to the
			// organization icon.
			String type = String.valueOf(map.get("TYPE"));
			if("999".equals(type)){
				map.put("icon", "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-org-user");
			}else{
				map.put("icon", "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-org-organization");
			}
			//添加到Map中
			idMap.put((String)map.get("ID"), map);
		}
		//从父节点开始开始做树
		List<Map<String, Object>> rootList = new ArrayList<Map<String, Object>>();
		// This second pass runs after every row is indexed, so a child listed before its parent
		// still finds it. A row with no PARENT_ID, or whose parent is not in the result, becomes a
		// root. For example, rows D1 (no parent) and R1 (parent D1) give one root D1 with children
		// [R1].
		for (int i = 0; i < allList.size(); i++) {
			Map<String, Object> node = allList.get(i);
			String lpid = (String)node.get("PARENT_ID");
			if (lpid == null) {
				rootList.add(node);
			} else {
				Map<String, Object> parentNode = idMap.get(lpid);
				if (parentNode == null) {
					rootList.add(node);
				} else {
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> children = (List<Map<String, Object>>) parentNode.get("children");
					// The children list is created on first use, so leaf rows carry no children
					// key.
					if (children == null) {
						children = new ArrayList<Map<String, Object>>();
						parentNode.put("children", children);
					}
					children.add(node);
				}
			}
		}
		return rootList;
	}
	
	@Override
	public List<Map<String, Object>> getRolesByPid(String pid) {
		List<Map<String, Object>> children = roleDao.queryRoleByParentId(pid);
		// A null or empty result is returned unchanged.
		if (children != null && children.size()>0) {
			for (Map<String, Object> c : children) {
				String type = String.valueOf(c.get("TYPE"));
				if("999".equals(type)){
					c.put("icon", "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-org-user");
				}else{
					c.put("icon", "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-org-organization");
				}
			}
		}
		return children;
	}

	@Override
	public int deleteRolesByOrgIds(String[] ids) {
		return roleDao.deleteRolesByOrgIds(ids);
	}

	@Override
	public Map<String, Object> getSyncRoleTreeByRootId(String rootId, String tenantOrgId) {
		Map<String, Object> rootOrg = null;
		// A blank rootId returns null without any query.
		if(StringUtils.isBlank(rootId)){
			return rootOrg;
		}
		List<Map<String, Object>> allOrg = null;
		List<Map<String, Object>> allRole = null;
		//获取当前节点的组织
		rootOrg = roleDao.getRoleOrgById(rootId);		
		// For root 1, a non-blank tenantOrgId limits the tree to that organization's descendants
		// by DLEVELCODE; otherwise every organization and role is loaded. If the tenant
		// organization is not found, both lists stay null and the root row (or null) comes back
		// without children.
		if("1".equals(rootId)){//平台用户
			if(StringUtils.isNotBlank(tenantOrgId)){
				Map<String, Object> tenantOrg = roleDao.getRoleOrgById(tenantOrgId);				
				if(tenantOrg!=null){
					allOrg = roleDao.queryRoleOrgPosterity((String)tenantOrg.get("DLEVELCODE"));
					allRole = roleDao.queryOrgRolePosterity((String)tenantOrg.get("DLEVELCODE"));
				}
			}else{
				//查询所有的组织
				allOrg = roleDao.queryRoleOrg();
				//查询组织下面的角色
				allRole = roleDao.queryOrgRole();
			}
		}else{//其他
			// For any other root, the root row must exist, because its DLEVELCODE selects the
			// descendants.
			if(rootOrg==null){
				return rootOrg;
			}
			//查询节点下面的组织
			allOrg = roleDao.queryRoleOrgPosterity((String)rootOrg.get("DLEVELCODE"));
			//查询组织下面的角色
			allRole = roleDao.queryOrgRolePosterity((String)rootOrg.get("DLEVELCODE"));
		}		
		// With no organizations below, the root is returned without a children key.
		if(allOrg==null || allOrg.size()==0){
			return rootOrg;
		}
		if(rootOrg==null){
			return rootOrg;
		}
		//合并角色组织
		if(allRole!=null){
			// Role rows join the organization list, so buildTree places both kinds under their
			// PARENT_ID.
			allOrg.addAll(allRole);
		}
		//构建树
		rootOrg = buildTree(rootOrg, allOrg);
		return rootOrg;
	}
	
	/**
	 * 递归构建树
	 * @param org
	 * @param orgs
	 * @return
	 */
	private Map<String, Object> buildTree(Map<String, Object> org, List<Map<String, Object>> orgs){
		//从所有的组织中取出直接下级
		List<Map<String, Object>> children = new ArrayList<>();		
		// Claimed children are removed from the shared list, so each row is attached at most once
		// and deeper calls scan fewer rows. Rows whose parent is not reachable from the root never
		// enter the tree.
		for (Iterator<Map<String, Object>> iterator = orgs.iterator(); iterator.hasNext();) {
			Map<String, Object> item =  iterator.next();
			if(org.get("ID").equals(item.get("PARENT_ID"))){
				children.add(item);
				iterator.remove();
			}			
		}		
		org.put("children", children);
		// Role children get a suffix that counts down from 999 in child order, appended after
		// their own subtree is built. Under a parent with DLEVELCODE 0012, the first role child
		// becomes 0012999 and the second 0012998, while non-role children use no number.
		int level = 999;
		//每一个下级递归下去
		for (Map<String, Object> organization : children) {
			// buildTree returns the same map it is given, so the reassignment does not swap the
			// element.
			organization = buildTree(organization, orgs);
			//判断下级是否角色,加层级数字
			if("999".equals(organization.get("TYPE"))){				
				String dlc = (String)org.get("DLEVELCODE");
				organization.put("DLEVELCODE", dlc+level);
				level--;
			}			
		}		
		//判断type为999的赋予角色样式,其他为部门样式
		if("999".equals(org.get("TYPE"))){
			org.put("icon", "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-org-user");
		}else{
			org.put("icon", "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-org-organization");
		}
		return org;
	}


	@Override
	public Map<String, Object> getButtonStatus(HttpServletRequest request) {
		Map<String, Object> map = new HashMap<>();
		// When three-member mode is off, the map holds only all=true.
		if(!ThreeMemberUtil.isThreeMemberEnable()){
			map.put("all", true);
			return map;
		}
		HttpSession session = request.getSession();
		// Expects the session attribute roleCodes to hold a comma-separated list of codes.
		String roleCodes = (String)session.getAttribute("roleCodes");
		List<String> codes = Arrays.asList(roleCodes.split(","));
		if(codes.contains("XTGLY")){
			map.put("privilege", false);
		}
		// This check runs after XTGLY, so a user holding both codes ends with privilege true;
		// holding neither leaves the map empty.
		if(codes.contains("SYS_AQGLY")){
			map.put("privilege", true);
		}
		return map;
	}

	@Override
	public List<Map<String, Object>> queryFullRoleAsyncByParentId(Map<String, Object> param) {
		String orgUserId = (String)param.get("orgUserId");
		//isRole 为 1 时返回空列表
		String isRole = (String)param.get("isRole");
		// isRole equal to 1 returns an empty list without querying.
		if(isRole!=null && "1".equals(isRole)){
			return new ArrayList<>();
		}
		//查所有
		List<Map<String, Object>> allList = roleDao.queryFullRoleAsyncByParentId(param);
		//查该用户所有角色
		List<OrgUserRole> orgUserRoles = null;
		if(orgUserId!=null && !orgUserId.isEmpty()){
			orgUserRoles = this.orgUserRoleDao.listRoleByOrgUser(orgUserId);
		}
		//取所有角色ID
		List<String> roleIds = new ArrayList<>();
		for (int i = 0; orgUserRoles!=null && i < orgUserRoles.size(); i++) {
			roleIds.add(orgUserRoles.get(i).getRoleId());
		}
		//转为map
		Map<String,Map<String, Object>> idMap = new HashMap<String,Map<String, Object>>();
		//对比,类型及判断是否为该用户已有角色
		for(int i=0;i<allList.size();i++){
			Map<String, Object> map = allList.get(i);
			// Uses the same hidden flagging and two-pass linking as queryFullRoleByParentId,
			// applied to the rows the DAO returns for the param map.
			if(roleIds.contains(map.get("ID"))){
				map.put("hidden", true);
			}
			String type = String.valueOf(map.get("TYPE"));
			if("999".equals(type)){
				map.put("icon", "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-org-user");
			}else{
				map.put("icon", "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-org-organization");
			}
			//添加到Map中
			idMap.put((String)map.get("ID"), map);
		}
		//从父节点开始开始做树
		List<Map<String, Object>> rootList = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < allList.size(); i++) {
			Map<String, Object> node = allList.get(i);
			String lpid = (String)node.get("PARENT_ID");
			if (lpid == null) {
				rootList.add(node);
			} else {
				Map<String, Object> parentNode = idMap.get(lpid);
				if (parentNode == null) {
					rootList.add(node);
				} else {
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> children = (List<Map<String, Object>>) parentNode.get("children");
					if (children == null) {
						children = new ArrayList<Map<String, Object>>();
						parentNode.put("children", children);
					}
					children.add(node);
				}
			}
		}
		return rootList;
	}

	@Override
	public List<Role> getRoleByCode(String code) {
		return roleDao.findRoleByCode(code);
	}
}
