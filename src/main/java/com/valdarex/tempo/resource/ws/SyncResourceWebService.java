/*
 * Exposes two JAX-WS operations: one prints the received resource text to standard output and
 * returns true; the other looks up the bean named "refreshSecurity" and asks it to refresh Shiro
 * security, answering whether that finished without an exception.
 */
package com.valdarex.tempo.resource.ws;

import com.valdarex.tempo.organization.service.IRefreshSecurityService;
import com.valdarex.tempo.utils.MupBeanUtils;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

/**
 * 同步资源缓存 WSDL
 */
@Component
@Service("syncResourceWebService")
@WebService(
        name = "syncResourceWebService", serviceName = "syncResourceWebService",
        targetNamespace = "http://localhost:8080/ws/" + "syncResourceWebService"
)
public class SyncResourceWebService {

    /**
     * 同步资源
     */
    @WebMethod
    public Boolean syncResource(@WebParam(name = "resource",targetNamespace ="http://localhost:8080/ws/" + "syncResourceWebService") String resource){

        System.out.println(resource);

        return true;
    }

    /**
     * 更新所有缓存
     * @Param: []
     * @return: boolean
     */
    @WebMethod
    public Boolean updateCache(){
        // Stays false if the bean lookup, the cast or the refresh throws.
        boolean isSucc = false;

        try {
            IRefreshSecurityService refreshSecurityService = (IRefreshSecurityService) MupBeanUtils.getBean("refreshSecurity");

            refreshSecurityService.refreshShiroSecurity();

            isSucc = true;
        }catch (Exception e){
            // The exception is swallowed after printing, so callers learn of failure only through
            // the false result.
            e.printStackTrace();
        }

        return isSucc;
    }

}
