/*
 * Declares the persistence operations for users: single and paged lookups, bulk updates keyed by
 * lists of ids, uniqueness and password checks, and map-returning lookups of the current user's
 * organization and department details.
 */
package com.valdarex.tempo.user.dao;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.user.model.User;

import java.util.List;
import java.util.Map;

public interface IUserDao {
    public User getUserById(String id);
	public List<User> listUsers();
	public List<User> listUsers(Map params);
	public GridView findUsersByPage(Map params, PageAble pa);
	public List<User> findUsers(Map<String,String> params);
	
	public boolean insertUser(User user);
	public boolean updateUser(User user);
	public boolean deleteUser(User user);
	public boolean deleteUserById(List<String> userIds);
	public boolean updateUserStatus(String status,List<String> ids);
	public boolean updateUserPassword(String initPassword, List<String> ids);
	public boolean unlockUser(List<String> ids);
	/**
	 * True when some user already has this userId. A non-blank id leaves that record out of the
	 * check.
	 */
	public boolean isExistUserId(String userId, String id);
	public List<User> findUserByUserId(String userId);
	
	/**
	 * Returns how many users match both the id and the password.
	 */
	public long checkUserByPassword(String id, String password);
	
	public void updateLocale(User user);

	public Map<String,Object> queryCurrentUser(String userInfoId);

    public Map<String,Object> queryOrgUser(String userId);

    public Map<String,Object> queryDept(String userId);

    public Map<String,Object> queryOrg(String id);
}
