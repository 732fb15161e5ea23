package com.valdarex.tempo.runtime.publish.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 用户(userId)浏览过的成果地址(url, 如 /publish/show/主题id/场景编码)与浏览时间.
 */
@Entity
@Table(name = "PF_TEMPO_ACHIEVE_BROWSE_HISTORY")
public class AchievementBrowseHistory implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "ID")
	private String id;

	@Column(name = "USERID")
	private String userId;

	@Column(name = "URL")
	private String url;

	@Column(name = "BROWSETIME")
	private Date browseTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Date getBrowseTime() {
		return browseTime;
	}

	public void setBrowseTime(Date browseTime) {
		this.browseTime = browseTime;
	}
}
