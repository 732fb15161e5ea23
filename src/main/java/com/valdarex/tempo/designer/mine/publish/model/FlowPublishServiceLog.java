/*
 * JPA entity for one run record of a published service. It holds the service, run time, result,
 * time spent, remark, calling client and log type. A formatted run date is stored in its own
 * column and is derived whenever setRunTime is called. The service name is held only in memory.
 */
package com.valdarex.tempo.designer.mine.publish.model;

import com.valdarex.tempo.utils.DateUtils;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name="PF_TEMPO_FlOWPUB_SERVLOG")
public class FlowPublishServiceLog {

	/**
	 * No generator is declared, so the caller must set the id before saving.
	 */
	@Id
	private String id;
	@Column(name="SERVICEID")
	private String serviceId;
	@Transient
	private String serviceName;
	@Column(name="RUNTIME")
	private Date runTime;
	@Column(name="RUNRESULT")
	private Integer runResult;
	
	@Column(name="SPENDTIME")
	private long  spendTime;
	@Column(name="REMARK")
	private String remark;
	@Column(name="CLIENT")
	private String client;
	@Column(name="LOG_TYPE")
	private String type;
	
	//由runTime格式化得到的日期
	@Column(name="RUNDATE")
	private String runDate;
	
	
	
	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public FlowPublishServiceLog() {
	}

	/**
	 * Assigns runTime directly rather than through setRunTime, so runDate is not derived here and
	 * stays null until setRunTime or setRunDate is called.
	 */
	public FlowPublishServiceLog(String id, String serviceId, String serviceName, Date runTime, Integer runResult, String client, String type) {
		super();
		this.id = id;
		this.serviceId = serviceId;
		this.serviceName = serviceName;
		this.runTime = runTime;
		this.runResult = runResult;
		this.client = client;
		this.type= type;
	}


	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public Date getRunTime() {
		return runTime;
	}

	public void setRunTime(Date runTime) {
		this.runTime = runTime;
		
		// Keeps runDate in step with runTime, so both fields change together through this setter.
		runDate = DateUtils.format(runTime);
	}

	/**
	 * Maps a missing result to -1 so that callers always receive a primitive int, for example a
	 * row whose RUNRESULT is null reads as -1.
	 */
	public int  getRunResult() {
		if(runResult == null)return -1;
		return runResult;
	}

	public void setRunResult(Integer runResult) {
		this.runResult = runResult;
	}

	public long getSpendTime() {
		return spendTime;
	}

	public void setSpendTime(long spendTime) {
		this.spendTime = spendTime;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getRunDate() {
		return runDate;
	}

	/**
	 * Overwrites the derived value, so runDate can stop matching runTime if it is set on its own.
	 */
	public void setRunDate(String runDate) {
		this.runDate = runDate;
	}
	
	
	
}
