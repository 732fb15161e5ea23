package com.valdarex.tempo.webapi.controller.ws;

import com.valdarex.tempo.sysconfig.webapi.util.TempoApiUtil;
import com.valdarex.tempo.systemmetric.kpi.service.impl.KPIService;
import com.valdarex.tempo.utils.I18nUtils;

import javax.jws.WebMethod;
import javax.jws.WebService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

/**
 * Exposed as a SOAP endpoint. The name, service name and target namespace below form the contract
 * that clients bind to. A call gives the KPI request (arg0) and, like the sync services, a request
 * id (arg1) of a client code issued for this API.
 */
@Component
@Service(value = "systemKPIWebService")
@WebService(name = "systemKPIWebService", serviceName = "systemKPIWebService", targetNamespace = "http://localhost:8080/ws/systemKPIWebService")
public class SystemKPIWebService {
    @Autowired
	private KPIService kpiService;
	
	@WebMethod
	public String getKPIValue(String param, String requestId) {
		// reject calls whose request id is not valid for this API
		if (!TempoApiUtil.validRequestId(TempoApiUtil.SYSTEM_KPI_WEBSERVICE_API, requestId)) {
			return I18nUtils.getMineI18nValue("webapi_requestError");
		}
		return kpiService.getKPIValue(param);
	}
	
}
