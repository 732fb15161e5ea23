package com.valdarex.tempo.portal.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 用户在某根组织下的门户首页，对应表PF_TEMPO_PORTAL_HOMEPAGE
 */
@Entity
@Table(name = "PF_TEMPO_PORTAL_HOMEPAGE")
public class PortalHomepage implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "ID")
	private String id;
	@Column(name = "USER_ID")
	private String userId;
	@Column(name = "ROOT_ORG_ID")
	private String rootOrgId;
	@Column(name = "URL", length = 2000)
	private String url;

	public PortalHomepage() {
	}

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

	public String getRootOrgId() {
		return rootOrgId;
	}

	public void setRootOrgId(String rootOrgId) {
		this.rootOrgId = rootOrgId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
