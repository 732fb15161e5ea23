package com.valdarex.tempo.organization.orguser.dao;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.organization.model.OrgUser;

import java.util.List;

/**
 * Data access for organization users. Department and level-code lookups each come as a paged
 * overload returning GridView and an unpaged one returning a List, with the same name filter.
 * orgUserCodeExists returns true when another user already has the code, compared without regard
 * to case. queryOrgUserByCode matches the code exactly. updateOrgUserBySql writes only name, sex,
 * the two phone numbers and email, and returns false when no row has the user's id.
 */
public interface IOrgUserDao {

	/**
	 * 通过组织机构id查询该组织机构下的用户(不分页)
	 * 
	 * @param deptId
	 *            组织机构id
	 * @param name
	 *            组织机构下用户的姓名
	 * @return
	 */
	List<OrgUser> queryOrgUserByDeptId(String deptId, String name);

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
	GridView queryOrgUserByDeptId(String deptId, String name, PageAble pager);

	/**
	 * 通过组织机构层级编码查询用户(不分页)
	 * 
	 * @param levelCode
	 *            用户所在组织机构的层级编码
	 * @param name
	 *            用户姓名
	 * @return
	 */
	List<OrgUser> queryOrgUserByLevelCode(String levelCode, String name);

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
	GridView queryOrgUserByLevelCode(String levelCode, String name, PageAble pager);

	/**
	 * 根据用户id查询对应的用户（不分页）
	 * 
	 * @param id
	 * @return
	 */
	OrgUser queryOrgUserById(String id);

	/**
	 * 数据库插入用户
	 * 
	 * @param user
	 */
	Object insertOrgUser(OrgUser user);

	/**
	 * 修改封装在用户中的数据
	 * 
	 * @param user
	 */
	Object updateOrgUser(OrgUser user);

	/**
	 * 通过id(集)删除用户
	 * 
	 * @param ids
	 *            待删除用户id集合
	 * @return
	 */
	int removeOrgUser(String[] ids);

	/**
	 * 查询用户编码的唯一性（不区分大小写，排除指定的用户）
	 * 
	 * @param code
	 *            待查询编码
	 * @param orgUserId
	 *            用户id
	 * @return true-不唯一 false-唯一
	 */
	boolean orgUserCodeExists(String code, String orgUserId);

	/**
	 * 将用户转移到新的组织机构下
	 * 
	 * @param deptId
	 *            新的上级节点id
	 * @param ids
	 *            待转移的节点id集合
	 * @return
	 */
	int moveOrgUser(String deptId, String[] ids);

	/**
	 * 通过用户id的集合批量查询对应的用户集合
	 * 
	 * @param ids
	 *            用户id的数组
	 * @return
	 */
	List<OrgUser> queryOrgUserByIds(String[] ids);

	/**
	 * 通过用户的唯一编码查询用户
	 * 
	 * @param code
	 * @return
	 */
	OrgUser queryOrgUserByCode(String code);

	/**
	 * 分页查询所有人员
	 * 
	 * @param pager
	 * @return
	 */
	GridView queryAllOrgUser(PageAble pager);

	/**
	 * 查询用户id集合下所有用户的资源数
	 * 
	 * @param userIds
	 * @return
	 */
	long getResourceCountByOrgUserIds(List<String> userIds);

	/**
	 * 保存用户
	 * 
	 * @param orgUser
	 *            新用户
	 * @return 是否修改成功
	 */
	boolean updateOrgUserBySql(OrgUser orgUser);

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
