/*
 * Spring repository that reads and writes login accounts (UserInfo, table PF_USER_INFO) and keeps
 * the systemUser flag on the linked OrgUser record in step with them. All database work goes
 * through the injected IBaseDao, using HQL or native SQL held in constants. Many constants are
 * prefixes: methods extend them with extra filters, or with one "?" per id to build an IN list,
 * and bind arguments in the same order. Paged user lists join account, org user and department
 * rows and narrow departments by a level-code prefix. Creating an account sets systemUser to 1,
 * and deleting one resets it to 0 before the account row is removed.
 */
package com.valdarex.tempo.organization.user.dao.impl;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.model.Role;
import com.valdarex.tempo.organization.model.Tenancy;
import com.valdarex.tempo.organization.model.UserInfo;
import com.valdarex.tempo.organization.user.dao.IPFUserInfoDao;
import com.valdarex.tempo.utils.TempoCipher;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Registered under the bean name pfUserInfoDao, so any injection by name must use that exact
 * string.
 */
@Repository(value="pfUserInfoDao")
public class PFUserInfoDaoImpl implements IPFUserInfoDao {
	/**
	 * 基础sql
	 */
	private static final String QUERY_USER_BASE_SQL = new StringBuilder()
			.append(" SELECT U.ID AS \"id\", U.PASSWORD AS \"password\", U.STATUS AS \"status\", ")
			.append("U.PASS_CHANGED  AS \"passChanged\", U.IP_ADDRESS AS \"ipAddress\", U.MAC_ADDRESS AS \"macAddress\", ")
			.append("U.ERR_TIMES AS \"errTimes\", U.USER_ID  AS \"userId\", U.USER_NAME AS \"userName\", U.PASS_LOCKED AS \"passLocked\", ")
			.append("U.CREATETIME AS \"createtime\", U.SYNCSTATUS AS \"syncStatus\", U.LOCALE AS \"locale\", ")
			.append("OU.NAME AS \"name\", OU.CODE AS \"userCode\", OU.EMAIL AS \"email\", ")
			.append("DEPT.ID AS \"deptId\", DEPT.DEPTCODE AS \"deptCode\", DEPT.NAME AS \"deptName\" ")
			.append("FROM PF_USER_INFO U ")
			.append(" LEFT JOIN PF_ORG_USER OU ON U.USER_ID = OU.ID")
			.append(" LEFT JOIN PF_ORG_DEPARTMENT DEPT ON OU.DEPT_ID = DEPT.ID")
			.append(" WHERE 1=1 ").toString();

	/**
	 * Same select as QUERY_USER_BASE_SQL but with unquoted aliases, and "WHERE 1=1" lets callers
	 * append every filter as " AND ...". Quoted aliases keep their exact case on databases that
	 * fold unquoted names to upper case. Bean mapping in findUsersByPage and
	 * findUserByLoginIdAndDlevelCode relies on these alias names.
	 */
	private static final String QUERY_USER_BASE_SQL2 = new StringBuilder()
			.append(" SELECT U.ID AS id, U.PASSWORD AS password, U.STATUS AS status, ")
			.append("U.PASS_CHANGED  AS passChanged, U.IP_ADDRESS AS ipAddress, U.MAC_ADDRESS AS macAddress, ")
			.append("U.ERR_TIMES AS errTimes, U.USER_ID  AS userId, U.USER_NAME AS userName, U.PASS_LOCKED AS passLocked, ")
			.append("U.CREATETIME AS createtime, U.SYNCSTATUS AS syncStatus, U.LOCALE AS locale, ")
			.append("OU.NAME AS name, OU.CODE AS userCode, OU.EMAIL AS email, ")
			.append("DEPT.ID AS deptId, DEPT.DEPTCODE AS deptCode, DEPT.NAME AS deptName ")
			.append("FROM PF_USER_INFO U ")
			.append(" LEFT JOIN PF_ORG_USER OU ON U.USER_ID = OU.ID")
			.append(" LEFT JOIN PF_ORG_DEPARTMENT DEPT ON OU.DEPT_ID = DEPT.ID")
			.append(" WHERE 1=1 ").toString();

