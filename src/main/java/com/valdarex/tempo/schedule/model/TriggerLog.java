package com.valdarex.tempo.schedule.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

/**
 * 定时任务的执行记录，对应表PF_TEMPO_SCHEDULE_LOG；runResult：1成功，0失败，spendTime单位毫秒
 */
@Entity
@Table(name = "PF_TEMPO_SCHEDULE_LOG")
public class TriggerLog implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(generator = "idGen")
	@GenericGenerator(name = "idGen", strategy = "uuid")
	@Column(name = "ID")
	private String id;
	@Column(name = "TRIGID")
	private String trigid;
	@Column(name = "JOBNAME")
	private String jobName;
	@Column(name = "RUNTIME")
	private Date runTime;
	@Column(name = "RUNRESULT")
	private int runResult;
	@Column(name = "SPENDTIME")
	private Long spendTime;

	public TriggerLog() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTrigid() {
		return trigid;
	}

	public void setTrigid(String trigid) {
		this.trigid = trigid;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public Date getRunTime() {
		return runTime;
	}

	public void setRunTime(Date runTime) {
		this.runTime = runTime;
	}

	public int getRunResult() {
		return runResult;
	}

	public void setRunResult(int runResult) {
		this.runResult = runResult;
	}

	public Long getSpendTime() {
		return spendTime;
	}

	public void setSpendTime(Long spendTime) {
		this.spendTime = spendTime;
	}
}
