package com.valdarex.tempo.theme.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * 图表主题，对应表PF_TEMPO_THEME；content为主题json
 */
@Entity
@Table(name = "PF_TEMPO_THEME")
public class TempoTheme implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "ID")
	private String id;
	@Column(name = "NAME")
	private String name;
	@Column(name = "CODE")
	private String code;
	@Type(type = "org.hibernate.type.TextType")
	@Column(name = "CONTENT")
	private String content;
	@Column(name = "DESCRIPTION", length = 2000)
	private String describe;
	@Column(name = "CREATETIME")
	private Date createTime;
	@Column(name = "SORT")
	private int sort;
	@Column(name = "TYPE")
	private int type;
	@Column(name = "STATUS")
	private int status;

	public TempoTheme() {
	}

	public TempoTheme(String id, String name, String code, String describe, Date createTime, int sort, int type, int status) {
		this.id = id;
		this.name = name;
		this.code = code;
		this.describe = describe;
		this.createTime = createTime;
		this.sort = sort;
		this.type = type;
		this.status = status;
	}

	public TempoTheme(String id, String name, String code, String content, String describe, Date createTime, int sort, int type, int status) {
		this.id = id;
		this.name = name;
		this.code = code;
		this.content = content;
		this.describe = describe;
		this.createTime = createTime;
		this.sort = sort;
		this.type = type;
		this.status = status;
	}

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

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDescribe() {
		return describe;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
