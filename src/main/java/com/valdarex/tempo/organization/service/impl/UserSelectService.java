/*
 * Serves the user picker's tree and grid lookups. Organization and role trees get a CSS icon class
 * set on each node before they are returned. Resources come back under a made-up root node when no
 * parent is given. The other lookups pass straight to the two injected DAOs, and no other state is
 * held.
 */
package com.valdarex.tempo.organization.service.impl;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.organization.dao.IUserSelectDao;
import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.model.Resource;
import com.valdarex.tempo.organization.org.dao.IOrgDao;
import com.valdarex.tempo.organization.service.IUserSelectService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserSelectService implements IUserSelectService {
	@Autowired
	private IUserSelectDao userSelectDao;
	@Autowired
	private IOrgDao orgDao;

	/**
	 * Sets icons in place on the DAO's list: dLevel "0" gets the organization class and "1" the
	 * department class. The null-parent check runs last, so it wins; for example, a node with
	 * dLevel "1" and no parent ends with the organization icon. Other levels that have a parent
	 * keep the DAO's icon, and a null or empty list is returned untouched.
	 */
	public List<Organization> getOrgsByPid(String pid, String tenantOrgId){
		List<Organization> orgs=userSelectDao.queryOrgByParentId(pid,tenantOrgId);
		if(orgs!=null&&orgs.size()>0){
			for(Organization org:orgs){
				if("0".equals(org.getdLevel())){
					org.setIcon("ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-org-organization");
				}else if("1".equals(org.getdLevel())){
					org.setIcon("ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-org-deptartment");
				}
				if (org.getParentId()==null){
					org.setIcon("ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-org-organization");
				}
			}
		}
		return orgs;
	}

	/**
	 * TYPE is read through String.valueOf, so a missing TYPE becomes "null" and, like any value
	 * except "999", gets the organization icon; "999" gets the user icon.
	 */
	public List<Map<String, Object>> getRolesByPid(String pid){
		List<Map<String, Object>>  children = userSelectDao.queryRoleByParentId(pid);
		if(children!=null&&children.size()>0){
			for(Map<String, Object> c:children){
				String type=String.valueOf(c.get("TYPE"));
				if("999".equals(type)){
					c.put("icon","ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-org-user");
				}else{
					c.put("icon","ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-org-organization");
				}
			}
		}
		return children;
	}
	public GridView getUserByOrgId(Map<String,Object> param){
		return  userSelectDao.queryUserByOrgId(param);
	}

	public GridView getUserByRoleId(Map<String,Object> param){
		return  userSelectDao.queryUserByRoleId(param);
	}

	public List<Map<String, Object>>  getUserByCodes(List<String> codes) {
		return userSelectDao.queryUserByCodes(codes);
	}

	/**
	 * A non-empty pid returns its children directly. A null or empty pid returns a one-element
	 * list holding a new root with id "-1", whose children are the rows under parent "-1". The pid
	 * entry must be a String, or the cast throws.
	 */
	public List<Resource> getResourceByPid(Map<String, Object> param){
		String pid= (String)param.get("pid");
		if(pid!=null&&!"".equals(pid)){
			return userSelectDao.queryResourceByParentId(pid);
		}else{
			String rootId="-1";
			List<Resource> childrens=userSelectDao.queryResourceByParentId(rootId);
			Resource root=new Resource();
			root.setName("全部资源");
			root.setId("-1");
			root.setChildren(childrens);
			List<Resource> resources=new ArrayList<Resource>();
			resources.add(root);
			return resources;
		}
	}
	public GridView getDesignerUserByOrgId(Map<String,Object> param) {
		return userSelectDao.queryDesignerUserByOrgId(param);
	}
	public GridView getDesignerUserByRoleId(Map<String,Object> param) {
		return userSelectDao.queryDesignerUserByRoleId(param);
	}

	@Override
	public GridView getDesignerUserByWorkgroupId(Map<String, Object> param) {
		return userSelectDao.getDesignerUserByWorkgroupId(param);
	}

	@Override
	public List<Organization> queryPosterity(String dLevelCode) {
		return orgDao.queryPosterity(dLevelCode);
	}

	@Override
	public GridView getUserByWorkgroupId(Map<String, Object> param) {
		return userSelectDao.getUserByWorkgroupId(param);
	}

	@Override
	public Map<String, Object> getDeptInfoByUserId(String userId) {
		return userSelectDao.getDeptInfoByUserId(userId);
	}


}
