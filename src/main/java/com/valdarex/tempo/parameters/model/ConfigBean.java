package com.valdarex.tempo.parameters.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 系统参数，对应表PF_TEMPO_PARAMETERS：参数名为主键，type为参数分类（如TEMPO_CONFIG、MAIL_CONFIG、CACHE_CONFIG）
 */
@Entity
@Table(name = "PF_TEMPO_PARAMETERS")
public class ConfigBean implements Serializable {
	private static final long serialVersionUID = 1L;

	@Column(name = "CONFIGTYPE")
	private String type;
	@Id
	@Column(name = "CONFIGKEY")
	private String key;
	@Column(name = "CONFIGVALUE", length = 4000)
	private String value;

	public ConfigBean() {
	}

	public ConfigBean(String type, String key, String value) {
		this.type = type;
		this.key = key;
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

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
