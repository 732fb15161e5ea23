/*
 * Carries out user management mostly by passing each call straight to the user DAO. Logic is added
 * in a few places: saveUser picks insert or update after a name-clash check, password setters
 * encode plain text with TempoCipher before storing, paging builds a PageAble from the request
 * parameters, and single-user lookup takes the first match. The class-level REQUIRED transaction
 * makes each public call join the caller's transaction or start one. Calls between methods here go
 * through this rather than the Spring proxy, so they run inside the outer transaction.
 */
package com.valdarex.tempo.user.service.impl;

import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.user.dao.IUserDao;
import com.valdarex.tempo.user.model.User;
import com.valdarex.tempo.user.service.IUserService;
import com.valdarex.tempo.utils.TempoCipher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * 
 * <P>
 * 描述: 用户服务接口实现类
 * </P>
 *
 */
@Service("userService")
@Transactional(propagation = Propagation.REQUIRED)
public class UserServiceImpl implements IUserService
{
    /** 初始密码, unless the setting tempo_security_initPassword gives one **/
    private static final String INIT_PASSWORD = "123456";

    @Autowired
    private IUserDao userDao;

    @Override
    public boolean isExistUserId(String userId, String id)
    {
        return userDao.isExistUserId(userId, id);
    }

    @Override
    public User getUserById(String id)
    {
        return userDao.getUserById(id);
    }   
    
    @Override
    public Map<String,String> saveUser(User user, HttpSession session)
    {
        // The record found by the incoming id decides both the id handed to the name check and
        // whether the save becomes an update or an insert.
        User existUser = userDao.getUserById(user.getId());
        
        // 原始类型：status 存放的是 Boolean 值
        Map map = new HashMap<>();
        
        boolean flag = false;
        
        String userId = null;
        if(existUser != null)
        {
            userId = existUser.getId();
        }
        // The check runs before any write and gets a null userId for a new user. When the name is
        // taken, the result is status false with a name-taken message, and nothing is stored.
        boolean isExist = isExistUserId(user.getUserName(), userId);
        if (isExist)
        {
            map.put("status", false);
            map.put("msg", "该用户名已存在");
            return map;
        }
        
        if (existUser != null)
        {
            flag = updateUser(user);
        }
        else
        {
            flag = insertUser(user, session);
        }
        
        // status carries the DAO's boolean, and msg is added only when it is false, so a
        // successful save returns a map holding status alone.
        map.put("status", flag);
        
        if(!flag)
        {
            map.put("msg", "保存失败");
        }
        return map;
    }
    
    @Override
    public boolean insertUser(User user, HttpSession session)
    {
        return userDao.insertUser(user);
    }
    
    @Override
    public boolean insertUser(User user)
    {
        return userDao.insertUser(user);
    }

    @Override
    public boolean updateUser(User user)
    {
        return userDao.updateUser(user);
    }

    @Override
    public boolean deleteUser(User user)
    {
        return userDao.deleteUser(user);
    }

    @Override
    public boolean deleteUserById(List<String> userIds)
    {
        return userDao.deleteUserById(userIds);
    }

    @Override
    public List<User> listUsers()
    {
        return userDao.listUsers();
    }

    @Override
    public List<User> findUsers(Map<String, String> params)
    {
        return null;
    }

    @Override
    public List<User> listUsers(Map<String, String> params)
    {
        return userDao.listUsers(params);
    }
    
    @Override
    public GridView findUsersByPage(Map<String, String> params)
    {
        // The same params map feeds both the page settings and the DAO filter.
        PageAble pa = PageAble.createPage(params);
        return userDao.findUsersByPage(params, pa);
    }

    @Override
    public boolean updateUserStatus(String status, List<String> ids)
    {
        return userDao.updateUserStatus(status, ids);
    }

    @Override
    public boolean initUserPassword(List<String> ids)
    {
        // A missing, empty or whitespace-only setting falls back to INIT_PASSWORD. Either value is
        // encoded the same way updateUserPassword encodes a chosen password, and that single hash
        // is written for every id in the list.
        return userDao.updateUserPassword(TempoCipher.userPwdEncode(
                StringUtils.defaultIfBlank(LoadProperties.getPro("tempo_security_initPassword"), INIT_PASSWORD)), ids);
    }

    @Override
    public boolean unlockUser(List<String> ids)
    {
        return userDao.unlockUser(ids);
    }

    @Override
    public User findUserByUserId(String userId)
    {
        List<User> list = userDao.findUserByUserId(userId);
        // With several matches only the first in DAO order is returned, and a null or empty list
        // gives null.
        if (list == null || list.size() == 0)
        {
            return null;
        }
        return list.get(0);
    }

    @Override
    public boolean updateUserPassword(String password, List<String> ids)
    {
        return userDao.updateUserPassword(TempoCipher.userPwdEncode(password), ids);
    }

    @Override
    public long checkUserByPassword(String id, String password)
    {
        long count = 0;
        try
        {
            // Any exception from the DAO is printed and leaves count at 0, so a caller sees a
            // failure the same as no match.
            count = userDao.checkUserByPassword(id, password);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return count;
    }

    @Override
    public void updateLocale(User user)
    {
        userDao.updateLocale(user);
    }
    
    @Override
    public Map<String,Object> getOrgUser(String userId)
    {
        return userDao.queryOrgUser(userId);
    }
    
    @Override
    public Map<String,Object> getDept(String userId)
    {
        return userDao.queryDept(userId);
    }
}
