package com.valdarex.tempo.organization.sync.cas.service;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.organization.model.OrgUserRole;
import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.model.UserInfo;

import java.util.List;
import java.util.Map;

/**
 * Facade for the CAS sync package over organization, user, role and login operations.
 */
public interface ISyncBaseService {
	
	public Organization getOrgById(String orgId);
	
	public OrgUser getOrgUserById(String orgUserId);

	/**
	 * 根据编码查询OrgUser信息
	 * @param orgUserCode 编码
	 * @return OrgUser
	 */
	public OrgUser getOrgUserByCode(String orgUserCode);
	
	/**
	 * 获取全部Org_User 
	 * @param pager 
	 * @return GridView
	 */
	public GridView getAllOrgUserGridView(PageAble pager);
	
	/**
	 * 修改OrgUser信息
	 * @param orgUser
	 * @return OrgUser
	 */
	public OrgUser updateOrgUser(OrgUser orgUser);
	
	/**
	 * 新增Org_User信息
	 * @param orgUser
	 */
	public OrgUser insertOrgUser(OrgUser orgUser);

	
	/**
	 * 此方法判断登陆名称是否存在,存在返回true
	 * @param userName 
	 * @return boolean
	 */
	public boolean isExistUserLoginId(String userName);
	
	/**
	 * 新建用户信息
	 * @param user 
	 * @return boolean
	 */
	public boolean insertUser(UserInfo user);
	
	/**
	 * 添加组织机构人员之前判断编码是否存在
	 * @param userCode 机构人员编码
	 * @param id 机构人员id
	 * @return boolean
	 */
	boolean isOrgUserCodeExists(String userCode, String id);
	
	/**
	 * 根据code查询角色信息
	 * @param roleCode
	 * @return
	 */
	public List<Map<String,Object>> queryRoleByCode(String roleCode);
	
	/**
	 * 新建组织结构人员与角色关联
	 * @param orgUserRole OrgUserRole
	 * @return OrgUserRole
	 */
	public OrgUserRole insertOrgUserRole(OrgUserRole orgUserRole);
	
	/**
	 * @return the sysManager
	 */
	public String getSysManager();
	
	/**
	 * A code may match several organizations, so every match is returned as a list.
	 */
	public List<Organization> getOrgByCode(String code);
	
	/**
	 * Passes back whatever the underlying organization save reports.
	 */
	public boolean saveOrg(Organization org);
}
