/*
 * Runs fixed native SQL lookups and entity saves that check and seed built-in system data: the
 * admin user, holders of the administrator and security roles, the system and security role sets,
 * and the mailAdmin account. Every query goes through the one injected IBaseDao. It uses
 * findByNativeSQLToListMap for column maps, or findByNativeSQL for existence checks. Each insert
 * method reports success as a non-null save result. The SQL sits in static constants, with role
 * codes and account ids written into the text, so callers pass no parameters.
 */
package com.valdarex.tempo.organization.dao.impl;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.organization.dao.IInitDao;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.organization.model.OrgUserRole;
import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.model.Role;
import com.valdarex.tempo.user.model.User;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@SuppressWarnings("unchecked")
@Repository
public class InitDao implements IInitDao {
	/**
	 * Though typed for Organization with Long keys, this one DAO also saves Role, OrgUser, User
	 * and OrgUserRole entities.
	 */
	@Autowired
	IBaseDao<Organization, Long> baseDao;
	/**
	 * The left joins reach role assignments, but the WHERE on E.ID keeps only rows whose org user
	 * id is admin. The admin gets one row per role assignment, or a single row if it has none. An
	 * empty result means no admin row joined.
	 */
	private static final String QUERY_USER = "SELECT U.USER_ID,U.LOCALE FROM PF_USER_INFO U  LEFT JOIN PF_ORG_USER E ON E.ID = U.USER_ID  LEFT JOIN PF_ORG_USER_ROLE UR ON UR.USER_ID = E.ID LEFT JOIN PF_ORG_ROLE R ON R.ID = UR.ROLE_ID WHERE E.ID = 'admin'";

	/**
	 * Existence check on the user info table. It pairs with QUERY_ORGMAILUSER, which checks the
	 * org user table for the same id.
	 */
	private static final String QUERY_SUPERUSER = "SELECT 1 from PF_USER_INFO where id = 'mailAdmin'";

	private static final String QUERY_ORGMAILUSER = "SELECT 1 from PF_ORG_USER where id = 'mailAdmin'";

	/**
	 * Each later condition starts with a tab so the joined text keeps the quoted code and the next
	 * OR apart. The query returns every column of whichever of the four system roles exist.
	 */
	private static final String QUERY_SYS_ROLES = "SELECT * FROM PF_ORG_ROLE WHERE ROLE_CODE = 'SYS_CGGLY'"
			+ "\tOR ROLE_CODE = 'SYS_QBRY'" + "\tOR ROLE_CODE = 'SYS_SJGLY'" + "\tOR ROLE_CODE = 'SYS_SJRY'";

	/**
	 * There is no DISTINCT, so a user linked to an XTGLY role more than once appears once per
	 * link. The two queries below behave the same way.
	 */
	private static final String QUERY_ADMIN_ROLE_HAS_PERSON = "SELECT UR.USER_ID FROM PF_ORG_USER_ROLE UR WHERE UR.ROLE_ID IN (SELECT ID FROM PF_ORG_ROLE T WHERE T.ROLE_CODE = 'XTGLY')";

	private static final String QUERY_AQGLY_ROLE_HAS_PERSON = "SELECT UR.USER_ID FROM PF_ORG_USER_ROLE UR WHERE UR.ROLE_ID IN (SELECT ID FROM PF_ORG_ROLE T WHERE T.ROLE_CODE = 'SYS_AQGLY')";

	private static final String QUERY_AQSJY_ROLE_HAS_PERSON = "SELECT UR.USER_ID FROM PF_ORG_USER_ROLE UR WHERE UR.ROLE_ID IN (SELECT ID FROM PF_ORG_ROLE T WHERE T.ROLE_CODE = 'SYS_AQSJY')";

	private static final String QUERY_SEC_ROLES = "SELECT * FROM PF_ORG_ROLE WHERE ROLE_CODE = 'SYS_AQGLY' OR ROLE_CODE = 'SYS_AQSJY'";

