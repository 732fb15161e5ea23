package com.valdarex.tempo.user.service;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.user.model.User;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * Each user has two identifiers. id is the key used by getUserById and the delete methods. userId
 * is the user name that isExistUserId checks for uniqueness.
 */
public interface IUserService
{
    /**
     * 查询所有用户信息。
     * 
     * @return List<User> 用户信息对象数组；
     */
    public List<User> listUsers(Map<String,String> params);
    
    /**
     * 通过参数，分页查询所有用户信息。
     * 
     * @param params
     *            查询参数；
     * @return GridView 分页查询返回的列表对象；
     */
    public GridView findUsersByPage(Map<String, String> params);
    
    /**
     * saveUser calls this when no stored user has the given id. It returns the DAO's success flag.
     */
    public boolean insertUser(User user, HttpSession session);
    
    /**
     * 保存用户信息
     * @param user
     * @return
     */
    public boolean insertUser(User user);
    
    /**
     * 修改用户信息
     * @param user
     * @return
     */
    public boolean updateUser(User user);
    
    public boolean deleteUser(User user);

    /**
     * Deletes every user whose id is in the list, in a single DAO call.
     */
    public boolean deleteUserById(List<String> ids);

    /**
     * 
     * @Title: listUsers
     * @Description: 查询所有用户
     * @param @return 用户列表
     * @return List<User>
     */
    public List<User> listUsers();

    /**
     * 
     * @Description: 通过条件查找查找用户
     * @param 条件
     * @return
     * @return List<User>
     */
    public List<User> findUsers(Map<String, String> params);

    /**
     * Gives every listed id the same status value, in a single DAO call.
     */
    public boolean updateUserStatus(String status, List<String> ids);

    /**
     * 
     * @Title: initUserPassword
     * @Description: 初始化密码
     * @param @param userIds
     * @param @return boolean
     * @return
     */
    public boolean initUserPassword(List<String> userIds);

    /**
     * 
     * @Title: unlockUser
     * @Description: 解锁用户
     * @param @param userIds
     * @param @return boolean
     * @return
     */
    public boolean unlockUser(List<String> userIds);

    /**
     * 
     * @Title: isExistUserId
     * @Description: 验证用户名是否存在
     * @param @return boolean
     * @return
     */
    public boolean isExistUserId(String userId, String id);

    /**
     * 
     * @Title: findUserByUserId
     * @Description: 通过用户ID获取用户
     * @param @return User
     * @return
     */
    public User findUserByUserId(String userId);

    /**
     * 
     * @Title: updateUserPassword
     * @Description: 修改用户密码
     * @param @param password
     * @param @param userIds
     * @param @return boolean
     * @return
     */
    public boolean updateUserPassword(String password, List<String> userIds);

    /**
     * 
     * @Title: checkUserByPassword
     * @Description: 用户验证方法
     * @param @param userName
     * @param @param password
     * @param @return
     * @return long
     */
    public long checkUserByPassword(String userName, String password);

    /**
     * Looks up by id, not by userId. saveUser treats a null result as "insert rather than update".
     */
    public User getUserById(String id);
    
    /**
     * 保存用户
     * @param user
     * @param session
     * @return
     */
    public Map<String,String> saveUser(User user, HttpSession session);
    
    /**
     * 使用户使用当前语言
     * @param user
     */
    public void updateLocale(User user);
    
    /**
     * 获取用户组织
     * @param userId
     * @return
     */
    public Map<String, Object> getOrgUser(String userId);
    
    /**
     * 获取用户部门
     * @param userId
     * @return
     */
    public Map<String, Object> getDept(String userId);
}
