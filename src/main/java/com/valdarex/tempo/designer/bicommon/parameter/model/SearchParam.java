package com.valdarex.tempo.designer.bicommon.parameter.model;

import java.io.Serializable;

/**
 * 一个参数的取值: key 为参数编码.
 */
public class SearchParam implements Serializable {

	private static final long serialVersionUID = -4437470404512716219L;

	private String key;
	private String value;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
