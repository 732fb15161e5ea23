/*
 * Manages organization users as a Spring service, mostly passing queries and writes straight to
 * the injected DAO. Around those calls it keeps role bindings consistent: roles are deleted for
 * users being removed, and for users whose nearest parent organization changes in a move. After an
 * update, it pushes the saved user to an outbound sync facade whenever one is available. The
 * current user is resolved from the "usercode" attribute of the injected HTTP session.
 */
package com.valdarex.tempo.organization.orguser.service.impl;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.model.UserInfo;
import com.valdarex.tempo.organization.org.service.IOrgService;
import com.valdarex.tempo.organization.orguser.dao.IOrgUserDao;
import com.valdarex.tempo.organization.orguser.service.IOrgUserService;
import com.valdarex.tempo.organization.role.service.IOrgUserRoleService;
import com.valdarex.tempo.organization.sync.out.ISyncOutFacade;
import com.valdarex.tempo.organization.sync.util.SyncUtil;
import com.valdarex.tempo.organization.user.service.IPFUserInfoService;
import com.valdarex.tempo.utils.IDGenerator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("orgUserService")
public class OrgUserService implements IOrgUserService{

	@Autowired
	private IOrgUserDao orgUserDao;

	@Autowired
	private IOrgService orgService;
	
	@Autowired
	private IPFUserInfoService pfUserInfoService;
	
	@Autowired
	private IOrgUserRoleService orgUserRoleService;
	
	@Autowired
	private HttpSession session;

	public List<OrgUser> getOrgUserByDeptId(String deptId, String name) {
		List<OrgUser> users=orgUserDao.queryOrgUserByDeptId(deptId,name);
		return users;
	}

	public GridView getOrgUserByDeptId(String deptId, String name,
			PageAble pager) {
		GridView gridView=orgUserDao.queryOrgUserByDeptId(deptId,name,pager);
		return gridView;
	}
	
	public GridView getOrgUserByLevelCode(String levelCode, String name,
			PageAble pager) {
		GridView gridView=orgUserDao.queryOrgUserByLevelCode(levelCode,name,pager);
		return gridView;
	}

	public List<OrgUser> getOrgUserByLevelCode(String levelCode, String name) {
		return orgUserDao.queryOrgUserByLevelCode(levelCode, name);
	}
	
	public OrgUser getOrgUserById(String id) {
		return orgUserDao.queryOrgUserById(id);
	}

	@Override
	public Object insertOrgUser(OrgUser orgUser) {
		// A caller-supplied non-empty id is kept, and only a null or empty id is replaced by a
		// generated UUID. The create time is always overwritten with the current time.
		if(null == orgUser.getId() || "".equals(orgUser.getId())){
			orgUser.setId(IDGenerator.getUUID());
		}
		orgUser.setCreatetime(new Date());
		return orgUserDao.insertOrgUser(orgUser);
	}

	public Object updateOrgUser(OrgUser orgUser) {
		// The DAO result is cast to OrgUser and used both as the sync source and as the return
		// value.
		OrgUser ou = (OrgUser) orgUserDao.updateOrgUser(orgUser);
		
		ISyncOutFacade syncFacade = SyncUtil.getSyncFacadeBean();
		// Sync runs only when a facade bean is obtained and the update returned a user, so a
		// missing facade silently skips it.
		if(syncFacade != null && ou != null){
			Map<String, Object> params = buildSyncParams(ou); 
			syncFacade.syncSysUpdateUser(params);
		}
		
		return ou;
	}

	public int removeOrgUser(String[] ids) {
		//删除机构用户的时候删除绑定在用户上的角色
		if(ids.length>0)orgUserRoleService.deleteRolesByOrgUserIds(ids);
		// An empty id array skips the role call, but the DAO removal is still invoked with it.
		return orgUserDao.removeOrgUser(ids);
	}

	public boolean orgUserCodeExists(String code, String orgUserId){
		return orgUserDao.orgUserCodeExists(code, orgUserId);
	}