	//根据用户登录账号和部门层级编码查询
	private static final String QUERY_USER_BY_USERNAME_AND_DLEVELCODE = new StringBuilder()
			.append(QUERY_USER_BASE_SQL).append(" AND U.USER_NAME = ? AND DEPT.DLEVELCODE LIKE ?").toString();

	/**
	 * Binds the login name first and then a LIKE pattern. Callers must add the trailing "%"
	 * themselves so that every department whose level code starts with the given code matches.
	 */
	private static final String QUERY_USER_BY_USERNAME_AND_DLEVELCODE2 = new StringBuilder()
			.append(QUERY_USER_BASE_SQL2).append(" AND U.USER_NAME = ? AND DEPT.DLEVELCODE LIKE ?").toString();

	/**
	 * 根据id获取部门
	 */
	private static final String QUERY_ORG_LEVELCODE_BY_ID = "from Organization where id = ? and isAble = 1";

	/**
	 * Unlike QUERY_ORG_LEVELCODE_BY_ID, this has no isAble filter, so a disabled department is
	 * still found.
	 */
	private static final String QUERY_ORG_BY_ID = "from Organization where id = ?";

	/**
	 * Builds OrgUser through a constructor expression, so the argument order must match that
	 * constructor. Org users with systemUser = 1 are left out, so only people without an account
	 * are listed.
	 */
	private static final String QUERY_ORG_USER_BY_PARAM=new StringBuilder()
			.append("select new OrgUser(ou.id, ou.name, ou.code, ou.sex, ou.birthday," +
					" ou.handPhoneNo, ou.familyPhone, ou.email, ou.weixinNo, ou.systemUser, ou.sortNo," +
					"org.id, org.deptCode, org.name) from OrgUser ou, Organization org where ou.deptId = org.id and " +
					"ou.systemUser <> 1 ")
			.toString();

	/**
	 * 根据登录账号和id获取用户
	 */
	private static final String QUERY_USER_BY_USER_NAME = " from UserInfo u where u.userName = ?";
	/**
	 * The u.id/u.userName prefixes let isExistUserLoginId append " and u.id != ?" to the username
	 * query.
	 */
	private static final String QUERY_USER_BY_ID = " from UserInfo u where u.id = ?";
	/**
	 * 批量更新
	 */
	private static final String UPDATE_USER_STATUS_ENABLE = "update UserInfo t set t.status = 1 ";
	/**
	 * Both status statements end with a space because "where t.id in(...)" is appended directly.
	 */
	private static final String UPDATE_USER_STATUS_DISABLE = "update UserInfo t set t.status = 0 ";
	/**
	 * Password is bound first and the change time second, and the id list follows from the third
	 * slot.
	 */
	private static final String UPDATE_USER_PASSWORD = "update UserInfo t set t.password = ?,t.passChanged = ? ";
	/**
	 * Ends with an open "in(" that unlockUser fills with "?" marks and closes.
	 */
	private static final String UPDATE_USER_UNLOCK = "update UserInfo t set t.passLocked = null, t.errTimes = 0 where t.id in(";
	private static final String UPDATE_USER_PASSLOCKED_BY_USERNAME = "update UserInfo t set t.passLocked = ? where t.userName = ?";
	private static final String UPDATE_USER_PASSLOCKED_BY_USERID = "update UserInfo t set t.passLocked = ? where t.id = ?";
	private static final String UPDATE_USER_ERRTIMES_BY_USERNAME = "update UserInfo t set t.errTimes = ? where t.userName = ?";
	private static final String UPDATE_USER_ERRTIMES_BY_USERID = "update UserInfo t set t.errTimes = ? where t.id = ?";
	private static final String UPDATA_USER_UNLOCK_BY_USERNAME = "update UserInfo t set t.passLocked = null, t.errTimes = 0 where t.userName = ?";
	private static final String UPDATE_USER_LOCAL = "update UserInfo t set t.locale = ? where t.id = ?";
	/**
	 * 删除
	 */
	private static final String DELETE_USER_BY_IDS = "delete from UserInfo where id in ";
	/**
	 * 批量删除用户时，根据组织用户id删除PF_USER_INFO表的记录
	 */
	private static final String DELETE_USER_BY_ORG_USERIDS = "delete from UserInfo where userId in ";
	/**
	 * 批量更新组织用户表的systemUser属性为0
	 */
	private static final String UPDATE_ORG_USER_SYSTEM_USER_0_BY_IDS = "update OrgUser ou set ou.systemUser = 0 where ou.id in" +
			"(select ui.userId from  UserInfo ui where ui.id in ";
	/**
	 * 更新组织用户表的systemUser属性为0
	 */
	private static final String UPDATE_ORG_USER_SYSTEM_USER_0_BY_ID = "update OrgUser ou set ou.systemUser = 0 where ou.id = " +
			"(select ui.userId from  UserInfo ui where ui.id = ? ) ";
	/**
	 * 增加用户时，更新组织用户表的systemUser属性为1
	 */
	private static final String UPDATE_ORG_USER_SYSTEM_USER_1_BY_ID = "update OrgUser ou set ou.systemUser = 1 where ou.id = ? ";

