/*
 * JPA entity that maps one status report of an application run to a row of PF_TEMPO_MINE_APP_INFO.
 * Because @Id is on a getter, JPA uses property access, so column names come from the getter
 * annotations and the plain fields carry no mapping. The controller fills it from request
 * parameters, and the service checks the earlier rows with the same exeId for a final status
 * before it stores a new one.
 */
package com.valdarex.tempo.mine.writemessage.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "PF_TEMPO_MINE_APP_INFO")
public class AppInfo{

	
	private String id;

	private String appName;
	
	private String appId;
	
	private String exeId;
	
	private String status;
	
	private String descrition;
	
	private Date time;
	
	private long timemilsec;
	
	private String duration;
	
	private String analyseId;
	
	private String flowSheetId;
	
	/**
	 * The table column is FLOW_ID, a name not derived from the property name flowSheetId.
	 */
	@Column(name="FLOW_ID")
	public String getFlowSheetId() {
		return flowSheetId;
	}

	public void setFlowSheetId(String flowSheetId) {
		this.flowSheetId = flowSheetId;
	}

	@Column(name="ANALYSE_ID")
	public String getAnalyseId() {
		return analyseId;
	}

	public void setAnalyseId(String analyseId) {
		this.analyseId = analyseId;
	}

	/**
	 * The id is a string UUID that AppInfoDao sets just before saving, replacing any id from the
	 * request.
	 */
	@Id
	@Column(name="ID")
	public String getId() {
		return id;
	}


	@Column(name="APPNAME")
	public String getAppName() {
		return appName;
	}

	@Column(name="APPID")
	public String getAppId() {
		return appId;
	}

	@Column(name="EXEID")
	public String getExeId() {
		return exeId;
	}

	@Column(name="STATUS")
	public String getStatus() {
		return status;
	}

	@Column(name="DESCRITION")
	public String getDescrition() {
		return descrition;
	}

	@Column(name="TIME")
	public Date getTime() {
		return time;
	}
	
	/**
	 * This is a primitive long, so it reads 0 when the request gave no value and never maps to a
	 * null column.
	 */
	@Column(name ="TIMEMILSEC")
	public long getTimemilsec() {
		return timemilsec;
	}
	
	@Column(name="DURATION")
	public String getDuration() {
		return duration;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public void setTimemilsec(long timemilsec) {
		this.timemilsec = timemilsec;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public void setDescrition(String descrition) {
		this.descrition = descrition;
	}

	public void setExeId(String exeId) {
		this.exeId = exeId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	

}
