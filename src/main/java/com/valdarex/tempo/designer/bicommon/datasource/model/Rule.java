package com.valdarex.tempo.designer.bicommon.datasource.model;

import java.io.Serializable;
import java.util.Map;

/**
 * 表上的一条规则(如地图的位置层级): config 为规则的设置, 其 data 为规则数据.
 */
public class Rule implements Serializable {

	private static final long serialVersionUID = 4301650213934372190L;

	private String id;
	private String name;
	private String type;
	private Map<String, Object> config;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public Map<String, Object> getConfig() {
		return config;
	}

	public void setConfig(Map<String, Object> config) {
		this.config = config;
	}
}
