/*
 * JPA entity that stores one pairing of a published service id with an authorization id, so a
 * service with several authorizations has one row for each.
 */
package com.valdarex.tempo.designer.mine.publish.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "PF_TEMPO_FlOWPUB_SER_AUTH")
public class FlowPublishServiceAuth {

	@Id
	@GeneratedValue(generator = "idGen")
	@GenericGenerator(name = "idGen", strategy = "uuid")
	private String id;

	/**
	 * The service id is persisted in the THEMEID column, so queries on this field go against that
	 * column.
	 */
	@Column(name = "THEMEID")
	private String serviceid;

	private String authid;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getServiceid() {
		return serviceid;
	}

	public void setServiceid(String serviceid) {
		this.serviceid = serviceid;
	}

	public String getAuthid() {
		return authid;
	}

	public void setAuthid(String authid) {
		this.authid = authid;
	}

	public FlowPublishServiceAuth() {
	}

	public FlowPublishServiceAuth(String id, String serviceid, String authid) {
		this.id = id;
		this.serviceid = serviceid;
		this.authid = authid;
	}
	
	/**
	 * Leaves the id null so that the uuid generator assigns it on save.
	 */
	public FlowPublishServiceAuth(String serviceid, String authid) {
		this.serviceid = serviceid;
		this.authid = authid;
	}
}
