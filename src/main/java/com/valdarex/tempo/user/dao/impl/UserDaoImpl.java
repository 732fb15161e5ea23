/*
 * Implements IUserDao on top of the shared IBaseDao and keeps every query as a static HQL or
 * native SQL string. Bulk operations build an "in(" clause with one "?" per id, close it by
 * replacing the trailing comma, and bind the ids by position. Sorting for list queries comes from
 * the "sidx" and "sord" request values, which are accepted only when they pass a pattern check.
 * Most booleans report whether basedao returned a non-null entity or a positive row count.
 */
package com.valdarex.tempo.user.dao.impl;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.user.dao.IUserDao;
import com.valdarex.tempo.user.model.User;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class UserDaoImpl implements IUserDao{
	
	private static String  deleteUser = "delete from User where id in( ";
	
	private static final String QUERY_USER_BY_ID = "from User where id = (?)";
	
	private static String queryUserByUserId = "from User where userName = ?";
	
	
	private static String queryUserSql = "from User where 1=1";
	
	private static String updateUserState = "update User t set t.status = ? where t.id in(";
	
	private static String updateUserPassword = "update User t set t.password = ? where t.id in(";
	
	private static String updateUserLockedStatus = "update User t set t.lockedStatus = 0 where t.id in(";
	
	private static String queryUserByPassword = " from User u where u.id = (?) and u.password = (?)";

	private static String updateUserLocal = "update User t set t.locale = ? where t.id = ?";

	/**
	 * The left join keeps a user-info row even when no org user matches it. In that case NAME
	 * falls back to the login USER_NAME.
	 */
	private static String queryCurrentUser = "SELECT CASE WHEN E.NAME IS NULL THEN U.USER_NAME ELSE E.NAME END AS NAME,U.ID,E.ID AS USERID,E.CODE,E.EMAIL,E.DEPT_ID DEPTID,U.USER_NAME USERNAME,U.IP_ADDRESS IP,U.MAC_ADDRESS MAC  FROM PF_USER_INFO U LEFT JOIN PF_ORG_USER E ON E.ID = U.USER_ID  WHERE U.ID = ?";
    private final static String QUERY_ORG_USER = "select u.code as CODE,u.name as NAME from  pf_org_user u where u.id = ?";
    private final static String QUERY_ORG = "select d.id as ID,d.name as NAME, d.deptcode as CODE,d.dlevelcode as DLEVELCODE from  pf_org_user u left join pf_org_department d on u.dept_id = d.id where u.id = ?";

	@Autowired
	private IBaseDao basedao;

    @Override
    public User getUserById(String id) {
        Object[] params = {id};
        List<User> userList = basedao.list(QUERY_USER_BY_ID,params);
        // Only the first match is returned; no match gives null.
        if(userList!=null && userList.size()>0){
            return userList.get(0);
        }else{
            return null;
        }
    }

	@Override
	public long checkUserByPassword(String id, String password) {
		Object [] params = {id,password};
		// Counts by loading the matching rows, so 0 means the id and password did not match. The
		// password is compared exactly as passed in.
		long count = basedao.list(queryUserByPassword,params).size();
		return count;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public boolean isExistUserId(String userId, String id) {

		StringBuffer queryUser = new StringBuffer(queryUserByUserId);
		
		Object[] params =  {userId};

		// When an existing user is edited, that user's own id is excluded. For example, userId
		// "alice" with id "42" ignores record 42, so keeping one's own name is not a clash. A
		// blank id checks all users.
		if (StringUtils.isNotBlank(id)) {
			queryUser.append(" and id != ?");
			params = ArrayUtils.add(params, id);
		}
		return basedao.list(queryUser.toString(),params).size() > 0;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public List<User> findUserByUserId(String userId) {

		StringBuffer queryUser = new StringBuffer(queryUserByUserId);
		Object[] params =  {userId};
		return  basedao.list(queryUserByUserId,params);
	}

	public List<User> listUsers() {
			return  basedao.list(queryUserSql);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<User> listUsers(Map params) {
		StringBuffer queryUser = new StringBuffer(queryUserSql);
		String orderStr = getOrderSql(params); 
		Object userId = params.get("userId");
		Object [] queryParams = {};
		if(userId != null){
			// Substring match: userId "ad" becomes the parameter "%ad%".
			queryUser.append(" and userId like ?");
			queryParams = ArrayUtils.add(queryParams, "%"+userId.toString()+"%");
		}
		queryUser.append(orderStr);
		return basedao.list(queryUser.toString(), queryParams);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public GridView findUsersByPage(Map params, PageAble pa) {
		StringBuffer queryUser = new StringBuffer(queryUserSql);
		// getOrderSql runs before the filter is read and removes "sidx" and "sord" from the
		// caller's map.
		String orderStr = getOrderSql(params); 
		Object userId = params.get("userId");
		if(userId != null){
			queryUser.append(" and userId like ?");
			Object [] queryParams = {"%"+userId.toString()+"%"};
			queryUser.append(orderStr);
			return basedao.list(queryUser.toString(), queryParams, pa);
		} else {
			queryUser.append(orderStr);
			// Without a filter there are no parameters, so null is passed, and pa carries the
			// paging window.
			return basedao.list(queryUser.toString(), null, pa);
		}
	}
	
	@SuppressWarnings("rawtypes")
	private String getOrderSql(Map params) {
		// Both keys must be present, because toString on a missing value throws. Afterwards they
		// are removed from the caller's map, so it no longer carries them.
		String sidx = params.get("sidx").toString();
		String sord = params.get("sord").toString();
		params.remove("sidx");
		params.remove("sord");
		String orderStr = "";
		// only a plain property name and asc/desc may be put into the query
		if(StringUtils.isNotBlank(sidx) && StringUtils.isNotBlank(sord)
				&& sidx.matches("[A-Za-z_][A-Za-z0-9_.]*")
				&& ("asc".equalsIgnoreCase(sord) || "desc".equalsIgnoreCase(sord))){
			// For example, sidx "userName" with sord "DESC" gives " order by userName DESC". sidx
			// "name desc" fails the pattern and gives no ordering.
			orderStr = " order by " + sidx + " " + sord; 
		}
		return orderStr;
	}
	@Override
	public boolean updateUserStatus(String status, List<String> ids) {
		StringBuffer updateStatusSql = new StringBuffer(updateUserState);
		// One placeholder per id, so two ids give "in(?,?," and the trailing comma is then swapped
		// for ")". The list must not be empty, or the "(" itself is the character replaced.
		for (String id : ids) {
			updateStatusSql.append("?,");
		}
		updateStatusSql.replace(updateStatusSql.length()-1, updateStatusSql.length(), ")");
		// status must be numeric: it is parsed to a BigDecimal and bound first, ahead of the ids.
		// For example, status "1" with ids [a,b] binds [1, a, b].
		return basedao.update(updateStatusSql.toString(), ArrayUtils.add(ids.toArray(), 0, new BigDecimal(status))) > 0;
	}

	@Override
	public boolean insertUser(User user) {
		return basedao.save(user) != null;
	}

	@Override
	public boolean updateUser(User user) {
		// Returns true whenever basedao.update returns, because any failure surfaces as an
		// exception.
		basedao.update(user);
		return true;
	}

	@Override
	public boolean deleteUser(User user) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", user.getId());
		StringBuffer deleteUsersSql = new StringBuffer(deleteUser);
		// A single placeholder closes the clause, so only the user's own id is targeted.
		deleteUsersSql.append("?)");
		return basedao.delete(deleteUsersSql.toString(),params) > 0;
	}

	@Override
	public boolean deleteUserById(List<String> userIds) {
		StringBuffer deleteUsersSql = new StringBuffer(deleteUser);
		for (String id : userIds) {
			deleteUsersSql.append("?,");
		}
		deleteUsersSql.replace(deleteUsersSql.length()-1, deleteUsersSql.length(), ")");
		// The ids bind to the placeholders in list order.
		return basedao.delete(deleteUsersSql.toString(), userIds.toArray()) > 0;
	}

	@Override
	public List<User> findUsers(Map<String, String> params) {
		return null;
	}
	
	public boolean updateUserPassword(String initPassword, List<String> ids) {
		StringBuffer initPasswordSql = new StringBuffer(updateUserPassword);
		for (String id : ids) {
			initPasswordSql.append("?,");
		}
		initPasswordSql.replace(initPasswordSql.length()-1, initPasswordSql.length(), ")");
		// The new password is inserted at index 0 of the caller's own list, so it binds to the
		// "set" placeholder before the ids. The list passed in grows by one element.
		ids.add(0, initPassword);
		return basedao.update(initPasswordSql.toString(), ids.toArray()) > 0;
	}
	
	public boolean unlockUser(List<String> ids) {
		// Sets lockedStatus to 0 for each listed id, using the same placeholder pattern as the
		// status update.
		StringBuffer unLockedSql = new StringBuffer(updateUserLockedStatus);
		for (String id : ids) {
			unLockedSql.append("?,");
		}
		unLockedSql.replace(unLockedSql.length()-1, unLockedSql.length(), ")");
		return basedao.update(unLockedSql.toString(), ids.toArray()) > 0;
	}
	
	@Override
	public void updateLocale(User user) {
		// Parameters bind in the order locale, then id.
		basedao.update(updateUserLocal,new Object[]{user.getLocale(),user.getId()});
	}

    @Override
    public Map<String, Object> queryCurrentUser(String userInfoId) {
        return basedao.findOneByNativeSQL(queryCurrentUser,new Object[]{userInfoId});
    }

    @Override
    public Map<String, Object> queryOrgUser(String userId) {
        // The column aliases CODE and NAME become the keys of the returned single-row map.
        return basedao.findOneByNativeSQLWithAlias(QUERY_ORG_USER,new Object[]{userId},new String[]{"CODE","NAME"});
    }

    @Override
    public Map<String, Object> queryDept(String userId) {
        // Left-joins the org user to its department and returns that department's ID, NAME, CODE
        // and DLEVELCODE under those alias keys.
        return basedao.findOneByNativeSQLWithAlias(QUERY_ORG,new Object[]{userId},new String[]{"ID","NAME","CODE","DLEVELCODE"});
    }

    @Override
    public Map<String, Object> queryOrg(String id) {
        return null;
    }
}
