/*
 * Exposes the operations CAS synchronization needs by handing each call straight to the
 * organization service, the org-user service, the user-info service or a role DAO, adding no logic
 * of its own. The only state it keeps is sysManager, which is injected at startup and read back
 * through its getter. The class-level javax.transaction.Transactional annotation asks the
 * container to wrap each public method in a transaction.
 */
package com.valdarex.tempo.organization.sync.cas.service.impl;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.organization.model.OrgUserRole;
import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.model.UserInfo;
import com.valdarex.tempo.organization.org.service.impl.OrgService;
import com.valdarex.tempo.organization.orguser.service.IOrgUserService;
import com.valdarex.tempo.organization.role.dao.IOrgUserRoleDao;
import com.valdarex.tempo.organization.sync.cas.dao.SyncUserRoleDao;
import com.valdarex.tempo.organization.sync.cas.service.ISyncBaseService;
import com.valdarex.tempo.organization.user.service.IPFUserInfoService;

import java.util.List;
import java.util.Map;

import javax.transaction.Transactional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 同步cas数据
 */
@Transactional //事务
@Service
public class SyncBaseService implements ISyncBaseService {
	//获取orgUserService
	@Autowired
	private IOrgUserService orgUserService;
	//获取pfUserInfoService
	@Autowired
	private IPFUserInfoService pfUserInfoService;
	@Autowired
	private OrgService orgService;
	@Autowired
	private SyncUserRoleDao orgRoledao;
	@Autowired
	private IOrgUserRoleDao orgUserRoleDao;
	
	/**
	 * Set only through setSysManager; it stays null until the container runs that injection.
	 */
	private String sysManager;
	
	public Organization getOrgById(String orgId){
		return this.orgService.getOrgById(orgId);
	}
	public List<Organization> getOrgByCode(String code) {
		return this.orgService.getOrgByCode(code);
	}
	public boolean saveOrg(Organization org) {
		return this.orgService.save(org);
	}
	public GridView getAllOrgUserGridView(PageAble pager) {
		return this.orgUserService.findAllOrgUser(pager);
	}
	
	public OrgUser getOrgUserById(String orgUserId){
		return this.orgUserService.getOrgUserById(orgUserId);
	}
	
	public OrgUser getOrgUserByCode(String orgUserCode){
		return this.orgUserService.findByUserCode(orgUserCode);
	}
	
	public OrgUser updateOrgUser(OrgUser orgUser) {
		// The delegate's result is cast to OrgUser, so a result of any other type would throw
		// ClassCastException here. The same holds for insertOrgUser below.
		return (OrgUser) this.orgUserService.updateOrgUser(orgUser);
	}
	
	public OrgUser insertOrgUser(OrgUser orgUser) {
		return (OrgUser) this.orgUserService.insertOrgUser(orgUser);
	}

	public boolean isExistUserLoginId(String userName) {
		// The existence check always passes an empty string as the second argument, so callers can
		// supply only the login name.
		return this.pfUserInfoService.isExistUserLoginId(userName, "");
	}

	public boolean insertUser(UserInfo user) {
		return this.pfUserInfoService.insertUserSimple(user);
	}
	public boolean isOrgUserCodeExists(String code,String userId) {
		return this.orgUserService.orgUserCodeExists(code,userId);
	}
	
	@Override
	public List<Map<String, Object>> queryRoleByCode(String roleCode) {
		// Each matching role comes back as a column-name-to-value map rather than as an entity.
		return this.orgRoledao.queryRoleByCode(roleCode);
	}
	@Override
	public OrgUserRole insertOrgUserRole(
			OrgUserRole orgUserRole) {
		return this.orgUserRoleDao.insertOrgUserRole(orgUserRole);
	}
	public String getSysManager() {
		return sysManager;
	}
	/**
	 * The SpEL expression reads the key tempo_security_cas_sys_suer from a bean named params when
	 * the container injects this setter.
	 */
	@Value("#{params['tempo_security_cas_sys_suer']}")
	public void setSysManager(String sysManager) {
		this.sysManager = sysManager;
	}
	
	
	
}
