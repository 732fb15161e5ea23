package com.valdarex.tempo.designer.bicommon.upload.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * 场景(设计态)的图片: pid 为主题(可视化)id, name 为文件名(.svg 以外按 png 送出), content 为图片内容.
 */
@Entity
@Table(name = "PF_TEMPO_UPLOAD")
public class SceneUpload implements Serializable {

	private static final long serialVersionUID = -2389150447613309176L;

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