	/**
	 * Single-id variants keep their "?" inline; the multi-id constants above end open for a
	 * generated list.
	 */
	private static final String DELETE_USER_BY_ID = "delete from UserInfo where id = ? ";

	/**
	 * Open "(" is completed by findUserByIds with one "?" per id and a closing ")".
	 */
	private static final String QUERY_USER_BY_IDS = "from UserInfo u where u.id in (";

	/**
	 * Counts projects that have a type-1 privilege for any of the given user codes. The string
	 * stops inside both the IN list and the EXISTS, and isProjectAdmin closes the two brackets.
	 */
	private static final String QUERY_PROJECTADMIN_BY_USERIDS = "SELECT COUNT(*) AS CT FROM PF_TEMPO_PROJECT PROJECT WHERE"
			+ "  EXISTS ("
			+ " select 1 from PF_TEMPO_PRIVILEGE pri"
			+ "  WHERE PRI.OBJID = PROJECT.ID AND PRI.TYPE = 1"
			+ "  AND PRI.USERCODE IN ( ";

	//删除用户时，查询用户名下资源是否为0
	private static final String QUERY_RESOURCE_COUNT_BY_USER_IDS = " from TempoResource t where t.author in (:inList0)";

	/**
	 * Updates only the address fields, so other columns of the UserInfo row are left untouched.
	 */
	private static final String UPDATE_USER_BY_SQL = "update UserInfo ui set  ui.ipAddress = ?, ui.macAddress = ? where ui.id = ?";

	private static final String QUERY_ROLES_BY_USERID = "select por.ID as \"id\",por.DEPARTMENT_ID  as \"deptId\",por.NAME  " +
			"     as  \"name\",  por.ROLE_CODE  as \"roleCode\", por.ROLE_TYPE  as " +
			" \"roleType\",por.SORT as \"sort\",por.DEPARTMENT_NAME as \"deptName\", " +
			" por.CREATETIME  as \"createtime\", por.SORTFORUSER as \"sortForUser\",por.TYPE as \"type\" " +
			" from pf_org_role por" +
			" left join pf_org_user_role pour on pour.role_id = por.id" +
			" where pour.user_Id = ? ";

	//hql根据id查询用户角色
	private static final String QUERY_ROLES_BY_USERID_HQL = "select new Role(por.id,por.deptId,por.name, por.roleCode, por.roleType," +
			"por.sort,por.deptName, por.createtime, por.sortForUser, por.type) " +
			"from Role por, OrgUserRole pour where pour.roleId = por.id and pour.userId = ? ";

