/*
 * Creates a tenant in four ordered steps inside one transaction: a top-level organization, an org
 * user with a login account, an admin-role link for that user within the organization, and the
 * tenancy record that points to the organization. The user, the role link and the tenancy all need
 * the organization id, so the organization must be created first. Each private helper wraps its
 * failure in an Exception whose message names the failed step. Because rollbackFor =
 * Exception.class, any of these failures undoes the earlier inserts. Enabling and disabling a
 * tenant simply flip its flag through ITenantDao.
 */
package com.valdarex.tempo.organization.tenancy.service.impl;

import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.organization.job.InitOrgCache;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.organization.model.OrgUserRole;
import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.model.Role;
import com.valdarex.tempo.organization.model.Tenancy;
import com.valdarex.tempo.organization.model.UserInfo;
import com.valdarex.tempo.organization.org.service.IOrgService;
import com.valdarex.tempo.organization.orguser.service.IOrgUserService;
import com.valdarex.tempo.organization.role.dao.IOrgUserRoleDao;
import com.valdarex.tempo.organization.role.dao.IRoleDao;
import com.valdarex.tempo.organization.tenancy.dao.ITenantDao;
import com.valdarex.tempo.organization.tenancy.model.TenancyVo;
import com.valdarex.tempo.organization.tenancy.model.TenantStatusVo;
import com.valdarex.tempo.organization.tenancy.service.ITenantApiService;
import com.valdarex.tempo.organization.user.dao.IPFUserInfoDao;
import com.valdarex.tempo.utils.IDGenerator;

import java.math.BigDecimal;
import java.util.Date;

import jodd.util.StringUtil;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 
 * 描述：租户服务接口
 */
@Service("tenantApiService")
public class TenantApiService implements ITenantApiService {
	
	 @Autowired
	 private ITenantDao tenantDao;
	 
	 @Autowired 
	 private IOrgService orgService;

	 @Autowired 
	 private IPFUserInfoDao pfUserInfoDao;
	 
	 @Autowired 
	 private IRoleDao roleDao;

	 @Autowired 
	 private IOrgUserRoleDao orgUserRoleDao;
	 
	 @Autowired
	 @Qualifier("orgUserService")
	 private IOrgUserService orgUserService;
	 
	 private static final String DEFAULT_TENANT_NAME = "默认租户";
	 private static final String DEFAULT_ORG_NAME = "默认机构";
	 private static final String DEFAULT_PASS = "123456";
	 
	/* (non-Javadoc)
	 * @see com.valdarex.tempo.organization.tenancy.service.ITenantApiService#createTenant(com.valdarex.tempo.organization.tenancy.model.TenancyVo)
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public Tenancy createTenant(TenancyVo vo) throws Exception {
	  // The catch rethrows the same exception unchanged, so a failure in any step still reaches
	  // the transactional proxy and triggers the rollback.
	  try {
		  //1.创建租户对应的初始机构；
		  //2.创建初始租户人员同时创建对应登陆用户，返回用户；
		  //3.将上述用户添加到管理员角色
		  //4.创建租户  返回租户对象 
		  String orgName = vo.getCompanyName();
		  Organization org = createOrg(orgName);
		  // Fails if the login name is already taken; the organization created above is rolled back.
		  OrgUser user = createUser(org.getId(), vo.getLoginName(), vo.getRealName(), vo.getEmail(), vo.getMobilePhone());
		  // The admin role is granted within the new organization, whose id is stored as the
		  // link's deptId.
		  addOrgUserToXTGLY(user.getId(), org.getId());
		  // The tenancy's orgId is the new organization's id, which is what lets tenant lookups by
		  // organization find it.
		  Tenancy te = createTenantInfo(vo, org.getId());
		  // Registered with InitOrgCache only after every step has completed without throwing.
		  InitOrgCache.add(org);
		  return te;
	  } catch(Exception e) {
		  throw e;
	  }
	}
	/* (non-Javadoc)
	 * @see com.valdarex.tempo.organization.tenancy.service.ITenantApiService#disableTenant(com.valdarex.tempo.organization.tenancy.model.TenantStatusVo)
	 */
	@Override
	public boolean disableTenant(TenantStatusVo tsVo) throws Exception {
	  // Returns false when no tenancy row has the given id, because the DAO reports whether any
	  // row was updated.
	  return tenantDao.disableTenantById(tsVo.getTenantId());
	}
	/* (non-Javadoc)
	 * @see com.valdarex.tempo.organization.tenancy.service.ITenantApiService#enableTenant(com.valdarex.tempo.organization.tenancy.model.TenantStatusVo)
	 */
	@Override
	public boolean enableTenant(TenantStatusVo tsVo) throws Exception {
	  return tenantDao.enableTenantById(tsVo.getTenantId());
	}
	