	@Override
	public List<Map<String, Object>> list() {
		return baseDao.findByNativeSQLToListMap(QUERY_USER);
	}

	/**
	 * @Description: 功能描述 添加角色
	 * @return
	 */
	@Override
	public boolean insertRole(Role role) {
		// Returns true whenever save returns an object. A save that throws propagates rather than
		// yielding false; the other insert methods behave the same way.
		return baseDao.save(role) != null;
	}

	/**
	 * @Description: 功能描述 添加用户信息
	 * @return
	 */
	@Override
	public boolean insertUser(OrgUser user) {
		return baseDao.save(user) != null;
	}

	/**
	 * @Description: 功能描述 添加用户信息
	 * @return
	 */
	@Override
	public boolean insertUserInfo(User userInfo) {
		return baseDao.save(userInfo) != null;
	}

	/**
	 * @Description: 功能描述 添加用户角色关系
	 * @return
	 */
	@Override
	public boolean insertUserRole(OrgUserRole ur) {
		return baseDao.save(ur) != null;
	}

	/**
	 * @Description: 功能描述 添加组织机构信息
	 * @return
	 */
	@Override
	public boolean insertOrg(Organization org) {
		return baseDao.save(org) != null;
	}

	@Override
	public List<Map<String, Object>> listAdminUserId() {
		return baseDao.findByNativeSQLToListMap(QUERY_ADMIN_ROLE_HAS_PERSON);
	}

	@Override
	public List<Map<String, Object>> listAqglyUserId() {
		return baseDao.findByNativeSQLToListMap(QUERY_AQGLY_ROLE_HAS_PERSON);
	}

	@Override
	public List<Map<String, Object>> listAqsjyUserId() {
		return baseDao.findByNativeSQLToListMap(QUERY_AQSJY_ROLE_HAS_PERSON);
	}

	@Override
	public List<Map<String, Object>> querySysRoles() {
		return baseDao.findByNativeSQLToListMap(QUERY_SYS_ROLES);
	}

	@Override
	public List<Map<String, Object>> listMailAdmin() {
		// Uses findByNativeSQL, not the map variant. Rows carry only the constant 1, so the result
		// tells whether rows exist rather than giving columns.
		return baseDao.findByNativeSQL(QUERY_SUPERUSER);
	}

	@Override
	public void saveMailAdmin(User user) {
		// The save result is ignored here, unlike in the insert methods.
		baseDao.save(user);
	}

	@Override
	public List<Map<String, Object>> querySecRoles() {
		return baseDao.findByNativeSQLToListMap(QUERY_SEC_ROLES);
	}

	@Override
	public boolean hasOrgMailUser() {
		// True as soon as at least one matching org user row comes back.
		return baseDao.findByNativeSQL(QUERY_ORGMAILUSER).size() > 0;
	}

