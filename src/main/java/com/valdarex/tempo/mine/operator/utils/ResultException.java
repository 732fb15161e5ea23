/*
 * Mutable holder that MineExceptionHandler fills with the stack-trace text, an error code and the
 * MineException custom-message map; every field starts null.
 */
package com.valdarex.tempo.mine.operator.utils;

import java.util.Map;

public class ResultException {
	private String message;
	private Map<String, String> param;
	private String code;
	
	public String getMessage() {
		return message;
	}
	public Map<String, String> getParam() {
		return param;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public void setParam(Map<String, String> param) {
		this.param = param;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	
	
}
