package com.valdarex.tempo.mine.writemessage.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The log of one run (exeId) that the engine posts to /recordServer/log: message holds the log
 * entries (JSON objects joined by commas), param and locale the values to translate them with.
 */
@Entity
@Table(name = "PF_TEMPO_MINE_APP_LOG")
public class AppLog {

	private String id;

	private String exeId;

	private String appId;

	private String appName;

	private String analyseId;

	private String flowId;

	private String message;

	private String param;

	private String locale;

	private Date time;

	@Id
	@Column(name = "ID")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "EXEID")
	public String getExeId() {
		return exeId;
	}

	public void setExeId(String exeId) {
		this.exeId = exeId;
	}

	@Column(name = "APPID")
	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	@Column(name = "APPNAME")
	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	@Column(name = "ANALYSE_ID")
	public String getAnalyseId() {
		return analyseId;
	}

	public void setAnalyseId(String analyseId) {
		this.analyseId = analyseId;
	}

	@Column(name = "FLOW_ID")
	public String getFlowId() {
		return flowId;
	}

	public void setFlowId(String flowId) {
		this.flowId = flowId;
	}

	/** The engine posts the flow id as flowSheetId (as for AppInfo). */
	public void setFlowSheetId(String flowSheetId) {
		this.flowId = flowSheetId;
	}

	@Column(name = "MESSAGE")
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Column(name = "PARAM")
	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	@Column(name = "LOCALE")
	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	@Column(name = "TIME")
	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}
}