	/**
	 * Matches on userId, the OrgUser id, not on the account's own id.
	 */
	private static final String QUERY_USER_BY_ORGUSER_ID = "from UserInfo u where u.userId = ?";

	/**
	 * Every query and update in this class runs through this single DAO.
	 */
	@Autowired
	private IBaseDao basedao;

	@Override
	public UserInfo getUserById(String id) {
		// Returns the first match, or null when the list is null or empty.
		Object[] params = new Object[]{id};
		List<UserInfo> userList = basedao.list(QUERY_USER_BY_ID,params);
		if(userList != null && userList.size() > 0){
			return userList.get(0);
		}
		return null;
	}

	@Override
	public List<UserInfo> findUserByIds(List<String> ids){
		// An empty IN list would be invalid, so a null or empty id list returns an empty list
		// before any query runs.
		StringBuffer sql = new StringBuffer(QUERY_USER_BY_IDS);
		if(ids == null || ids.isEmpty()){
			return new ArrayList<UserInfo>();
		}

		if(ids != null && ids.size() > 0){
			// For three ids this appends "?,?,?)", and the ids are bound in list order.
			for(int i=0; i < ids.size(); i++){
				sql.append("?");
				if(i != ids.size() -1){
					sql.append(",");
				}
			}
			sql.append(")");
		}
		return basedao.list(sql.toString(), ids.toArray());
	}

	@Override
	public List<UserInfo> findUserByLoginId(String userName) {
		Object[] params = new Object[]{userName};
		return basedao.list(QUERY_USER_BY_USER_NAME, params);
	}

	@Override
	public GridView findUsersByPage(Map params, PageAble pa) {
		// Filters are appended in the same order their values go into paramList. That way each "?"
		// lines up with its value.
		StringBuffer queryUser = new StringBuffer(QUERY_USER_BASE_SQL2);
		//部门编号
		Object deptId = params.get("deptId");
		//用户名 或 工号
		String name = (String) params.get("name");

		Tenancy te = (Tenancy) params.get("tenancy");
		Object[] queryParams = null;
		List<Object> paramList = new ArrayList<Object>();
		// A department filter wins over the tenancy filter. A deptId equal to "1" skips the
		// department and falls through to the tenancy's org. The org is loaded only with isAble =
		// 1, and its level code plus "%" becomes a prefix match. For example, level code "0102"
		// becomes "0102%".
		if(deptId != null && !"1".equals(deptId)){
			Object[] orgParam = new Object[]{deptId};

			Organization org = (Organization) basedao.get(QUERY_ORG_LEVELCODE_BY_ID, orgParam);
			queryUser.append(" AND DEPT.DLEVELCODE LIKE ? ");
			paramList.add(org.getdLevelCode() + "%");
		}else if(te != null){
			Object[] orgParam = new Object[]{te.getOrgId()};

			Organization org = (Organization) basedao.get(QUERY_ORG_LEVELCODE_BY_ID, orgParam);
			queryUser.append(" AND DEPT.DLEVELCODE LIKE ? ");
			paramList.add(org.getdLevelCode() + "%");
		}

		// The name is upper-cased and wrapped in "%", then bound twice, once for the name column
		// and once for the code column. For example, "li" becomes "%LI%".
		if(name != null && !"".equals(name.trim())){
			queryUser.append(" AND (UPPER(OU.NAME) LIKE ? OR UPPER(OU.CODE) LIKE ?) ");
			String targetName = "%" + name.toUpperCase() + "%";
			paramList.add(targetName);
			paramList.add(targetName);
		}
		// With no filters, queryParams stays null instead of an empty array.
		if(!paramList.isEmpty()){
			queryParams = paramList.toArray();
		}
		//去除默认用户(邮件自动点击用户)
		queryUser.append(" AND U.ID != 'mailAdmin' ");

		queryUser.append(" ORDER BY DEPT.SORT, OU.SORTNO ");

		return basedao.findByNativeSQLToBeanAuto(queryUser.toString(), queryParams, pa, UserInfo.class);
	}
	//根据查询条件 查询用户
	@Override
	public GridView findOrgUsersByParam(Map<String,String> params,PageAble pa){
		// deptId "1" or a blank deptId applies no department filter. Any other value loads the org
		// without an isAble check.
		StringBuffer sql = new StringBuffer(QUERY_ORG_USER_BY_PARAM);
		String deptId = params.get("deptId");
		String name = params.get("name");
		List<String> arrays = new ArrayList<String>();
		if (StringUtils.isNotBlank(deptId) && !"1".equals(deptId)){
			Organization org1 = (Organization) basedao.get(QUERY_ORG_BY_ID, deptId);
			sql.append(" and org.dLevelCode like ?");
			arrays.add(org1.getdLevelCode() + "%");
		}
		if (StringUtils.isNotBlank(name)){
			// Each "_" and "%" in the search text gets a backslash before it, so the wildcard
			// characters in user input are escaped before "%" is added around the text.
			name = name.toUpperCase();
			name = name.replaceAll("_", "\\\\_");
			name = name.replaceAll("%", "\\\\%");
			sql.append(" and (upper(ou.name) like ?");
			sql.append("or upper(ou.code) like ?)");
			arrays.add("%" + name + "%");
			arrays.add("%" + name + "%");
		}
		// Order is by the org user's sort number only. The page window comes from pa.
		sql.append(" order by ou.sortNo");
		return basedao.list(sql.toString(), arrays.toArray(),pa);
	}

