package com.valdarex.tempo.schedule.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.GenericGenerator;

/**
 * 定时任务的触发规则，对应表PF_TEMPO_SCHEDULE_TRIGGER；下次/上次执行时间、统计与日志由查询填充，不存库
 */
@Entity
@Table(name = "PF_TEMPO_SCHEDULE_TRIGGER")
public class TriggerRole implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(generator = "idGen")
	@GenericGenerator(name = "idGen", strategy = "uuid")
	@Column(name = "ID")
	private String id;
	@Column(name = "NAME")
	private String name;
	/** 任务类型，如script；为空表示流程发布任务 */
	@Column(name = "JOBCODE")
	private String jobcode;
	/** 周期类型：分、时、天、周、月、一次（见ScheduleUtils.buildSchedule） */
	@Column(name = "TRIGGERTYPE")
	private String triggertype;
	/** 周期数 */
	@Column(name = "INTERVAL_")
	private String interval;
	@Column(name = "STIME")
	private String stime;
	@Column(name = "ETIME")
	private String etime;
	@Column(name = "RUNDATE")
	private String rundate;
	@Column(name = "RUNTYPE")
	private String runType;
	@Column(name = "STARTTIME")
	private String starttime;
	@Column(name = "ENDTIME")
	private String endtime;
	@Column(name = "PARAM", length = 4000)
	private String param;
	@Column(name = "PRIORITY")
	private String priority;
	@Column(name = "RETRYNUM")
	private String retryNum;
	@Column(name = "STATUS")
	private String status;
	@Column(name = "CREATOR")
	private String creator;
	@Column(name = "CREATETIME")
	private Date createtime;
	@Transient
	private String creatorName;
	@Transient
	private String nexttime;
	@Transient
	private String prevtime;
	@Transient
	private int successCount;
	@Transient
	private int failedCount;
	@Transient
	private int cost;
	@Transient
	private List<TriggerLog> logs;

	public TriggerRole() {
	}

	public TriggerRole(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getJobcode() {
		return jobcode;
	}

	public void setJobcode(String jobcode) {
		this.jobcode = jobcode;
	}

	public String getTriggertype() {
		return triggertype;
	}

	public void setTriggertype(String triggertype) {
		this.triggertype = triggertype;
	}

	public String getInterval() {
		return interval;
	}

	public void setInterval(String interval) {
		this.interval = interval;
	}

	public String getStime() {
		return stime;
	}

	public void setStime(String stime) {
		this.stime = stime;
	}

	public String getEtime() {
		return etime;
	}

	public void setEtime(String etime) {
		this.etime = etime;
	}

	public String getRundate() {
		return rundate;
	}

	public void setRundate(String rundate) {
		this.rundate = rundate;
	}

	public String getRunType() {
		return runType;
	}

	public void setRunType(String runType) {
		this.runType = runType;
	}

	public String getStarttime() {
		return starttime;
	}

	public void setStarttime(String starttime) {
		this.starttime = starttime;
	}

	public String getEndtime() {
		return endtime;
	}

	public void setEndtime(String endtime) {
		this.endtime = endtime;
	}

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getRetryNum() {
		return retryNum;
	}

	public void setRetryNum(String retryNum) {
		this.retryNum = retryNum;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	public String getNexttime() {
		return nexttime;
	}

	public void setNexttime(String nexttime) {
		this.nexttime = nexttime;
	}

	public String getPrevtime() {
		return prevtime;
	}

	public void setPrevtime(String prevtime) {
		this.prevtime = prevtime;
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

	public int getCost() {
		return cost;
	}

	public void setCost(int cost) {
		this.cost = cost;
	}

	public List<TriggerLog> getLogs() {
		return logs;
	}

	public void setLogs(List<TriggerLog> logs) {
		this.logs = logs;
	}
}
