package com.valdarex.tempo.gismap.base.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * 地图图标，对应表PF_TEMPO_GISMAP_ICON；content为svg内容
 */
@Entity
@Table(name = "PF_TEMPO_GISMAP_ICON")
public class GismapIcon implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "ID")
	private String id;
	@Column(name = "NAME")
	private String name;
	@Column(name = "CODE")
	private String code;
	@Column(name = "CATEGORY")
	private String category;
	@Column(name = "TYPE")
	private String type;
	@Type(type = "org.hibernate.type.TextType")
	@Column(name = "CONTENT")
	private String content;
	@Column(name = "COME_FROM")
	private String comeFrom;
	@Column(name = "ENABLED")
	private String enabled;
	@Column(name = "AUCHOR_ID")
	private String auchorId;
	@Column(name = "CREATETIME")
	private Date createTime;
	@Column(name = "LAST_UPDATE_TIME")
	private Date lastUpdateTime;

	public GismapIcon() {
	}

	public GismapIcon(String name, String code, String category, String type) {
		this.name = name;
		this.code = code;
		this.category = category;
		this.type = type;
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

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getComeFrom() {
		return comeFrom;
	}

	public void setComeFrom(String comeFrom) {
		this.comeFrom = comeFrom;
	}

	public String getEnabled() {
		return enabled;
	}

	public void setEnabled(String enabled) {
		this.enabled = enabled;
	}

	public String getAuchorId() {
		return auchorId;
	}

	public void setAuchorId(String auchorId) {
		this.auchorId = auchorId;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(Date lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}
}