	@Override
	public boolean insertUser(UserInfo user) {
		// The new id is a random UUID with its hyphens removed, which gives 32 hex characters.
		user.setId(UUID.randomUUID().toString().replaceAll("-", ""));
		user.setCreatetime(new Date());
		if(user.getStatus() == null){
			user.setStatus(new BigDecimal(0));
		}
		// A null or empty locale defaults to "zh-CN". A null status defaults to 0.
		if(null == user.getLocale() || "".equals(user.getLocale())){
			user.setLocale("zh-CN");
		}
		// The plain password is replaced by its TempoCipher encoding before saving, so callers
		// pass the raw value.
		user.setPassword(TempoCipher.userPwdEncode(user.getPassword()));

		user.setSyncStatus(new BigDecimal(0));

		user.setErrTimes(new BigDecimal(0));

		// The save must succeed before the OrgUser flag is set. The result is true only if the
		// save returned an object and the flag update changed at least one row.
		boolean b = basedao.save(user) != null;

		// 更新组织用户表的systemUser属性为1
		String[] param = new String[]{user.getUserId()};
		boolean bl = basedao.update(UPDATE_ORG_USER_SYSTEM_USER_1_BY_ID, param) > 0;
		return b && bl;
	}

	@Override
	public boolean updateUser(UserInfo user) {
		// Always returns true; any failure can only surface as an exception from basedao.
		basedao.update(user);
		return true;
	}

	@Override
	public boolean updateUserBySql(UserInfo user) {
		// True when at least one row with that id changed.
		return basedao.update(UPDATE_USER_BY_SQL, new Object[]{user.getIpAddress(),user.getMacAddress(),user.getId()}) > 0 ? true : false;
	}

	@Override
	public boolean deleteUser(UserInfo user) {
		Map<String,String> params = new HashMap<String,String>();
		params.put("id", user.getId());

		//更新组织用户表的systemUser属性为0
		boolean bl = basedao.update(UPDATE_ORG_USER_SYSTEM_USER_0_BY_ID, params) > 0;

		boolean b = basedao.delete(DELETE_USER_BY_ID, params) > 0;
		return b && bl;
	}

