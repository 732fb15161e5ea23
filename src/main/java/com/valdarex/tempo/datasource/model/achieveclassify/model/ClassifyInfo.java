package com.valdarex.tempo.datasource.model.achieveclassify.model;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 归入成果目录(folderid)的成果: 主题/可视化、场景、报告的编码与名称; 未设序号(sort)的按 DEFAULT_SORT_VALUE 排列.
 */
@Entity
@Table(name = "PF_TEMPO_ACHIEVE_RESOURCE")
public class ClassifyInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 未设序号的成果与目录排在有序号的之后 */
	public static final BigDecimal DEFAULT_SORT_VALUE = new BigDecimal(Integer.MAX_VALUE);

	@Id
	@Column(name = "ID")
	private String id;

	@Column(name = "FOLDERID")
	private String folderid;

	@Column(name = "PARENT_ID")
	private String parentid;

	@Column(name = "CODE")
	private String code;

	@Column(name = "NAME")
	private String name;

	@Column(name = "TYPE")
	private String type;

	@Column(name = "SORT")
	private BigDecimal sort;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFolderid() {
		return folderid;
	}

	public void setFolderid(String folderid) {
		this.folderid = folderid;
	}

	public String getParentid() {
		return parentid;
	}

	public void setParentid(String parentid) {
		this.parentid = parentid;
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

	public BigDecimal getSort() {
		return sort;
	}

	public void setSort(BigDecimal sort) {
		this.sort = sort;
	}
}
