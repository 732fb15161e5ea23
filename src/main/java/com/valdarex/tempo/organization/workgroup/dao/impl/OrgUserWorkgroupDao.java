/*
 * Reads and writes the membership rows that link users to workgroups, and searches for users who
 * are or are not members of a given workgroup. Each query starts from a constant HQL or native SQL
 * string, and some methods append extra conditions to it. Positional parameters are collected in
 * the same order as the placeholders they fill. Calls go through two injected IBaseDao instances,
 * one for membership rows and one for users. Paged searches return a GridView, other lookups
 * return lists or single rows, and the insert checks for an existing workgroup/user pair before
 * saving.
 */
package com.valdarex.tempo.organization.workgroup.dao.impl;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.organization.model.OrgUserWorkgroup;
import com.valdarex.tempo.organization.workgroup.dao.IOrgUserWorkgroupDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class OrgUserWorkgroupDao implements IOrgUserWorkgroupDao {

	/**
	 * Runs the queries whose root entity is the membership row; orgUserDao runs the user searches,
	 * including the native SQL one.
	 */
	@Autowired
	IBaseDao<OrgUserWorkgroup, Long> baseDao;
	@Autowired
	IBaseDao<OrgUser, Long> orgUserDao;
	private static final String QUERY_ORGUSERWORKGROUP_USERID = "from OrgUserWorkgroup where userId = ?";
	private static final String QUERY_ORGUSERWORKGROUP_WORKGROUPID = "from OrgUserWorkgroup where workgroupId = ?";
	/**
	 * Builds each OrgUser from user columns plus its department's id, code and name. The
	 * placeholders are the uppercase name pattern and then the workgroup id, and callers append
	 * any level-code filter and the ordering.
	 */
	private static final String QUERY_UNSELECT_ORGUSER = "select new OrgUser(ou.id, ou.name, ou.code, "
			+ "ou.sex, ou.birthday, ou.handPhoneNo, ou.familyPhone, " + "ou.email, ou.weixinNo, ou.systemUser, "
			+ "ou.sortNo," + "og.id, og.deptCode, og.name) " + "from OrgUser ou, Organization og "
			+ "where ou.deptId = og.id and upper(ou.name) like ? "
			+ "and ou.id not in (select r.userId from OrgUserWorkgroup r where r.workgroupId = ?)";
	private static final String QUERY_ORGUSERWORKGROUP_WORKGROUPID_USERID = "from OrgUserWorkgroup where workgroupId = ? and userId = ?";
	// 工作组人员界面查询未选择人员
	private static final String QUERY_ALL_UNSELECT_ORGUSER_BY_WORKGROUPID = "SELECT DISTINCT ou.ID AS id, "
			+ "ou. NAME AS name, " + "ou. CODE AS code, " + "ou.SEX AS sex, " + "ou.BIRTHDAY AS birthday, "
			+ "ou.HANDSET AS handPhoneNo, " + "ou.FAMILY_PHONE AS familyPhone, " + "ou.EMAIL AS email, "
			+ "ou.WEIXIN_NO AS weixinNo, " + "ou.SYSTEM_USER AS systemUser, " + "ou.SORTNO AS sortNo, "
			+ "org.ID AS deptId, " + "org.DEPTCODE AS deptCode, " + "org. NAME AS deptName "
			+ "FROM PF_ORG_USER ou " + "LEFT JOIN PF_ORG_DEPARTMENT org ON ou.DEPT_ID = org.id " + "LEFT JOIN ( "
			+ "SELECT ud.*, " + "d.DLEVELCODE AS DLEVELCODE " + "FROM "
			+ "pf_org_user_department ud LEFT JOIN pf_org_department d ON ud.DEPT_ID = d.ID " + ") oud "
			+ "ON oud.USER_ID = ou.ID " + "WHERE " + "ou.id NOT IN ( " + "SELECT " + "oug.user_id "
			+ "FROM PF_ORG_USER_GROUP oug " + "LEFT JOIN pf_org_group og ON og.id = oug.WORKGROUP_ID "
			+ "WHERE " + "og.id = ? " + ") ";
	private static final String DELETE_ORGUSERWORKGROUP_ID = "delete from OrgUserWorkgroup where id = ?";
	private static final String SELECT_ORGUSERWORKGROUP_ID = "from OrgUserWorkgroup where id = ?";
	// 工作组根据ID查人员（角色关联）
	private static final String QUERY_ORGUSERWORKGROUP_WORKGROUPID_PAGE = "select new map(ur.id as id,"
			+ "ur.workgroupId as workgroupId," + "ur.userId as userId,ur.deptId as deptId, "
			+ "u.name as userName," + "u.code as userCode," + "o.name as deptName) "
			+ "from OrgUserWorkgroup ur, Organization o ,OrgUser u "
			+ "where ur.userId = u.id and u.deptId = o.id " + "and ur.workgroupId = ? ";
	/**
	 * Takes three parameters: the workgroup id, then the same uppercase pattern twice, once for
	 * the name and once for the code.
	 */
	private static final String QUERY_ORGUSER_WORKGROUPID_UNAME_PAGE = "select new map(u.id as id,ur.workgroupId as workgroupId,"
			+ "u.name as name," + "u.code as code," + "o.name as deptName) "
			+ "from OrgUserWorkgroup ur, Organization o ,OrgUser u "
			+ "where ur.userId = u.id and u.deptId = o.id "
			+ "and ur.workgroupId = ? and (upper(u.name) like ? or upper(u.code) like ?) order by u.code";

	/**
	 * 查询工作组下的人员
	 * 
	 * @param workgroupId
	 * @return
	 */
	@Override
	public List<OrgUserWorkgroup> queryUserByWorkgroupId(String workgroupId) {
		return baseDao.list(QUERY_ORGUSERWORKGROUP_WORKGROUPID, new Object[] { workgroupId });
	}

	@Override
	public List<OrgUser> listUnSelUserByWgId(String id, String dLevelCode, String name) {
		// A null name becomes "", so the pattern is "%%" and the name condition does not narrow
		// the result for any non-null name.
		name = (name == null ? "" : name);
		String sort = " order by og.sort";
		// The level-code value is bound third because its clause follows the two base
		// placeholders; e.g. "A01" becomes "A01%", which matches that code and every code starting
		// with it. The sort clause must come after the filter.
		if (null != dLevelCode && !"".equals(dLevelCode)) {
			String dLeveLSql = " and og.dLevelCode like ?";
			return orgUserDao.list(QUERY_UNSELECT_ORGUSER + dLeveLSql + sort,
					new Object[] { "%" + name.toUpperCase() + "%", id, dLevelCode + "%" });
		} else {
			return orgUserDao.list(QUERY_UNSELECT_ORGUSER + sort, new Object[] { "%" + name.toUpperCase() + "%", id });
		}
	}

	@Override
	public OrgUserWorkgroup insertOrgUserWorkgroup(OrgUserWorkgroup userWorkgroups) {
		// If the pair already exists, nothing is saved and the argument is returned unchanged, so
		// the return value does not show whether a row was written.
		OrgUserWorkgroup our = baseDao.get(QUERY_ORGUSERWORKGROUP_WORKGROUPID_USERID,
				new Object[] { userWorkgroups.getWorkgroupId(), userWorkgroups.getUserId() });
		if (null == our) {
			baseDao.save(userWorkgroups);
		}
		return userWorkgroups;
	}

	@Override
	public GridView listUnSelAllUserByWgId(Map<String, Object> params, PageAble pa) {
		// 查询参数 name workgroupId orgId
		String name = (String) params.get("name");
		String workgroupId = (String) params.get("workgroupId");
		String orgId = (String) params.get("orgId");
		// The native statement joins each user to its own department and to its extra
		// user-department rows with their level codes, and DISTINCT merges the repeats caused by
		// several extra rows. Its only placeholder is the workgroup id, which is why that id goes
		// into the list first.
		StringBuffer sql = new StringBuffer(QUERY_ALL_UNSELECT_ORGUSER_BY_WORKGROUPID);
		List<String> param = new ArrayList<>();
		param.add(workgroupId);
		// For any orgId other than "1", a user is kept when either their own department or an
		// extra department has a level code starting with that department's code. The subquery
		// appears twice, so orgId is bound twice.
		if (!"1".equals(orgId)) {
			sql.append(" AND ( org.DLEVELCODE LIKE CONCAT( ( SELECT t.DLEVELCODE FROM pf_org_department t WHERE t.id = ? ), '%' ) "
					+ "OR oud.DLEVELCODE LIKE CONCAT( ( SELECT t.DLEVELCODE FROM pf_org_department t WHERE t.id = ? ), '%' ) ) ");
			param.add(orgId);
			param.add(orgId);
		}
		// isNotEmpty lets a whitespace-only name through, unlike isNotBlank in listUserWorkgroup;
		// the same pattern is bound for both name and code.
		if (StringUtils.isNotEmpty(name)) {
			sql.append(" and (upper(ou.name) like ? or upper(ou.code) like ?) ");
			param.add("%" + name.toUpperCase() + "%");
			param.add("%" + name.toUpperCase() + "%");
		}
		sql.append(" order by ou.sortno, ou.name ");
		// Result columns are mapped onto OrgUser through their aliases (id, name, deptName, ...).
		return orgUserDao.findByNativeSQLToBeanAuto(sql.toString(), param.toArray(), pa, OrgUser.class);
	}

	/**
	 * 删除工作组成员关系
	 * 
	 * @param id
	 * @return
	 */
	@Override
	public int deleteOrgUserWorkgroup(String id) {
		return baseDao.delete(DELETE_ORGUSERWORKGROUP_ID, id);
	}

	/**
	 * 根据ID查询
	 * 
	 * @param id
	 * @return
	 */
	@Override
	public OrgUserWorkgroup queryOrgUserWorkgroupById(String id) {
		return baseDao.get(SELECT_ORGUSERWORKGROUP_ID, new Object[] { id });
	}

	/**
	 * 根据工作组ID，查询工作组下其对应的人员列表（分页）(参数查询)
	 */
	@Override
	public GridView listUserWorkgroup(Map params, PageAble pa) {
		// The "parentId" key carries the workgroup id here.
		String workgroupId = (String) params.get("parentId");
		String name = (String) params.get("name");
		List<String> array = new ArrayList<>();
		array.add(workgroupId);
		StringBuffer sql = new StringBuffer(QUERY_ORGUSERWORKGROUP_WORKGROUPID_PAGE);
		if (StringUtils.isNotBlank(name)) {
			// The name is uppercased and each _ and % gets a backslash before it; e.g. "a_b"
			// becomes "%A\_B%".
			name = name.toUpperCase().replaceAll("_", "\\\\_").replaceAll("%", "\\\\%");
			name = "%" + name + "%";
			sql.append(" AND ( upper(u.name) like ? ");
			sql.append(" OR upper(u.code) like ? ) ");
			array.add(name);
			array.add(name);
		}
		sql.append(" order by u.code");
		return baseDao.list(sql.toString(), array.toArray(), pa);
	}

	@Override
	public GridView queryOrgUserByWorkgroupIdAndUName(String workgroupId, String uName, PageAble pa) {
		// A null uName turns into the pattern "%%", which is bound once for the name and once for
		// the code.
		uName = (uName == null ? "" : uName);
		uName = "%" + uName.toUpperCase() + "%";
		return baseDao.list(QUERY_ORGUSER_WORKGROUPID_UNAME_PAGE, new Object[] { workgroupId, uName, uName }, pa);

	}

	@Override
	public List<OrgUserWorkgroup> getWorkgroupIdByUserId(String id) {
		return baseDao.list(QUERY_ORGUSERWORKGROUP_USERID, new Object[] { id });
	}
}
