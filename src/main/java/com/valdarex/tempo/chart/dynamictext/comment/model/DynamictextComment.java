package com.valdarex.tempo.chart.dynamictext.comment.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * 动态文本的批注(目标): 文本中的 {id} 换成 targetContent; targetName 为批注名称; state 为 1 或空时可用.
 */
@Entity
@Table(name = "PF_TEMPO_DYNAMICTEXT_COMMENT")
public class DynamictextComment implements Serializable {

	private static final long serialVersionUID = -4409216658150327719L;

	@Id
	@Column(name = "ID")
	private String id;

	@Column(name = "TARGETNAME")
	private String targetName;

	@Lob
	@Type(type = "org.hibernate.type.TextType")
	@Column(name = "TARGETCONTENT")
	private String targetContent;

	@Column(name = "STATE")
	private Integer state;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public String getTargetContent() {
		return targetContent;
	}

	public void setTargetContent(String targetContent) {
		this.targetContent = targetContent;
	}

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}
}
