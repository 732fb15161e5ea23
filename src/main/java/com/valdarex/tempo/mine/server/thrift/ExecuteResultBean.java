package com.valdarex.tempo.mine.server.thrift;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a flow run as the executor service returns it (as JSON): status (FINISHED, FAILED or
 * KILLED), the error text and code of a failure, and the returned items (models, sync outputs).
 */
public class ExecuteResultBean<T> {

	private String status;

	private String error;

	private int code;

	private List<T> result = new ArrayList<T>();

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public List<T> getResult() {
		return result;
	}

	public void setResult(List<T> result) {
		this.result = result;
	}

}
