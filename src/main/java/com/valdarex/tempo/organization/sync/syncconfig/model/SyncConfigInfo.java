package com.valdarex.tempo.organization.sync.syncconfig.model;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 组织/用户同步的字段映射，对应表PF_TEMPO_SYNC_CONFIG
 */
@Entity
@Table(name = "PF_TEMPO_SYNC_CONFIG")
public class SyncConfigInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "ID")
	private String id;
	@Column(name = "TYPE")
	private String type;
	@Column(name = "KEY_CODE")
	private String keyCode;
	@Column(name = "KEY_VALUE")
	private String keyValue;
	@Column(name = "XPATH_OR_VALUE", length = 2000)
	private String xPathOrValue;
	@Column(name = "DESCRIPTION", length = 2000)
	private String description;
	@Column(name = "SORT")
	private BigDecimal sort;

	public SyncConfigInfo() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getKeyCode() {
		return keyCode;
	}

	public void setKeyCode(String keyCode) {
		this.keyCode = keyCode;
	}

	public String getKeyValue() {
		return keyValue;
	}

	public void setKeyValue(String keyValue) {
		this.keyValue = keyValue;
	}

	public String getxPathOrValue() {
		return xPathOrValue;
	}

	public void setxPathOrValue(String xPathOrValue) {
		this.xPathOrValue = xPathOrValue;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public BigDecimal getSort() {
		return sort;
	}

	public void setSort(BigDecimal sort) {
		this.sort = sort;
	}
}
