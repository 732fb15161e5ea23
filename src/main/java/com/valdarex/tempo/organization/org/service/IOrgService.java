/*
 * Declares the organization service: paged and filtered lookups by id, parent, name, code and
 * level code; create, edit, remove, enable or disable; ancestor lookup; and tree loading for the
 * current user. Level codes are strings made of three-digit segments, one per depth.
 */
package com.valdarex.tempo.organization.org.service;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.organization.model.OrgUserDept;
import com.valdarex.tempo.organization.model.Organization;

import java.util.List;
import java.util.Map;

public interface IOrgService {
	GridView listOrgByPager(Map params);

	/**
	 * The implementation fills in the level code from the parent before storing, so the parent
	 * must already exist.
	 */
	boolean save(Organization org);

	boolean edit(Organization org);

	/**
	 * Returns false without deleting anything when any of the ids still has children.
	 */
	boolean remove(String[] idArray);

	/**
	 * b is stored as "1" when true and "0" when false.
	 */
	boolean updateState(String[] idArray, boolean b);

	List<Organization> listOrgInId(String[] idArray);

	List<Organization> getChildrenByPid(String parentId);

	Organization getOrgById(String id);

	List<Organization> getNameByPid(String name, String parentId);

	List<Organization> getCodeByPid(String deptCode, String parentId);

	List<Organization> listOrgByDLevelCode(List<String> codes);

	List<Organization> queryAllChildren(String selectmoveorgid);

	/**
	 * Returns the level code a new child of parentId would get: the parent's code plus "001", or
	 * the highest sibling code incremented.
	 */
	String getdLevelCode(String parentId);

	boolean updateDLevelCode(String dLevelCode, String id);

	List<Organization> listOrgByPid(String pid);

	List<Organization> listOrgByPidIsAble(String pid, String isAble, String dLevel);

	GridView listOrgUser(Map params);

	Object listAllOrgUserByOrg(Map params);

	/**
	 * distance "nearest" picks the deepest ancestor with dLevel "0", and "farthest" picks the
	 * shallowest; the result can be null.
	 */
	Organization getParentOrgById(String id, String distance);

	List<Organization> listOrgUser(String id);

	List<Organization> getOrgByCode(String code);

	List<Organization> getChildOrgByCode(String code, String parentDlevelCode);

	List<Organization> listOrgInCode(String[] codes);

	List<Organization> getRootOrgs();

	/**
	 * 加载一个人所属的层级组织，以便过滤其他的
	 * */
	List<Organization> getAllOrgTreeByUser(Map<String, Object> parmar);

	/**
	 * 查询同步组织树
	 */
	List<Organization> getAllSycnOrgTreeByUser(Map<String, Object> parmar);

	/**
	 * 查询某个层级码下的所有组织单位(根据层级码)
	 *
	 * @param dLevelCode
	 */
	List<Organization> queryPosterity(List<String> dLevelCode);

	/**
	 * 加载同步组织树
	 * 
	 * @param rootId
	 */
	Organization getSyncOrgTreeByRootId(String rootId, String tenantOrgId);

	/**
	 * 根据用户 ID获取用户部门信息
	 *
	 * @param id
	 */
	List<OrgUserDept> listUserOrg(String id);

	List<Organization> listAllOrg();

	List<Organization> getByCodeAndDlc(String code, String dlc);
	
	/**
	 * Writes one system-config log entry per id after the update.
	 */
	int updateNotShow(String[] idArray, String notShow);
}
