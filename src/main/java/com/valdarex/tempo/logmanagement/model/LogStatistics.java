package com.valdarex.tempo.logmanagement.model;

import java.io.Serializable;

/**
 * 日志统计的一行：日期(yyyy-MM-dd)、日志类型、功能模块及该组的日志条数
 */
public class LogStatistics implements Serializable {
	private static final long serialVersionUID = 1L;

	private String createTime;
	private String type;
	private String module;
	private long num;

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public long getNum() {
		return num;
	}

	public void setNum(long num) {
		this.num = num;
	}
}
