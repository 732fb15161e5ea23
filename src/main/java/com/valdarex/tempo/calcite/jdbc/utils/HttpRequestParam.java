package com.valdarex.tempo.calcite.jdbc.utils;

import java.util.Map;

/**
 * 一次 HTTP 调用的参数，见 {@link HttpUtil#invoke(HttpRequestParam)}：地址、方法(get/post)、编码、
 * POST 参数的传法(requestDataType "2" 为 JSON 体，其它为表单)、登录用户与密码、请求参数、请求头。
 */
public class HttpRequestParam {

	private String uri;

	private String method;

	private String charSet;

	private String requestDataType;

	private String userName;

	private String password;

	private Map<String, String> patameters;

	private Map<String, String> httpHeadParams;

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getCharSet() {
		return charSet;
	}

	public void setCharSet(String charSet) {
		this.charSet = charSet;
	}

	public String getRequestDataType() {
		return requestDataType;
	}

	public void setRequestDataType(String requestDataType) {
		this.requestDataType = requestDataType;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Map<String, String> getPatameters() {
		return patameters;
	}

	public void setPatameters(Map<String, String> patameters) {
		this.patameters = patameters;
	}

	public Map<String, String> getHttpHeadParams() {
		return httpHeadParams;
	}

	public void setHttpHeadParams(Map<String, String> httpHeadParams) {
		this.httpHeadParams = httpHeadParams;
	}
}
