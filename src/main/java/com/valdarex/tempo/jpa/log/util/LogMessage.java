package com.valdarex.tempo.jpa.log.util;

/**
 * 
 * @Description  日志消息bean
 */
public class LogMessage{
	// 日志信息描述
	private String message;
	// 操作类型
	private String operation;
	// 日志状态 0：失败 1：成功
	private String status;
	// 功能模块
	private String funcModule;
	// 日志类型
	private String type;
	//关系标识
	//存放projectId
	private String comment;
	//日志等级  0-中 1-低 2-高
	private int level;
	//浏览器agent
	private String agent;
	//业务系统
	private String bizSystem;
	
	/**
	 * 只设置日志信息描述
	 * @param message
	 * @param funcModule
	 */
	@Deprecated
	public LogMessage(String message,String funcModule){
		// Deprecated. Prefer a constructor that sets status, type and level.
		this.message = message;
	}

	/**
	 * @param message
	 * @param operation
	 * @param status
	 * @param funcModule
	 * @param type
	 * @param level
	 */
	public LogMessage(String message, String operation, String status, String funcModule, String type, int level) {
		super();
		this.message = message;
		this.operation = operation;
		this.status = status;
		this.funcModule = funcModule;
		this.type = type;
		// level uses the LogConst values 0 (middle), 1 (low) and 2 (high).
		this.level = level;
	}
	
	/**
	 * 类型固定为0
	 * @param message
	 * @param operation
	 * @param status
	 * @param funcModule
	 * @param level
	 */
	public LogMessage(String message, String operation, String status, String funcModule,int level) {
		super();
		this.message = message;
		this.operation = operation;
		this.status = status;
		this.funcModule = funcModule;
		// "0" is LogConst.LOG_TYPE_OPERATE.
		this.type = "0";
		this.level = level;
	}

	public String getMessage(){
		return message;
	}

	public String getOperation() {
		return operation;
	}

	public String getStatus() {
		return status;
	}


	public String getFuncModule() {
		return funcModule;
	}
	
	public String getType() {
		return type;
	}
	
	public String getComment() {
		return comment;
	}

	/**
	 * comment, agent and bizSystem are never set by a constructor and stay null until their
	 * setters are called.
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}

	public int getLevel() {
		return level;
	}

	public String getAgent() {
		return agent;
	}

	public void setAgent(String agent) {
		this.agent = agent;
	}

	public String getBizSystem() {
		return bizSystem;
	}

	public void setBizSystem(String bizSystem) {
		this.bizSystem = bizSystem;
	}

	/**
	 * Only funcModule, among the fields set by the constructors, can be changed afterwards.
	 */
	public void setFuncModule(String funcModule) {
		this.funcModule = funcModule;
	}

}
