/*
 * Exposes organization sync as an RPC-style SOAP operation, with the request id in arg0 and the
 * organization payload in arg1. The id is checked against the systemOrgSyncWebserviceApi key. Only
 * a valid id lets the payload reach the injected org sync service, and that service's string
 * result is returned unchanged.
 */
package com.valdarex.tempo.webapi.controller.ws;

import com.valdarex.tempo.organization.sync.orgsync.IOrgSyncService;
import com.valdarex.tempo.sysconfig.webapi.util.TempoApiUtil;
import com.valdarex.tempo.utils.I18nUtils;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

@Component
@Service(value = "systemOrgSyncWebService")
@WebService(name = "systemOrgSyncWebService", serviceName = "systemOrgSyncWebService", targetNamespace = "http://localhost:8080/ws/systemOrgSyncWebService")
@SOAPBinding(style = SOAPBinding.Style.RPC)
public class SystemOrgSyncWebService {
	@Autowired
	private IOrgSyncService orgSyncService;
	
	@WebMethod
	public String sync(@WebParam(name = "arg0", targetNamespace = "http://localhost:8080/ws/systemOrgSyncWebService") String requestId,
			@WebParam(name = "arg1", targetNamespace = "http://localhost:8080/ws/systemOrgSyncWebService") String orgInfo) {
		// Printed before the check, so rejected calls are logged too.
		System.out.println("orgInfo:" + orgInfo);
		// reject calls whose request id is not valid for this API
        if(!TempoApiUtil.validRequestId("systemOrgSyncWebserviceApi", requestId)){
        	// A rejection is a localized message string rather than a SOAP fault, and the sync
        	// service is not called.
        	return I18nUtils.getMineI18nValue("webapi_requestError");
        }
		return orgSyncService.sync(orgInfo);
	}

}
