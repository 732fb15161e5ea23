package com.valdarex.tempo.mine.server.client.thrift;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a call to the service: status (FINISHED or FAILED), the error text and code of a
 * failure, and the returned items.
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

	public void addResult(T item) {
		result.add(item);
	}

}
