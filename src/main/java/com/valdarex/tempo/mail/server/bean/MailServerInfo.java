package com.valdarex.tempo.mail.server.bean;

/**
 * 邮件服务器参数：服务器地址、端口、发件邮箱（即登录账户）、密码、是否启用安全链接（SSL），
 * 超时时间（秒）及分批发送设置（enableBatch为1时每批最多batchSize个收件人）
 */
public class MailServerInfo {

	private String host;

	private int port;

	private String from;

	private String password;

	private boolean ssl;

	private int timeout = 25;

	private int enableBatch = 0;

	private int batchSize = 30;

	public MailServerInfo(String host, int port, String from, String password, boolean ssl) {
		this.host = host;
		this.port = port;
		this.from = from;
		this.password = password;
		this.ssl = ssl;
	}

	public MailServerInfo(String host, int port, String from, String password, boolean ssl, int enableBatch,
			int batchSize) {
		this(host, port, from, password, ssl);
		this.enableBatch = enableBatch;
		this.batchSize = batchSize;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getFrom() {
		return from;
	}

	/**
	 * 登录账户即发件邮箱
	 */
	public String getUsername() {
		return from;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * 是否启用安全链接（SSL）
	 */
	public boolean isAuth() {
		return ssl;
	}

	public int getTimeout() {
		return timeout;
	}

	public int getEnableBatch() {
		return enableBatch;
	}

	public int getBatchSize() {
		return batchSize;
	}
}
