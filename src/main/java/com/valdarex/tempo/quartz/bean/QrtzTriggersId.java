package com.valdarex.tempo.quartz.bean;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * QRTZ_TRIGGERS的主键
 */
@Embeddable
public class QrtzTriggersId implements Serializable {
	private static final long serialVersionUID = 1L;

	@Column(name = "SCHED_NAME")
	private String schedName;
	@Column(name = "TRIGGER_NAME")
	private String triggerName;
	@Column(name = "TRIGGER_GROUP")
	private String triggerGroup;

	public QrtzTriggersId() {
	}

	public String getSchedName() {
		return schedName;
	}

	public void setSchedName(String schedName) {
		this.schedName = schedName;
	}

	public String getTriggerName() {
		return triggerName;
	}

	public void setTriggerName(String triggerName) {
		this.triggerName = triggerName;
	}

	public String getTriggerGroup() {
		return triggerGroup;
	}

	public void setTriggerGroup(String triggerGroup) {
		this.triggerGroup = triggerGroup;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof QrtzTriggersId)) {
			return false;
		}
		QrtzTriggersId other = (QrtzTriggersId) o;
		return Objects.equals(schedName, other.schedName) && Objects.equals(triggerName, other.triggerName)
				&& Objects.equals(triggerGroup, other.triggerGroup);
	}

	@Override
	public int hashCode() {
		return Objects.hash(schedName, triggerName, triggerGroup);
	}
}
