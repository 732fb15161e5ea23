/*
 * Exposes user sync as a SOAP operation in the default document style, with the request id in arg0
 * and the user payload in arg1. A valid id for the systemUserSyncWebserviceApi key passes the
 * payload to the injected employee sync service and returns its string result. An invalid id
 * returns a localized error text instead.
 */
package com.valdarex.tempo.webapi.controller.ws;

import com.valdarex.tempo.organization.sync.empsync.IEmpSyncService;
import com.valdarex.tempo.sysconfig.webapi.util.TempoApiUtil;
import com.valdarex.tempo.utils.I18nUtils;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

@Component
@Service(value = "systemUserSyncWebService")
@WebService(name = "systemUserSyncWebService", serviceName = "systemUserSyncWebService", targetNamespace = "http://localhost:8080/ws/systemUserSyncWebService")
public class SystemUserSyncWebService {
	@Autowired
	private IEmpSyncService empSyncSerivce;
	
	@WebMethod
	public String sync(@WebParam(name = "arg0", targetNamespace = "http://localhost:8080/ws/systemUserSyncWebService") String requestId,
			@WebParam(name = "arg1", targetNamespace = "http://localhost:8080/ws/systemUserSyncWebService") String userInfo) {
		// Printed before the request id check, so rejected payloads appear too.
		System.out.println("userInfo:" + userInfo);
		// reject calls whose request id is not valid for this API
        if(!TempoApiUtil.validRequestId("systemUserSyncWebserviceApi", requestId)){
        	return I18nUtils.getMineI18nValue("webapi_requestError");
        }
		return empSyncSerivce.sync(userInfo);
	}

}
