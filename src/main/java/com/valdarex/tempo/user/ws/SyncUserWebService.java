/*
 * Offers user add, update and delete as SOAP operations through JAX-WS annotations, with the class
 * also registered as a Spring bean so the user DAO can be injected. Each operation prints one of
 * its string arguments and the DAO reference to standard output, then returns true. None of them
 * reads the sync-system id or calls the DAO, so callers get true whatever they send.
 */
package com.valdarex.tempo.user.ws;

import com.valdarex.tempo.user.dao.IUserDao;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

/**
 * 描述:用户同步接口
 *
 */
@Component
@Service("syncUserWebService")
@WebService(name="syncUserWebService", serviceName="syncUserWebService", targetNamespace="http://localhost:8080/ws/syncUserWebService")
public class SyncUserWebService {

    @Autowired
    private IUserDao userDao;

    /**
     * 添加用户
     * @param synUser2OutSysId
     * @param userJson             用户信息源码
     * @return Boolean             始终返回true
     */
    @WebMethod
    public Boolean addUser(@WebParam(name = "synUser2OutSysId", targetNamespace = "http://localhost:8080/ws/syncUserWebService")String synUser2OutSysId,
            @WebParam(name = "userJson", targetNamespace = "http://localhost:8080/ws/syncUserWebService") String userJson){
        System.out.println(userJson);
        System.out.println(userDao);
        return true;
    }

    /*
     * 修改用户
     * @param synUser2OutSysId
     * @param syncUserId 需要修改的用户ID
     * @param userJson   用户信息源码
     * @return Boolean   始终返回true
     */
    @WebMethod
    public Boolean updateUser(@WebParam(name = "synUser2OutSysId", targetNamespace = "http://localhost:8080/ws/syncUserWebService") String synUser2OutSysId,
            @WebParam(name = "syncUserId", targetNamespace = "http://localhost:8080/ws/syncUserWebService") String syncUserId,
            @WebParam(name = "userJson", targetNamespace = "http://localhost:8080/ws/syncUserWebService") String userJson){
        // syncUserId is accepted, but only userJson is printed, so the id has no effect on the
        // output or the result.
        System.out.println(userJson);
        System.out.println(userDao);
        return true;
    }

    /**
     * 删除用户
     * @param synUser2OutSysId 
     * @param syncUserId          需要删除用户的ID
     * @return Boolean            始终返回true
     */
    @WebMethod
    public Boolean deleteUser(@WebParam(name = "synUser2OutSysId", targetNamespace = "http://localhost:8080/ws/syncUserWebService") String synUser2OutSysId,
            @WebParam(name = "syncUserId", targetNamespace = "http://localhost:8080/ws/syncUserWebService") String syncUserId){
        // The reply is Boolean.TRUE by autoboxing. A null syncUserId still prints as null and
        // returns true.
        System.out.println(syncUserId);
        System.out.println(userDao);
        return true;
    }
}
