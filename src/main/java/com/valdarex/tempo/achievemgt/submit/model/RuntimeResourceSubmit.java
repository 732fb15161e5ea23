package com.valdarex.tempo.achievemgt.submit.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 资源提交归属: 发布的场景(编码 code, 所在项目 projectId、主题 themeId)的归属人 userId(PF_USER_INFO id).
 */
@Entity
@Table(name = "PF_TEMPO_RUNTIME_RES_SUBMIT")
public class RuntimeResourceSubmit implements Serializable {

	private static final long serialVersionUID = 2950731864012273859L;

	@Id
	@Column(name = "ID")
	private String id;

	@Column(name = "CODE")
	private String code;

	@Column(name = "USERID")
	private String userId;

	@Column(name = "PROJECTID")
	private String projectId;

	@Column(name = "THEMEID")
	private String themeId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getThemeId() {
		return themeId;
	}

	public void setThemeId(String themeId) {
		this.themeId = themeId;
	}
}
