/*
 * Holds the mail server settings and converts them to and from the flat config rows stored under
 * type MAIL_CONFIG. transMap2Info reads rows by key and deciphers the password with TempoCipher.
 * transInfo2List writes the same keys back and encrypts the password. Field defaults apply to
 * anything not loaded: port 25, SSL off, batching off, batch size 30.
 */
package com.valdarex.tempo.mail.manager.model;

import com.valdarex.tempo.parameters.model.ConfigBean;
import com.valdarex.tempo.utils.TempoCipher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 从数据库中读取数据转化成对象
 */
public class MailInfo {

	private String host = "";
	
	private int port = 25;
	
	private String from = "";
	
	/**
	 * manager and personName are not read or written by either conversion, so they are not
	 * persisted through it.
	 */
	private String manager = "";

	private String password = "";
	
	private String personName = "";
	
	private String mailTemplate = "";
	
	/**
	 * 1 means SSL is on. The controller maps this to a boolean for MailServerInfo.
	 */
	private int enableSSL = 0;
	private int enableBatch = 0;
	/**
	 * Recipients per send when batching is on; the sender uses it only when enableBatch is 1.
	 */
	private int batchSize = 30;
	

	/**
	 * Six keys are required: MAIL_HOST, MAIL_FROM, MAIL_TEMPLATE, MAIL_PASSWORD, MAIL_PORT and
	 * MAIL_ENABLE_SSL. If one is missing, getValue throws NullPointerException. A non-numeric port
	 * or SSL flag throws NumberFormatException.
	 */
	public void transMap2Info(Map<String, ConfigBean> configs) {
		this.setHost(configs.get("MAIL_HOST").getValue());
		this.setFrom(configs.get("MAIL_FROM").getValue());
		this.setMailTemplate(configs.get("MAIL_TEMPLATE").getValue());
		
		String encPass = configs.get("MAIL_PASSWORD").getValue();
		// Stored passwords are enciphered; here the field gets the plain value the sender logs in
		// with.
		this.setPassword(TempoCipher.otherPwdDecipher(encPass));
		this.setPort(Integer.parseInt(configs.get("MAIL_PORT").getValue()));
		this.setEnableSSL(Integer.parseInt(configs.get("MAIL_ENABLE_SSL").getValue()));
		// The batch keys are optional, so a config set without them loads with the defaults 0 and
		// 30.
		if(configs.get("MAIL_ENABLE_BATCH")!=null){
			this.setEnableBatch(Integer.parseInt(configs.get("MAIL_ENABLE_BATCH").getValue()));
		}
		if(configs.get("MAIL_BATCH_SIZE")!=null){
			this.setBatchSize(Integer.parseInt(configs.get("MAIL_BATCH_SIZE").getValue()));
		}
	}
	
	/**
	 * Produces eight rows, all of type MAIL_CONFIG, under the same keys transMap2Info reads, so a
	 * saved set loads back. Integer values become strings through +"", so port 465 becomes "465".
	 */
	public List<ConfigBean> transInfo2List() {
		List<ConfigBean> configs = new ArrayList<ConfigBean>();
		configs.add(new ConfigBean("MAIL_CONFIG", "MAIL_HOST", this.getHost()));
		configs.add(new ConfigBean("MAIL_CONFIG", "MAIL_FROM", this.getFrom()));
		configs.add(new ConfigBean("MAIL_CONFIG", "MAIL_TEMPLATE", this.getMailTemplate()));
		
		String pass = this.getPassword();
		// Encrypted before it is stored, mirroring otherPwdDecipher on load.
		configs.add(new ConfigBean("MAIL_CONFIG", "MAIL_PASSWORD", TempoCipher.otherPwdEncrypt(pass)));
		configs.add(new ConfigBean("MAIL_CONFIG", "MAIL_PORT", this.getPort()+ ""));
		configs.add(new ConfigBean("MAIL_CONFIG", "MAIL_ENABLE_SSL", this.getEnableSSL() + ""));
		configs.add(new ConfigBean("MAIL_CONFIG", "MAIL_ENABLE_BATCH", this.getEnableBatch() + ""));
		configs.add(new ConfigBean("MAIL_CONFIG", "MAIL_BATCH_SIZE", this.getBatchSize() + ""));
		
		return configs;
	}
	
    
	/**
	 * @return  the host
	 * @see     MailInfo#host
	 */
	public String getHost() {
		return host;
	}

	/**
	 * @return  the port
	 * @see     MailInfo#port
	 */
	public int getPort() {
		return port;
	}
	
	/**
	 * @return  the from
	 * @see     MailInfo#from
	 */
	public String getFrom() {
		return from;
	}
	
	/**
	 * @return  the password
	 * @see     MailInfo#password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @return  the personName
	 * @see     MailInfo#personName
	 */
	public String getPersonName() {
		return personName;
	}
	
	/**
	 * @param host the host to set
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * @param port the port to set
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * @param from the from to set
	 */
	public void setFrom(String from) {
		this.from = from;
	}

	/**
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @param personName the personName to set
	 */
	public void setPersonName(String personName) {
		this.personName = personName;
	}

	public String getMailTemplate() {
		return mailTemplate;
	}

	public void setMailTemplate(String mailTemplate) {
		this.mailTemplate = mailTemplate;
	}

	public int getEnableSSL() {
		return enableSSL;
	}

	public void setEnableSSL(int enableSSL) {
		this.enableSSL = enableSSL;
	}

	public int getEnableBatch() {
		return enableBatch;
	}

	public void setEnableBatch(int enableBatch) {
		this.enableBatch = enableBatch;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public String getManager() {
		return manager;
	}

	public void setManager(String manager) {
		this.manager = manager;
	}
}