	 private Organization createOrg(String orgName) throws Exception {
		 try {
			 // A null, empty or whitespace-only name falls back to DEFAULT_ORG_NAME.
			 if(StringUtils.isBlank(orgName)) orgName = DEFAULT_ORG_NAME;
		     Organization org = new Organization();
		     org.setId(IDGenerator.getUUID());
		     // Every tenant organization gets parent id "1" and level "0".
		     org.setParentId("1");
		     org.setName(orgName);
		     org.setSimpleName(orgName);
		     // The department code is ORG_ followed by the current epoch-millisecond value.
		     org.setDeptCode("ORG_"+ new Date().getTime());
		     org.setIsAble("1");
		     org.setdLevel("0");
		     org.setIsAble("1");
			 orgService.save(org);
	    	 return org;
		 } catch(Exception e) {
			 e.printStackTrace();
			 throw new Exception("租户创建时创建租户初始机构失败,失败原因："+e.getMessage());
		 }
	 }
	//机构，登录名，姓名，email，手机号
	  private OrgUser createUser(String deptId,String loginName, String realName, String email, String mobile) throws Exception {
		  //创建人员和登录用户
	      boolean userNameExists = pfUserInfoDao.isExistUserLoginId(loginName, null);
	      // This check runs before the try block, so its message reaches the caller without the
	      // generic save-failure prefix added below.
	      if(userNameExists) {
	    	  throw new Exception("租户创建时创建租户初始人员和用户失败,失败原因：登录帐号["+loginName+"]已经存在");
	      }
		  try {
			  // A blank real name is replaced by a fixed prefix followed by the current
			  // millisecond time.
			  if(StringUtils.isBlank(realName)) realName = "用户"+ new Date().getTime();
			  OrgUser user = new OrgUser();
			  user.setId(IDGenerator.getUUID());
			  user.setName(realName);
			  user.setCode("USER_"+new Date().getTime());
			  user.setDeptId(deptId);
			  user.setCreatetime(new Date());
			  user.setEmail(email);
			  user.setHandPhoneNo(mobile);
			  user.setSystemUser(new BigDecimal(1));
			  Object rtn = orgUserService.insertOrgUser(user);
			  // A null result from insertOrgUser is treated as failure. The exception thrown here
			  // is caught below and wrapped again, so its text ends up nested inside the outer
			  // message.
			  if(rtn == null) {
				  throw new Exception("租户创建时创建租户初始人员失败,失败原因：帐号["+loginName+"]的人员保存失败！");
			  }
			  UserInfo userInfo = new UserInfo();
              userInfo.setUserName(loginName);
              // the initial password: the setting tempo_security_initPassword, else DEFAULT_PASS
              userInfo.setPassword(StringUtils.defaultIfBlank(LoadProperties.getPro("tempo_security_initPassword"), DEFAULT_PASS));
              userInfo.setStatus(new BigDecimal(1));
              // The login account is tied to the org user through the user's id, with status 1 and
              // locale zh-CN fixed.
              userInfo.setUserId(user.getId());
              userInfo.setLocale("zh-CN");
              boolean rtnu = this.pfUserInfoDao.insertUser(userInfo);
              // A false return from insertUser is turned into an exception so that the whole
              // tenant creation rolls back.
              if(!rtnu) {
            	  throw new Exception("租户创建时创建租户初始用户失败,失败原因：帐号["+loginName+"]的用户保存失败！");
              }
			  return user;
		  } catch(Exception e) {
			  // Every failure in the try, including the two explicit throws above, is rewrapped
			  // with the login name. Only the original message text is kept, not the cause.
			  throw new Exception("租户创建时租户人员或用户["+loginName+"]保存失败，失败原因："+e.getMessage());
		  }
	  }
	  /**
	   * 租户管理员用户添加到系统管理员角色
	   * @param userId
	   * @return
	   */
	  private OrgUserRole addOrgUserToXTGLY(String userId, String deptId) throws Exception {
		  try {
			  // If queryAdminRole returns null, role.getId() throws NullPointerException, and the
			  // catch turns it into this step's error with "null" as the reason.
			  Role role = roleDao.queryAdminRole();
			  OrgUserRole userRole = new OrgUserRole();
			  userRole.setId(IDGenerator.getUUID());
			  userRole.setDeptId(deptId);
			  userRole.setRoleId(role.getId());
			  userRole.setUserId(userId);
			  OrgUserRole orgUserRole = orgUserRoleDao.insertOrgUserRole(userRole);
			  return orgUserRole;
		  } catch(Exception e) {
			  throw new Exception("租户创建时租户人员["+userId+"]向管理员角色中添加失败，失败原因："+e.getMessage());
		  }
	  }
	  
	  private Tenancy createTenantInfo(TenancyVo vo, String orgId) throws Exception{
		  String tenantName = vo.getCompanyName();
		  try {
			  // A blank company name falls back to DEFAULT_TENANT_NAME, in the same way createOrg
			  // falls back to DEFAULT_ORG_NAME.
			  if(StringUtil.isBlank(tenantName)) tenantName = DEFAULT_TENANT_NAME;
			  Tenancy te = new Tenancy();
			  // A non-blank sysid from the request becomes the tenant id, so the caller can choose
			  // it. Otherwise a UUID is generated.
			  if(StringUtils.isNotBlank(vo.getSysid())) {
				  te.setId(vo.getSysid());
			  } else {
				  te.setId(IDGenerator.getUUID());
			  }
			  // The tenant code is T_ followed by the current epoch-millisecond value.
			  te.setCode("T_"+new Date().getTime());
			  te.setIsAble("1");
			  te.setName(tenantName);
			  te.setOrgId(orgId);
			  te.setCreatetime(new Date());
			  // The remark stores the request's toString() text, so its content depends on how
			  // TenancyVo formats itself.
			  te.setRemark(vo.toString());
			  return tenantDao.save(te);
		  } catch(Exception e) {
			  throw new Exception("租户创建时租户信息保存失败！失败原因："+e.getMessage());
		  }
		  
	  }
}
