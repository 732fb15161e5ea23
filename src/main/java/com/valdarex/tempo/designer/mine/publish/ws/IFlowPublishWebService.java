/*
 * SOAP contract that starts a published flow by service id, queries an execution's status and
 * kills it.
 */
package com.valdarex.tempo.designer.mine.publish.ws;

import javax.jws.WebMethod;
import javax.jws.WebService;

// CHECKSTYLE:OFF
@WebService
public interface IFlowPublishWebService {
	// CHECKSTYLE:ON
	
	@WebMethod
	String execute(String serviceId, String params);

	@WebMethod
	String status(String exeId);

	@WebMethod
	void kill(String exeId);
}