	@Override
	public boolean deleteUserByIds(String[] userIds) {
		// Both statements get one "?" per id. For example, two ids give "in (?,?)" for the delete
		// and "in (?,?))" for the update, where the extra ")" closes the subquery.
		StringBuffer deleteUsersSql = new StringBuffer(DELETE_USER_BY_IDS + "(");
		StringBuffer updateOrgUsersSql = new StringBuffer(UPDATE_ORG_USER_SYSTEM_USER_0_BY_IDS + "(");

		for(String id : userIds){
			deleteUsersSql.append("?,");
			updateOrgUsersSql.append("?,");
		}
		//去除最后一个逗号
		deleteUsersSql.replace(deleteUsersSql.length() - 1, deleteUsersSql.length(), ")");
		updateOrgUsersSql.replace(updateOrgUsersSql.length() - 1, updateOrgUsersSql.length(), "))");

		//更新组织用户表的systemUser属性为0
		boolean bl = basedao.update(updateOrgUsersSql.toString(), userIds) > 0;

		boolean b = basedao.update(deleteUsersSql.toString(), userIds) > 0;
		return b && bl;
	}

	@Override
	public boolean deleteUserByOrgUserIds(String[] orgUserIds) {
		// Deletes accounts by their OrgUser id and, unlike deleteUserByIds, does not touch the
		// systemUser flag.
		StringBuffer deleteUsersSql = new StringBuffer(DELETE_USER_BY_ORG_USERIDS + "(");
		for(String id : orgUserIds){
			deleteUsersSql.append("?,");
		}
		//去除最后一个逗号
		deleteUsersSql.replace(deleteUsersSql.length() - 1, deleteUsersSql.length(), ")");
		boolean b = basedao.update(deleteUsersSql.toString(), orgUserIds) > 0;
		return b;
	}

	@Override
	public boolean updateUserPassword(String password, String[] ids) {
		// The parameter array is laid out as [password, now, id1, id2, ...]. For example, ids {a,
		// b} give [pwd, now, a, b] and "where t.id in(?,?)". The password is bound as passed, with
		// no TempoCipher encoding here.
		Object[] paramArray = new Object[ids.length + 2];
		paramArray[0] = password;
		paramArray[1] = new Date();
		String idsStr = "";
		for(int i = 0; i < ids.length; i++){
			String id = ids[i];
			paramArray[i + 2] = id;
			idsStr += "?,";
		}
		// ids must hold at least one entry, because the trailing comma is cut with substring.
		idsStr = idsStr.substring(0, idsStr.length() - 1);
		String initPasswordSql = UPDATE_USER_PASSWORD + "where t.id in(" + idsStr + ")";
		return basedao.update(initPasswordSql.toString(), paramArray) > 0;
	}

	@Override
	public boolean updateUserStatus(int status,String[] ids) {

		// Only status 1 enables. Any other value, for example 0 or 2, sets status to 0.
		String sql = UPDATE_USER_STATUS_DISABLE;
		if(status == 1){
			sql = UPDATE_USER_STATUS_ENABLE;
		}
		String idsStr = "";
		for(int i = 0; i < ids.length; i++){
			idsStr += "?,";

		}
		idsStr = idsStr.substring(0, idsStr.length() - 1);
		String updateStatusSql = sql + "where t.id in(" + idsStr + ")";
		return basedao.update(updateStatusSql.toString(), ids) > 0;
	}

	@Override
	public boolean isExistUserLoginId(String username, String id) {

		StringBuffer queryUser = new StringBuffer(QUERY_USER_BY_USER_NAME);

		Object[] params = new Object[]{username};
		// When an id is given, that record is excluded, so a user who keeps their own login name
		// is not reported as a duplicate. ArrayUtils.add returns a new, longer array.
		if(StringUtils.isNotBlank(id)){
			queryUser.append(" and u.id != ?");
			params = ArrayUtils.add(params, id);
		}

		return basedao.list(queryUser.toString(), params).size() > 0 ? true : false;
	}

	@Override
	public boolean unlockUser(String[] ids) {

		// Clears both the lock time and the error count for every listed id.
		StringBuffer unLockedSql = new StringBuffer(UPDATE_USER_UNLOCK);
		for(String id : ids){
			unLockedSql.append("?,");
		}
		//去除最后一个逗号
		unLockedSql.replace(unLockedSql.length() - 1, unLockedSql.length(), ")");
		return basedao.update(unLockedSql.toString(), ids) > 0;
	}

