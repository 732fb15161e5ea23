package com.valdarex.tempo.datasource.plugin.permission.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 缓存在 DataSourcePermission.content 中的表权限(JSON): contents 为可用的表, 每项含 name、schema、catalog,
 * 规则项另有 ruleId.
 */
public class PermModel implements Serializable {

	private static final long serialVersionUID = 6619203478814152264L;

	private List<Map<String, Object>> contents;

	public List<Map<String, Object>> getContents() {
		return contents;
	}

	public void setContents(List<Map<String, Object>> contents) {
		this.contents = contents;
	}
}
