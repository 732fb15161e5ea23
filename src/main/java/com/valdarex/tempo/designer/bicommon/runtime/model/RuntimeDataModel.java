package com.valdarex.tempo.designer.bicommon.runtime.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * 发布(运行态)的数据模型记录, 设计态 DataModel 发布时的副本(新 id): type 为 datasource 时 pid 为主题 id, name 为数据源编码;
 * 为 table、datapackage 时 pid 为所属 datasource 记录的 id, content 为表(DataTable)的 JSON; 为 parameter 时 pid 为主题 id,
 * content 为参数的 JSON.
 */
@Entity
@Table(name = "PF_TEMPO_RUNTIME_DATAMODEL")
public class RuntimeDataModel implements Serializable {

	private static final long serialVersionUID = -3950472617410358823L;

	@Id
	@Column(name = "ID")
	private String id;

	@Column(name = "PID")
	private String pid;

	@Column(name = "NAME")
	private String name;

	@Column(name = "TYPE")
	private String type;

	@Lob
	@Type(type = "org.hibernate.type.TextType")
	@Column(name = "CONTENT")
	private String content;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
