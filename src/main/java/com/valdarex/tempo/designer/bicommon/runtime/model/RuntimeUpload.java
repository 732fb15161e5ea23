package com.valdarex.tempo.designer.bicommon.runtime.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * 发布(运行态)的场景图片, 设计态 SceneUpload 发布时的副本(同 id): pid 为主题 id, name 为文件名, content 为图片内容.
 */
@Entity
@Table(name = "PF_TEMPO_RUNTIME_UPLOAD")
public class RuntimeUpload implements Serializable {

	private static final long serialVersionUID = 4726394810377612894L;

	@Id
	@Column(name = "ID")
	private String id;

	@Column(name = "PID")
	private String pid;

	@Column(name = "NAME")
	private String name;

	@Lob
	@Column(name = "CONTENT")
	private byte[] content;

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

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}
}
