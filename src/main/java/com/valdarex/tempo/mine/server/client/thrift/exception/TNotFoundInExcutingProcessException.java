/*
 * Checked Thrift exception that pairs its message with a separate service string, which can be
 * read or replaced after construction.
 */
package com.valdarex.tempo.mine.server.client.thrift.exception;

import org.apache.thrift.TException;

public class TNotFoundInExcutingProcessException extends TException {
	private static final long serialVersionUID = 647225089113427338L;
	/**
	 * Kept apart from the message and may stay null if null is passed.
	 */
	String serviceInfo = null;
    
    public TNotFoundInExcutingProcessException(String msg,String service){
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
