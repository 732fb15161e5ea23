package com.valdarex.tempo.portal.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 门户树节点：目录（type为folder）或分析成果，folderId为所在目录，children为下级节点
 */
public class PortalModel {

	private String id;
	private String code;
	private String name;
	private String type;
	private String url;
	private String folderId;
	private BigDecimal sort;
	private List<PortalModel> children = new ArrayList<PortalModel>();

	public void addChild(PortalModel child) {
		this.children.add(child);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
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

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFolderId() {
		return folderId;
	}

	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}

	public BigDecimal getSort() {
		return sort;
	}

	public void setSort(BigDecimal sort) {
		this.sort = sort;
	}

	public List<PortalModel> getChildren() {
		return children;
	}
}
