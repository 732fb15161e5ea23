/*
 * Exception signalling an aborted run, holding the process id and execution id; both are written
 * into the message at construction, so the setters later change the fields but never the message.
 */
package com.valdarex.tempo.mine.base.abordable;

import com.valdarex.tempo.exception.MineException;

public class ProcessAbortedException extends MineException {
	private String exeId;
	private String processId;
	private static final long serialVersionUID = 8497064136981044070L;
	public ProcessAbortedException(String processId, String exeId) {
		super("processs Id:" + processId + ";exeId Id:" + exeId);
		this.processId=processId;
		this.exeId=exeId;
	}

	public String getExeId() {
		return exeId;
	}

	public void setExeId(String exeId) {
		this.exeId = exeId;
	}

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}
	

}
