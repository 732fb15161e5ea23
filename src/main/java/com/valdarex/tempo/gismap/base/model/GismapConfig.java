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
 * 地图配置，对应表PF_TEMPO_GISMAP；code为主键，content为整份配置json
 */
@Entity
@Table(name = "PF_TEMPO_GISMAP")
public class GismapConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "CODE")
	private String code;
	@Column(name = "NAME")
	private String name;
	@Type(type = "org.hibernate.type.TextType")
	@Column(name = "CONTENT")
	private String content;
	@Column(name = "MAP_SCHEMA")
	private String schema;
	@Column(name = "IS_DEFAULT")
	private String isDefault;
	@Column(name = "ENABLED")
	private String enabled;
	@Column(name = "AUCHOR_ID")
	private String auchorId;
	@Column(name = "CREATETIME")
	private Date createTime;
	@Column(name = "LAST_MODIFY_TIME")
	private Date lastModifyTime;

	public GismapConfig() {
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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public String getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(String isDefault) {
		this.isDefault = isDefault;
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

	public Date getLastModifyTime() {
		return lastModifyTime;
	}

	public void setLastModifyTime(Date lastModifyTime) {
		this.lastModifyTime = lastModifyTime;
	}
}
