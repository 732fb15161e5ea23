package com.valdarex.tempo.webapi.controller.ws;

import com.valdarex.tempo.systemmetric.kpi.service.impl.KPIService;

import javax.jws.WebMethod;
import javax.jws.WebService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

/**
 * Exposed as a SOAP endpoint. The name, service name and target namespace below form the contract
 * that clients bind to.
 */
@Component
@Service(value = "systemKPIWebService")
@WebService(name = "systemKPIWebService", serviceName = "systemKPIWebService", targetNamespace = "http://localhost:8080/ws/systemKPIWebService")
public class SystemKPIWebService {
    @Autowired
	private KPIService kpiService;
	
	@WebMethod
	public String getKPIValue(String param) {
		return kpiService.getKPIValue(param);
	}
	
}
