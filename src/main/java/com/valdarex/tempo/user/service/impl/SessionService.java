/*
 * Builds the current user for a request from the User stored in the HTTP session under "userInfo"
 * and the row the user DAO returns for that user's id. A missing request, a missing session user
 * or a missing row each gives null.
 */
package com.valdarex.tempo.user.service.impl;

import com.valdarex.tempo.user.dao.IUserDao;
import com.valdarex.tempo.user.model.User;
import com.valdarex.tempo.user.service.ISessionService;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 
 * <P>
 * 描述: 会话接口实现类
 * </P>
 *
 */
@Service
public class SessionService  implements ISessionService
{
    @Autowired
    private IUserDao userDao;
    
    /**
     * @see com.valdarex.tempo.user.service.ISessionService#getSessionUser(javax.servlet.http.HttpServletRequest)
     */
    @SuppressWarnings("unchecked")
    @Override
    public User getSessionUser(HttpServletRequest request)
    {
        if(request == null)
        {
            return null;
        }
        
        // getSession() with no argument creates a session when none exists, so a request without
        // one reaches the null check below and returns null there.
        User user = (User)request.getSession().getAttribute("userInfo");
        if(user == null)
        {
            return null;
        }
        
        Map<String,Object> map = userDao.queryCurrentUser(user.getId());
        if(map == null)
        {
            return null;
        }
        
        // A new object is filled and the session copy is never changed. Id, login, name and the
        // two address fields come from the session, while code, department and email come from the
        // query row; other fields stay unset.
        User currentUser = new User();
        
        currentUser.setId(user.getId());
        currentUser.setUserId(user.getUserId());
        currentUser.setUserName(user.getUserName());
        currentUser.setUserCode((String)map.get("CODE"));
        currentUser.setDeptId((String)map.get("DEPTID"));
        currentUser.setIpAddress(user.getIpAddress());
        currentUser.setMacAddress(user.getMacAddress());
        currentUser.setEmail((String)map.get("EMAIL"));
        
        return currentUser;
    }

}
