/*
 * JPA entity that ties a scheduler job id to the flows it publishes. Only the id, job id, flow
 * ids, creator and theme are persisted. The trigger, creator name, run counts, total cost, result
 * and logs are @Transient fields that callers fill in memory for display.
 */
package com.valdarex.tempo.designer.mine.publish.model;

import com.valdarex.tempo.schedule.model.TriggerLog;
import com.valdarex.tempo.schedule.model.TriggerRole;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "PF_TEMPO_FlOWPUBLISH_JOB")
public class FlowPublishJob {

	/**
	 * Hibernate's uuid strategy fills the id when the entity is saved, so the no-arg constructor
	 * and the setters can leave it null before persisting.
	 */
	@Id
	@GeneratedValue(generator = "idGen")
	@GenericGenerator(name = "idGen", strategy = "uuid")
	private String id;
	
	@Column(name="JOBID")
	private String jobId;
	/**
	 * Several flow ids share this one column, which is capped at 4000 characters, so a long id
	 * list must fit within that limit.
	 */
	@Column(name="PUBLISHFLOWIDS",length=4000)
	private String publishFlowIds;
	@Column(name="CREATOR")
	private String creator;
	/**
	 * Not loaded from the database, so it stays null until a caller sets it.
	 */
	@Transient
	private String creatorName;
	@Column(name="THEMEID")
	private String themeId;
	@Transient
	private TriggerRole trigger;
	
	/**
	 * Transient int counters default to 0 on every loaded or newly built job until they are set.
	 */
	@Transient
	private int successCount;
	@Transient
	private int failedCount;
	@Transient
	private long cost; // 运行时耗时总和
	@Transient
	private int result;
	
	@Transient
	private List<TriggerLog> logs;

	/**
	 * Sets the trigger directly because it is transient, and the persisted columns it sets are
	 * only written when the entity is saved.
	 */
	public FlowPublishJob(String id, String jobId, String publishFlowIds, String creator, String themeId, TriggerRole trigger) {
		super();
		this.id = id;
		this.jobId = jobId;
		this.publishFlowIds = publishFlowIds;
		this.creator = creator;
		this.themeId = themeId;
		this.trigger = trigger;
	}
	
	/**
	 * JPA needs this no-argument constructor to build instances when loading rows.
	 */
	public FlowPublishJob() {
	}
	
	public FlowPublishJob(String id,String jobid){
		this.id=id;
		this.jobId=jobid;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	public FlowPublishJob(String id){
		this.id = id;
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getPublishFlowIds() {
		return publishFlowIds;
	}

	public void setPublishFlowIds(String publishFlowIds) {
		this.publishFlowIds = publishFlowIds;
	}

	public String getThemeId() {
		return themeId;
	}

	public void setThemeId(String themeId) {
		this.themeId = themeId;
	}

	public TriggerRole getTrigger() {
		return trigger;
	}

	public void setTrigger(TriggerRole trigger) {
		this.trigger = trigger;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public int getSuccessCount() {
		return successCount;
	}
	public void setSuccessCount(int successCount) {
		this.successCount = successCount;
	}
	public int getFailedCount() {
		return failedCount;
	}
	public void setFailedCount(int failedCount) {
		this.failedCount = failedCount;
	}
	public long getCost() {
		return cost;
	}
	public void setCost(long cost) {
		this.cost = cost;
	}

	public List<TriggerLog> getLogs() {
		return logs;
	}

	public void setLogs(List<TriggerLog> logs) {
		this.logs = logs;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}
}
