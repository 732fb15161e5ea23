package com.valdarex.tempo.sysconfig.webapi.model;

import java.io.Serializable;

/**
 * An interface the platform offers to other systems (RESTful or WebService), as listed on the API
 * code page.
 */
public class TempoApiInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String apiId;

	private String name;

	private String type;

	private String inParam;

	private String outParam;

	private String desc;

	private String url;

	public String getApiId() {
		return apiId;
	}

	public void setApiId(String apiId) {
		this.apiId = apiId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getInParam() {
		return inParam;
	}

	public void setInParam(String inParam) {
		this.inParam = inParam;
	}

	public String getOutParam() {
		return outParam;
	}

	public void setOutParam(String outParam) {
		this.outParam = outParam;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
