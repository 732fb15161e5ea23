package com.valdarex.tempo.mine.server.configuration;

/**
 * API CODE
 *
 */
public class ApiCode {

	/**
	 * ID
	 */
	private String id;
	/**
	 * 接口ID
	 */
	private String apiId;
	private String clientCode;
	private String skCode;

	public ApiCode() {

	}

	private String status = "1";

	/**
	 * 构造函数
	 *
	 * @param id
	 *            ID
	 * @param apiId
	 *            接口ID
	 * @param clientCode
	 *            the clientCode
	 * @param skCode
	 *            the skCode
	 * @param status
	 *            状态
	 */
	public ApiCode(String id, String apiId, String clientCode, String skCode, String status) {
		this.id = id;
		this.apiId = apiId;
		this.clientCode = clientCode;
		this.skCode = skCode;
		this.status = status;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the apiId
	 */
	public String getApiId() {
		return apiId;
	}

	/**
	 * @param apiId
	 *            the apiId to set
	 */
	public void setApiId(String apiId) {
		this.apiId = apiId;
	}

	/**
	 * @return the clientCode
	 */
	public String getClientCode() {
		return clientCode;
	}

	/**
	 * @param clientCode
	 *            the clientCode to set
	 */
	public void setClientCode(String clientCode) {
		this.clientCode = clientCode;
	}

	/**
	 * @return the skCode
	 */
	public String getSkCode() {
		return skCode;
	}

	/**
	 * @param skCode
	 *            the skCode to set
	 */
	public void setSkCode(String skCode) {
		this.skCode = skCode;
	}

	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(String status) {
		this.status = status;
	}
}
