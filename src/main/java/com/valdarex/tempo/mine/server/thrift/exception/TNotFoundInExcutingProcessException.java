/*
 * Thrift exception carrying a service string besides its message; ProcessesManager.stop throws it
 * with the unknown execution id as message and a colon plus the service port as service.
 */
package com.valdarex.tempo.mine.server.thrift.exception;

import org.apache.thrift.TException;

public class TNotFoundInExcutingProcessException extends TException {
	private static final long serialVersionUID = 647225089113427338L;
	String serviceInfo;

	public TNotFoundInExcutingProcessException(String msg, String service) {
		super(msg);
		this.serviceInfo = service;
	}

	public String getServiceInfo() {
		return serviceInfo;
	}

	public void setServiceInfo(String serviceInfo) {
		this.serviceInfo = serviceInfo;
	}

}
