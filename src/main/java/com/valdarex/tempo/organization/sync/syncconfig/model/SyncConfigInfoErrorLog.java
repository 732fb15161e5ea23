package com.valdarex.tempo.organization.sync.syncconfig.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * 组织/用户同步的错误记录，对应表PF_TEMPO_SYNC_ERRLOG
 */
@Entity
@Table(name = "PF_TEMPO_SYNC_ERRLOG")
public class SyncConfigInfoErrorLog implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "ID")
	private String id;
	@Column(name = "TYPE")
	private String type;
	@Type(type = "org.hibernate.type.TextType")
	@Column(name = "CONTENT")
	private String content;
	@Column(name = "CREATETIME")
	private Date createTime;

	public SyncConfigInfoErrorLog() {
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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
