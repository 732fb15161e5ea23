package com.valdarex.tempo.portal.subscribe.bean;

/**
 * 一次截图任务：以userId/password（或token）登录contextPath下的页面urls（parentId/code），
 * 截图保存到filePath下的parentId_code.jpeg
 */
public class CaptureBean {

	private String userId;
	private String password;
	private String token;
	private String contextPath;
	private String filePath;
	private String[] urls;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String[] getUrls() {
		return urls;
	}

	public void setUrls(String[] urls) {
		this.urls = urls;
	}
}
