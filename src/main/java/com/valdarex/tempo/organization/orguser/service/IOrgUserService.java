package com.valdarex.tempo.organization.orguser.service;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.organization.model.OrgUser;

import java.util.List;

/**
 * Service operations on organization users. Paged and unpaged variants are overloads told apart by
 * the trailing PageAble. orgUserCodeExists keeps the DAO convention: true means another user
 * already holds the code. isMoveToOtherDept tells whether the given ids are already under the
 * target department. moveOrgUser reassigns them to it. hasDesignByOrgUserIds tells whether any of
 * the given users is the author of a design. editOrgUserBySql updates user information through an
 * SQL statement rather than saving the entity.
 */
public interface IOrgUserService {

	/**
	 * 通过组织机构id查询该组织机构下的用户(分页)
	 * 
	 * @param deptId
	 *            组织机构id
	 * @param name
	 *            组织机构下用户的姓名
	 * @param pager
	 *            分页对象
	 * @return
	 */
	GridView getOrgUserByDeptId(String deptId, String name, PageAble pager);

	/**
	 * 通过组织机构id查询该组织机构下的用户(不分页)
	 * 
	 * @param deptId
	 *            组织机构id
	 * @param name
	 *            组织机构下用户的姓名
	 * @return
	 */
	List<OrgUser> getOrgUserByDeptId(String deptId, String name);

	/**
	 * 通过组织机构层级编码查询用户(分页)
	 * 
	 * @param levelCode
	 *            用户所在组织机构的层级编码
	 * @param name
	 *            用户姓名
	 * @param pager
	 *            分页对象
	 * @return
	 */
	GridView getOrgUserByLevelCode(String levelCode, String name, PageAble pager);

	/**
	 * 通过组织机构层级编码查询用户(不分页)
	 * 
	 * @param levelCode
	 *            用户所在组织机构的层级编码
	 * @param name
	 *            用户姓名
	 * @return
	 */
	List<OrgUser> getOrgUserByLevelCode(String levelCode, String name);

	/**
	 * 根据用户id查询对应的用户（不分页）
	 * 
	 * @param id
	 * @return
	 */
	OrgUser getOrgUserById(String id);

	/**
	 * 查询用户编码的唯一性
	 * 
	 * @param code
	 *            待保存编码
	 * @param userId
	 *            待保存编码所属用户id
	 * @return true-表示不唯一 false-表示唯一
	 */
	boolean orgUserCodeExists(String code, String userId);

	/**
	 * 数据库新增用户
	 * 
	 * @param orgUser
	 * 
	 */
	Object insertOrgUser(OrgUser orgUser);

	/**
	 * 数据库更新用户
	 * 
	 * @param orgUser
	 * @return
	 */
	Object updateOrgUser(OrgUser orgUser);

	/**
	 * 批量删除用户
	 * 
	 * @param ids
	 *            用户id集合
	 * @return
	 */
	int removeOrgUser(String[] ids);

	/**
	 * 判断拟转移的id包含的内容是否已经存在于新节点
	 * 
	 * @param deptId
	 *            新的父节点id
	 * @param ids
	 *            拟转移id集合
	 * @return
	 */
	boolean isMoveToOtherDept(String deptId, String[] ids);

	/**
	 * 用户的转移
	 * 
	 * @param deptId
	 *            新的父节点id
	 * @param ids
	 *            待转移的节点id集合
	 * @return
	 */
	int moveOrgUser(String deptId, String[] ids);

	/**
	 * 通过用户编码查询用户
	 * 
	 * @param code
	 *            用户唯一编码
	 * @return
	 */
	OrgUser findByUserCode(String code);

	/**
	 * 分页查询所有人员
	 * 
	 * @param pager
	 *            分页对象
	 * @return
	 */
	GridView findAllOrgUser(PageAble pager);

	/**
	 * 获取当前用户信息
	 * 
	 * @return OrgUser 当前用户
	 */
	OrgUser getCurrentUser();

	/**
	 * 判断当前选中的组织机构中的用户或其下级用户，是否有是作者的设计
	 * 
	 * @param userIds
	 * @return
	 */
	boolean hasDesignByOrgUserIds(List<String> userIds);

	/**
	 * 以SQL方式更新用户信息
	 * 
	 * @param orgUser
	 * @return
	 */
	boolean editOrgUserBySql(OrgUser orgUser);

	/**
	 * 查询该deptlevelcode下的用户个数
	 * 
	 * @param dLevelCode
	 * @return
	 */
	long getOrgUserCountByDlc(String dLevelCode);

	/**
	 * 通过id数组获取orgUser集合
	 * 
	 * @param orgUserIds
	 * @return
	 */
	List<OrgUser> getOrgUserByIds(String[] orgUserIds);
}
