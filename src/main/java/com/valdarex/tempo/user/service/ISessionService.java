package com.valdarex.tempo.user.service;

import com.valdarex.tempo.user.model.User;

import javax.servlet.http.HttpServletRequest;

/**
 * 
 * <P>
 * 描述: 会话服务接口类
 * </P>
 *
 */
public interface ISessionService
{
    /**
     * 通过HttpRequest参数获取当前会话的用户信息函数。
     * 
     * @param request
     *            Spring框架的HttpServlet请求对象； 通常由Spring框架传递；
     * @return User 当前会话的用户信息对象；
     */
    public User getSessionUser(HttpServletRequest request);
}
