package com.valdarex.tempo.mine.jobproxy.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

/**
 * 任务队列的用户（PF_ORG_USER id），对应表PF_TEMPO_MINE_JOB_QUEUE_USER
 */
@Entity
@Table(name = "PF_TEMPO_MINE_JOB_QUEUE_USER")
public class JobQueueUser implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(generator = "idGen")
	@GenericGenerator(name = "idGen", strategy = "uuid")
	@Column(name = "ID")
	private String id;
	@Column(name = "QUEUE_ID")
	private String queueId;
	@Column(name = "USER_ID")
	private String userId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getQueueId() {
		return queueId;
	}

	public void setQueueId(String queueId) {
		this.queueId = queueId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
