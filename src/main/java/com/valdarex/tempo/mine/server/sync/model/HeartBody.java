package com.valdarex.tempo.mine.server.sync.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.valdarex.tempo.mine.server.sync.em.SyncType;

/**
 * A published service started from this web server, as ServiceManager keeps it: who and what it
 * is, its key, where it runs, and the thread (and, on this machine, the process) that runs it.
 */
public class HeartBody {
	private String id;
	private String name;
	private String projectName;
	private String analyseName;
	private String exeId;
	private String appId;
	private String userCode;
	private String userName;
	private String key;
	private SyncType type;
	private Thread thread;
	private Process process;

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

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getAnalyseName() {
		return analyseName;
	}

	public void setAnalyseName(String analyseName) {
		this.analyseName = analyseName;
	}

	public String getExeId() {
		return exeId;
	}

	public void setExeId(String exeId) {
		this.exeId = exeId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getUserCode() {
		return userCode;
	}

	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@JsonIgnore
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public SyncType getType() {
		return type;
	}

	public void setType(SyncType type) {
		this.type = type;
	}

	@JsonIgnore
	public Thread getThread() {
		return thread;
	}

	public void setThread(Thread thread) {
		this.thread = thread;
	}

	@JsonIgnore
	public Process getProcess() {
		return process;
	}

	public void setProcess(Process process) {
		this.process = process;
	}
}