	/**
	 * 校验所选机构用户的所属机构是否均与目标部门的所属机构相同
	 */
	public boolean isMoveToOtherDept(String deptId, String[] ids) {
		// Each user's nearest parent organization is compared with the target department's. An
		// empty list yields true; the first mismatch returns false. Example: target under org A,
		// users under A and B gives false at the B user.
		List<OrgUser> list = orgUserDao.queryOrgUserByIds(ids); 
		Organization targetOrg = orgService.getParentOrgById(deptId, "nearest");
		String targetId = targetOrg.getId();
		for (OrgUser orgUser : list) {
			Organization parentOrg = orgService.getParentOrgById(orgUser.getDeptId(), "nearest");
			if(!targetId.equals(parentOrg.getId())){
				return false;
			}
		}
		return true;
	}

	public int moveOrgUser(String deptId, String[] ids) {
		// Users are resolved by id so that each one's current department is known before the move.
		List<OrgUser> list = orgUserDao.queryOrgUserByIds(ids);
		Organization targetOrg = orgService.getParentOrgById(deptId, "nearest");
		String targetId = targetOrg.getId();
		List<String> idList = new ArrayList<String>();
		//判断该机构用户是否与修改后的机构所属机构相同，如果不同就删除其下用户的角色信息
		for (OrgUser orgUser : list) {
			Organization parentOrg = orgService.getParentOrgById(orgUser.getDeptId(), "nearest");
			if(!targetId.equals(parentOrg.getId())){
				idList.add(orgUser.getId());
			}
		}
		//删除所属机构变更的用户上绑定的角色
		if(idList.size()>0)orgUserRoleService.deleteRolesByOrgUserIds(idList.toArray(new String[idList.size()]));
		// All given ids are moved, including those whose roles were kept because their
		// organization stays the same.
		return orgUserDao.moveOrgUser(deptId, ids);
	}

	public OrgUser findByUserCode(String code) {
		return orgUserDao.queryOrgUserByCode(code);
	}
	
	public GridView findAllOrgUser(PageAble pageAble) {
		return orgUserDao.queryAllOrgUser(pageAble);
	}

	public OrgUser getCurrentUser() {
		// A missing "usercode" attribute yields null rather than a lookup.
		String userCode = (String) session.getAttribute("usercode");
		if (userCode != null) {
			return orgUserDao.queryOrgUserByCode(userCode);
		} else {
			return null;
		}
	}

	@Override
	public boolean hasDesignByOrgUserIds(List<String> userIds) {
		long count = orgUserDao.getResourceCountByOrgUserIds(userIds);
		// Any positive count, such as 1, counts as having designs.
		return count > 0;
	}

	@Override
	public boolean editOrgUserBySql(OrgUser orgUser) {
		return orgUserDao.updateOrgUserBySql(orgUser);
	}

	@Override
	public long getOrgUserCountByDlc(String dLevelCode) {
		return orgUserDao.getOrgUserCountByDlc(dLevelCode);
	}
	
	private Map<String, Object> buildSyncParams(OrgUser orgUser) {
		// Account data comes from the linked user info. When none is found, the password and
		// userName entries are put as null rather than omitted.
		UserInfo user = pfUserInfoService.getUserByOrgUserId(orgUser.getId());
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("password", user != null ? user.getPassword() : null);
		params.put("userName", user != null ? user.getUserName() : null);
		params.put("name", orgUser.getName());
		params.put("email", orgUser.getEmail());
		// Sex is sent as an int unboxed from the model value, or null when unset.
		params.put("sex", orgUser.getSex() != null ? orgUser.getSex().intValue() : null);
		// The org user id is sent as empId, and the hand phone number is sent under the
		// mobile_phone key.
		params.put("empId", orgUser.getId());
		params.put("mobile_phone", orgUser.getHandPhoneNo());
		
		return params;
	}

	@Override
	public List<OrgUser> getOrgUserByIds(String[] orgUserIds) {
		return orgUserDao.getOrgUserByIds(orgUserIds);
	}
}