	/**
	 * Defines a view that pairs each resource with a user id, with one UNION branch per assignment
	 * type in pf_resource_assign. Type 1 maps obj_id to a user info row; 2 takes obj_id itself as
	 * the user id; 3 expands a department to its org users that have user info. Types 4 to 8
	 * expand a role, post, duty, category or workgroup to its member user ids. UNION drops
	 * duplicate rows, so a resource reached by several assignments appears once per user.
	 */
	private static final String VIEW_PERMISSION = "CREATE OR REPLACE VIEW V_PERMISSION AS "  
												+ " SELECT p.'ID',p.'PARENT_ID',p.'CODE',p.'INHERIT',p.'TYPE',p.'SORT',p.'NAME',p.'REMARK',p.'CREATETIME',p.'URI',p.'COMP_NAME',p.'COMP_CODE',p.'ICON_PATH', ui.user_id user_id  FROM pf_resource p JOIN pf_resource_assign pm   ON p.id = pm.priv_id  JOIN pf_user_info ui   ON pm.obj_id = ui.id  AND pm.type = '1' " 
												+"UNION SELECT p.'ID',p.'PARENT_ID',p.'CODE',p.'INHERIT',p.'TYPE',p.'SORT',p.'NAME',p.'REMARK',p.'CREATETIME',p.'URI',p.'COMP_NAME',p.'COMP_CODE',p.'ICON_PATH', pm.obj_id user_id  FROM pf_resource p  JOIN pf_resource_assign pm  ON p.id = pm.priv_id  AND pm.type = '2'  " 
												+"UNION  SELECT p.'ID',p.'PARENT_ID',p.'CODE',p.'INHERIT',p.'TYPE',p.'SORT',p.'NAME',p.'REMARK',p.'CREATETIME',p.'URI',p.'COMP_NAME',p.'COMP_CODE',p.'ICON_PATH', user1.id user_id  FROM pf_resource p  JOIN pf_resource_assign pm   ON p.id = pm.priv_id JOIN pf_org_user user1  ON pm.obj_id = user1.dept_id  JOIN pf_user_info userinfo   ON userinfo.user_id = user1.id  AND pm.type = '3'  " 
												+"UNION  SELECT p.'ID',p.'PARENT_ID',p.'CODE',p.'INHERIT',p.'TYPE',p.'SORT',p.'NAME',p.'REMARK',p.'CREATETIME',p.'URI',p.'COMP_NAME',p.'COMP_CODE',p.'ICON_PATH', ur.user_id user_id  FROM pf_resource p JOIN pf_resource_assign pm    ON p.id = pm.priv_id JOIN pf_org_user_role ur  ON pm.obj_id = ur.role_id  AND pm.type = '4'  " 
												+"UNION  SELECT p.'ID',p.'PARENT_ID',p.'CODE',p.'INHERIT',p.'TYPE',p.'SORT',p.'NAME',p.'REMARK',p.'CREATETIME',p.'URI',p.'COMP_NAME',p.'COMP_CODE',p.'ICON_PATH', up.user_id user_id  FROM pf_resource p   JOIN pf_resource_assign pm   ON p.id = pm.priv_id  JOIN pf_org_user_post up   ON pm.obj_id = up.post_id  AND pm.type = '5' " 
												+"UNION  SELECT p.'ID',p.'PARENT_ID',p.'CODE',p.'INHERIT',p.'TYPE',p.'SORT',p.'NAME',p.'REMARK',p.'CREATETIME',p.'URI',p.'COMP_NAME',p.'COMP_CODE',p.'ICON_PATH', ud.user_id user_id  FROM pf_resource p  JOIN pf_resource_assign pm    ON p.id = pm.priv_id  JOIN pf_org_user_duty ud    ON pm.obj_id = ud.duty_id   AND pm.type = '6'  " 
												+"UNION SELECT p.'ID',p.'PARENT_ID',p.'CODE',p.'INHERIT',p.'TYPE',p.'SORT',p.'NAME',p.'REMARK',p.'CREATETIME',p.'URI',p.'COMP_NAME',p.'COMP_CODE',p.'ICON_PATH', uc.user_id user_id  FROM pf_resource p JOIN pf_resource_as" +
														" sign pm  ON p.id = pm.priv_id  JOIN pf_org_user_category uc  ON pm.obj_id = uc.category_id  AND pm.type = '7'" +
														"union " +
														" select p.ID,p.PARENT_ID,p.CODE,p.INHERIT,p.TYPE,p.SORT,p.NAME,p.REMARK, " +
														"  p.CREATETIME, p.URI, p.COMP_NAME,p.COMP_CODE,p.ICON_PATH, uw.user_id user_id " +
														" from pf_resource p" +
														"  join pf_resource_assign pm " +
														"   on p.id = pm.priv_id" +
														"  join pf_org_user_group uw" +
														"    on pm.obj_id = uw.workgroup_id" +
														"    and pm.type = '8' ";
}
