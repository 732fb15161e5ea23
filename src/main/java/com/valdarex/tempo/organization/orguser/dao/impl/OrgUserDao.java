/*
 * Runs the user queries by building HQL and native SQL strings and handing them to the injected
 * basedao with their parameters. Most lookups append conditions to baseQueryHQL, which joins each
 * user to its department and builds an OrgUser from the selected columns. The level-code searches
 * instead fill the "###" markers of a two-branch UNION ALL native query and map its aliased
 * columns back onto OrgUser. Parameters go in two styles: "?" placeholders bound in array order,
 * and named "inListN" lists for id arrays. The class keeps no state besides the fixed query
 * strings and basedao.
 */
package com.valdarex.tempo.organization.orguser.dao.impl;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.organization.orguser.dao.IOrgUserDao;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class OrgUserDao implements IOrgUserDao {

	/**
	 * The first branch returns users that have a PF_USER_INFO row, with their status and account
	 * id. The second branch returns users whose SYSTEM_USER is 0 or null, with null status and id.
	 * Both branches end in "###", so a filter replacing the marker lands in each branch.
	 */
	private String baseNativeSQL = "select ou.ID as \"id\", ou.NAME as \"name\",ou.CODE as \"code\", ou.SEX as \"sex\", ou.BIRTHDAY as \"birthday\",ou.HANDSET as \"handPhoneNo\", ou.FAMILY_PHONE as \"familyPhone\", ou.EMAIL as \"email\", ou.WEIXIN_NO as \"weixinNo\", ou.SYSTEM_USER as \"systemUser\", ou.SORTNO as \"sortNo\", org.ID as \"deptId\", org.DEPTCODE as \"deptCode\", org.NAME as \"deptName\", ui.STATUS as \"userStatus\", ui.id as \"userId\" FROM PF_ORG_USER ou , PF_ORG_DEPARTMENT org , PF_USER_INFO ui where ou.DEPT_ID = org.id and ou.id = ui.user_id ### "
			+ " UNION ALL select ou.ID as \"id\", ou.NAME as \"name\",ou.CODE as \"code\", ou.SEX as \"sex\", ou.BIRTHDAY as \"birthday\",ou.HANDSET as \"handPhoneNo\", ou.FAMILY_PHONE as \"familyPhone\", ou.EMAIL as \"email\", ou.WEIXIN_NO as \"weixinNo\", ou.SYSTEM_USER as \"systemUser\", ou.SORTNO as \"sortNo\", org.ID as \"deptId\", org.DEPTCODE as \"deptCode\", org.NAME as \"deptName\", NULL as \"userStatus\", NULL as \"userId\" FROM PF_ORG_USER ou ,PF_ORG_DEPARTMENT org  where ou.DEPT_ID = org.id and (ou.SYSTEM_USER = 0 or ou.SYSTEM_USER is null) ### ";
	/**
	 * Same two branches with unquoted aliases; the second branch fills userStatus with 1 and
	 * userId with ''. The alias names must match the property list passed to
	 * findByNativeSQLToBeanWithAlias below.
	 */
	private String baseNativeSQLALIAS = "select ou.ID as id, ou.NAME as name,ou.CODE as code, ou.SEX as sex, ou.BIRTHDAY as birthday,ou.HANDSET as handPhoneNo, ou.FAMILY_PHONE as familyPhone, ou.EMAIL as email, ou.WEIXIN_NO as weixinNo, ou.SYSTEM_USER as systemUser, ou.SORTNO as sortNo, org.ID as deptId, org.DEPTCODE as deptCode, org.NAME as deptName, ui.STATUS as userStatus, ui.id as userId FROM PF_ORG_USER ou , PF_ORG_DEPARTMENT org , PF_USER_INFO ui where ou.DEPT_ID = org.id and ou.id = ui.user_id ### "
			+ " UNION ALL select ou.ID as id, ou.NAME as name,ou.CODE as code, ou.SEX as sex, ou.BIRTHDAY as birthday,ou.HANDSET as handPhoneNo, ou.FAMILY_PHONE as familyPhone, ou.EMAIL as email, ou.WEIXIN_NO as weixinNo, ou.SYSTEM_USER as systemUser, ou.SORTNO as sortNo, org.ID as deptId, org.DEPTCODE as deptCode, org.NAME as deptName, 1 as userStatus, '' as userId FROM PF_ORG_USER ou ,PF_ORG_DEPARTMENT org  where ou.DEPT_ID = org.id and (ou.SYSTEM_USER = 0 or ou.SYSTEM_USER is null) ### ";

	/**
	 * Ends inside a where clause, so callers append conditions starting with " and". deptName is
	 * filled from org.name.
	 */
	private String baseQueryHQL = "select new OrgUser(ou.id, ou.name, ou.code, ou.sex, ou.birthday, ou.handPhoneNo, ou.familyPhone, ou.email, ou.weixinNo, ou.systemUser, ou.sortNo,org.id, org.deptCode, org.name) "
			+ "from OrgUser ou, Organization org " + "where ou.deptId = org.id";
	/**
	 * In every use in this class, the digit in "inListN" equals the id array's position in the
	 * parameter array (0 here, 1 in moveSQL).
	 */
	private String removeSQL = "delete OrgUser ou where ou.id in (:inList0)";
	private String moveSQL = "update OrgUser ou set ou.deptId = ? where ou.id in (:inList1)";
	private String findByCode = "from OrgUser ou where ou.code = ?";
	private String findAllOrgUser = "from OrgUser";
	private static final String QUERY_RESOURCE_COUNT_BY_USER_IDS = " from TempoResource t where t.author in ( select ui.id from UserInfo ui where ui.userId in (:inList0) )";
	private String updateOrgUserSql = "update OrgUser ou set ou.name = ?,ou.sex = ?,ou.handPhoneNo = ?,ou.familyPhone = ?,ou.email = ? where ou.id = ?";
	private static final String QUERY_ORGUSER_COUNT_BY_DLC = " from OrgUser ou , Organization org where ou.deptId = org.id and org.dLevelCode like ?";
	/**
	 * Every query and write in this class goes through this one generic DAO.
	 */
	@Autowired
	private IBaseDao<OrgUser, Long> basedao;

	@Override
	public List<OrgUser> queryOrgUserByIds(String[] ids) {
		// The whole ids array is the single parameter at position 0, matching inList0.
		return this.basedao.list(baseQueryHQL + " and ou.id in (:inList0)", new Object[] { ids });
	}

	@Override
	public List<OrgUser> queryOrgUserByDeptId(String deptId, String name) {
		// Both sides are upper-cased by this line and buildLikeName, so the name search ignores
		// case.
		return this.basedao.list(baseQueryHQL + " and org.id = ? and upper(ou.name) like ?",
				new String[] { deptId, buildLikeName(name) });
	}

	@Override
	public GridView queryOrgUserByDeptId(String deptId, String name, PageAble pager) {
		return this.basedao.list(baseQueryHQL + " and org.id = ? and upper(ou.name) like ?",
				new String[] { deptId, buildLikeName(name) }, pager);
	}

	@Override
	public List<OrgUser> queryOrgUserByLevelCode(String levelCode, String name) {
		String sql = this.baseNativeSQLALIAS;
		// Both "###" markers are replaced, so the level-code and name placeholders appear twice;
		// that is why four values are passed.
		sql = sql.replaceAll("###", " and org.dLevelCode like ? and upper(ou.name) like ? ");
		return this.basedao.findByNativeSQLToBeanWithAlias(sql,
				new String[] { levelCode + "%", buildLikeName(name), levelCode + "%", buildLikeName(name) }, OrgUser.class,
				new String[] { "id", "name", "code", "sex", "birthday", "handPhoneNo", "familyPhone", "email",
						"weixinNo", "systemUser", "sortNo", "deptId", "deptCode", "deptName", "userStatus", "userId" });
	}

	@Override
	public GridView queryOrgUserByLevelCode(String levelCode, String name, PageAble pager) {
		String sql = this.baseNativeSQLALIAS;
		// The search term matches either name or code: "ab" finds a user named "Abby" and also one
		// with code "XAB1".
		sql = sql.replaceAll("###",
				" and org.dLevelCode like ? and (upper(ou.name) like ? or upper(ou.code) like ?)");
		// A prefix match, so "001" also covers sub-departments such as "001002"; a null levelCode
		// becomes the literal "null%".
		String levelCodeParam = levelCode + "%";
		String nameParam = buildLikeName(name);
		// both halves of the UNION ALL take the same three parameters
		String[] params = { levelCodeParam, nameParam, nameParam, levelCodeParam, nameParam, nameParam };
		return this.basedao.findByNativeSQLToBeanWithAlias(sql, params, pager, OrgUser.class,
				new String[] { "id", "name", "code", "sex", "birthday", "handPhoneNo", "familyPhone", "email",
						"weixinNo", "systemUser", "sortNo", "deptId", "deptCode", "deptName", "userStatus", "userId" });
	}

	/**
	 * 对用户姓名进行格式化，来帮助模糊查询
	 * 
	 * @param name
	 * @return
	 */
	private String buildLikeName(String name) {
		// A null or empty name gives "%", which matches every non-null name; "li" becomes "%LI%".
		if (name == null || name.isEmpty()) {
			name = "%";
		} else {
			name = "%" + name.toUpperCase() + "%";
		}
		return name;
	}

	@Override
	public OrgUser queryOrgUserById(String id) {
		// Returns the single OrgUser built by baseQueryHQL for that id.
		return this.basedao.get(baseQueryHQL + " and ou.id = ?", new String[] { id });
	}

	@Override
	public Object updateOrgUser(OrgUser user) {
		// Persists the entity as given.
		return this.basedao.update(user);
	}

	@Override
	public int removeOrgUser(String[] ids) {
		// Bulk delete by id list; returns what basedao.update returns for the statement.
		return this.basedao.update(this.removeSQL, new Object[] { ids });
	}

	@Override
	public Object insertOrgUser(OrgUser user) {
		// Returns the result of basedao.save unchanged.
		return this.basedao.save(user);
	}

	@Override
	public boolean orgUserCodeExists(String code, String orgUserId) {
		Object[] params = null;
		String idCondition = "";
		// A non-empty orgUserId is the user being edited; leaving it out of the count stops its
		// own code from counting as a clash.
		if (orgUserId != null && !orgUserId.isEmpty()) {
			idCondition = " and ou.id <> ?";
			params = new Object[] { code, orgUserId };
		} else {
			idCondition = "";
			params = new Object[] { code };
		}
		// "1 = 1" lets idCondition be appended as-is. Upper-casing both sides makes "Abc" clash
		// with an existing "ABC".
		long count = this.basedao.count(
				"from OrgUser ou where 1 = 1 and upper(ou.code) = upper(?)" + idCondition, params);
		return (count > 0L);
	}

	@Override
	public int moveOrgUser(String deptId, String[] ids) {
		// deptId binds the "?" at position 0, and ids at position 1 fill inList1.
		return this.basedao.update(this.moveSQL, new Object[] { deptId, ids });
	}

	@Override
	public OrgUser queryOrgUserByCode(String code) {
		// An exact match, so unlike orgUserCodeExists it is case-sensitive.
		return this.basedao.get(this.findByCode, new Object[] { code });
	}

	@Override
	public GridView queryAllOrgUser(PageAble pager) {
		// The query has no placeholders, so an empty parameter array is passed.
		return this.basedao.list(this.findAllOrgUser, new String[0], pager);
	}

	@Override
	public long getResourceCountByOrgUserIds(List<String> userIds) {
		// Returning early keeps an empty id list out of the "in" clause.
		if (userIds == null || userIds.size() == 0)
			return 0L;
		return this.basedao.count(" from TempoResource t where t.author in ( select ui.id from UserInfo ui where ui.userId in (:inList0) )", new Object[] { userIds });
	}

	@Override
	public boolean updateOrgUserBySql(OrgUser orgUser) {
		// Only name, sex, both phones and email are written. The result is true when at least one
		// row changed.
		return (this.basedao.update(this.updateOrgUserSql, new Object[] { orgUser.getName(), orgUser.getSex(),
				orgUser.getHandPhoneNo(), orgUser.getFamilyPhone(), orgUser.getEmail(), orgUser.getId() }) > 0);
	}

	@Override
	public long getOrgUserCountByDlc(String dLevelCode) {
		// Prefix match on the level code, so users in all sub-departments are counted.
		return this.basedao.count(" from OrgUser ou , Organization org where ou.deptId = org.id and org.dLevelCode like ?", new Object[] { dLevelCode + "%" });
	}

	@Override
	public List<OrgUser> getOrgUserByIds(String[] orgUserIds) {
		String sql = this.baseQueryHQL;
		// Emits one "?" per id, in "in" groups of 1000 joined by "or". For 2500 ids, indexes 999
		// and 1999 close full groups and the last 500 form a third group.
		if (orgUserIds != null && orgUserIds.length > 0) {
			// split the placeholders into "in" groups of 1000, joined by "or"
			String whereSql = " and (";
			List<String> param = new ArrayList<String>();
			for (int i = 0, len = orgUserIds.length; i < len; i++) {
				param.add("?");
				if (i != 0 && (i + 1) % 1000 == 0) {
					whereSql += (" ou.id in (" + StringUtils.join(param, ",") + ") ");
					whereSql += " or ";
					param = new ArrayList<String>();
				}
			}
			if (param.size() > 0) {
				whereSql += (" ou.id in (" + StringUtils.join(param, ",") + ") ");
			} else {
				// Reached when the count is an exact multiple of 1000. The last group already
				// ended with " or ", so "1 != 1" supplies the operand it needs.
				whereSql += " 1 != 1";
			}
			sql += (whereSql + ")");
		} else {
			// A null or empty array yields a condition that matches no rows.
			sql += " and 1 != 1";
		}
		// Each id binds to one "?" in array order, the same order the placeholders were emitted
		// in.
		return this.basedao.list(sql, (Object[]) orgUserIds);
	}
}
