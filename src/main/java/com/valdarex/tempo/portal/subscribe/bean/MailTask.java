package com.valdarex.tempo.portal.subscribe.bean;

import com.valdarex.tempo.portal.model.SubResourceModel;
import com.valdarex.tempo.portal.model.SubUserInfoModel;

import java.util.List;

/**
 * 一个订阅成果的发送任务：成果（code、名称、类型、访问地址）、要截图附上的资源及订阅人
 */
public class MailTask {

	private String code;
	private String name;
	private String type;
	private String contextPath;
	private String visitPath;
	private List<SubResourceModel> res;
	private List<SubUserInfoModel> users;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public String getVisitPath() {
		return visitPath;
	}

	public void setVisitPath(String visitPath) {
		this.visitPath = visitPath;
	}

	public List<SubResourceModel> getRes() {
		return res;
	}

	public void setRes(List<SubResourceModel> res) {
		this.res = res;
	}

	public List<SubUserInfoModel> getUsers() {
		return users;
	}

	public void setUsers(List<SubUserInfoModel> users) {
		this.users = users;
	}
}