	@Override
	public boolean isProjectAdmin(String[] ids) {

		StringBuffer sql = new StringBuffer(QUERY_PROJECTADMIN_BY_USERIDS);

		for(String id : ids){
			sql.append("?,");
		}
		// The empty-string literal fills the slot after the last "?,", and "))" closes the IN list
		// and the EXISTS. For example, two ids give "IN ( ?,?,''))".
		sql.append("''))");
		Map map = basedao.findOneByNativeSQLToMap(sql.toString(), (Object[]) ids);
		if(map != null){
			// A missing row or a CT of 0 both give false.
			if(Long.parseLong(map.get("CT").toString()) > 0){
				return true;
			}
		}
		return false;
	}

	@Override
	public void updateLocale(UserInfo user) {
		// The locale is bound first and the id second, matching the statement's placeholders.
		basedao.update(UPDATE_USER_LOCAL,new Object[]{user.getLocale(),user.getId()});
	}

	@Override
	public boolean updatePassLocked(Date passLocked, String userName) {
		// Keyed by login name; updatePassLockedById is the same update keyed by account id.
		return basedao.update(UPDATE_USER_PASSLOCKED_BY_USERNAME, new Object[]{passLocked, userName}) > 0;
	}

	@Override
	public boolean updateErrTimes(BigDecimal errTimes, String userName) {
		return basedao.update(UPDATE_USER_ERRTIMES_BY_USERNAME, new Object[]{errTimes, userName}) > 0;
	}

	@Override
	public boolean unlockUserByUserName(String userName) {
		return basedao.update(UPDATA_USER_UNLOCK_BY_USERNAME, new Object[]{userName}) > 0;
	}

	@Override
	public long getResourceCountByUserIds(List<String> userIds) {
		// Null or empty input returns 0 without a query. Otherwise the whole list is passed as one
		// parameter for the :inList0 collection placeholder.
		if(userIds == null || userIds.size() == 0){
			return 0L;
		}
		return basedao.count(QUERY_RESOURCE_COUNT_BY_USER_IDS, new Object[]{userIds});
	}

	@Override
	public List<UserInfo> findUserByLoginIdAndDlevelCode(String userName, String dlevelCode) {
		// "%" is appended here, so callers pass the bare level code.
		dlevelCode = dlevelCode + "%";
		// The 19 alias names must match the aliases in QUERY_USER_BASE_SQL2, both in order and in
		// spelling.
		return basedao.findByNativeSQLToBeanWithAlias(QUERY_USER_BY_USERNAME_AND_DLEVELCODE2,
				new Object[]{userName,dlevelCode},
				UserInfo.class,
				new String[]{"id","password","status",
				"passChanged","ipAddress","macAddress",
				"errTimes","userId","userName",
				"passLocked","createtime","syncStatus",
				"locale","name","userCode",
				"email","deptId","deptCode","deptName"});
	}

	@Override
	public boolean updateErrTimesById(BigDecimal errTimes, String userId) {
		// Same as updateErrTimes but matched on account id instead of login name.
		return basedao.update(UPDATE_USER_ERRTIMES_BY_USERID, new Object[]{errTimes, userId}) > 0;
	}

	@Override
	public boolean updatePassLockedById(Date passLocked, String userId) {
		return basedao.update(UPDATE_USER_PASSLOCKED_BY_USERID, new Object[]{passLocked, userId}) > 0;
	}

	@Override
	public List<Role> queryRoleByUserId(String userId) {
		// Reads roles through the OrgUserRole link rows, and Role is built by a constructor
		// expression in the listed field order.
		return basedao.list(QUERY_ROLES_BY_USERID_HQL ,new Object[]{userId});
	}

	@Override
	public UserInfo queryUserInfoByOrgUserId(String id) {
		// Looks up the account by its OrgUser id.
		return (UserInfo) basedao.get(QUERY_USER_BY_ORGUSER_ID,new Object[]{id});
	}

}
