package com.valdarex.tempo.quartz.bean;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;

/**
 * Quartz JDBC JobStore的触发器表QRTZ_TRIGGERS（只读），时间为毫秒数
 */
@Entity
@Immutable
@Table(name = "QRTZ_TRIGGERS")
public class QrtzTriggers implements Serializable {
	private static final long serialVersionUID = 1L;

	@EmbeddedId
	private QrtzTriggersId id;
	@Column(name = "JOB_NAME")
	private String jobName;
	@Column(name = "JOB_GROUP")
	private String jobGroup;
	@Column(name = "NEXT_FIRE_TIME")
	private Long nextFireTime;
	@Column(name = "PREV_FIRE_TIME")
	private Long prevFireTime;
	@Column(name = "START_TIME")
	private Long startTime;
	@Column(name = "TRIGGER_STATE")
	private String triggerState;

	public QrtzTriggers() {
	}

	public QrtzTriggersId getId() {
		return id;
	}

	public void setId(QrtzTriggersId id) {
		this.id = id;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public String getJobGroup() {
		return jobGroup;
	}

	public void setJobGroup(String jobGroup) {
		this.jobGroup = jobGroup;
	}

	public Long getNextFireTime() {
		return nextFireTime;
	}

	public void setNextFireTime(Long nextFireTime) {
		this.nextFireTime = nextFireTime;
	}

	public Long getPrevFireTime() {
		return prevFireTime;
	}

	public void setPrevFireTime(Long prevFireTime) {
		this.prevFireTime = prevFireTime;
	}

	public Long getStartTime() {
		return startTime;
	}

	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}

	public String getTriggerState() {
		return triggerState;
	}

	public void setTriggerState(String triggerState) {
		this.triggerState = triggerState;
	}
}
