/*
 * JPA entity for one row of PF_TEMPO_SUBSCRIBE: a user's subscribe and collect flags for one
 * resource code, with the time each flag was set. The @Id and most @Column mappings sit on the
 * getters, while the two time columns are annotated on their fields.
 */
package com.valdarex.tempo.portal.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "PF_TEMPO_SUBSCRIBE")
public class SubscribeModel {

	private String id;

	private String code; // 订阅编码

	/**
	 * Flags default to 0 and subscribeType to "mail", so a new instance starts neither subscribed
	 * nor collected.
	 */
	private int isSubscribe = 0; // 是否订阅

	private String subscribeType = "mail"; // 订阅方式

	private int isCollect = 0; // 是否收藏

	private String userId; // 用户id

	private String resType; // 资源类型

	@Column(name = "SUBSCRIBETIME")
	private Date subscribeTime; // 订阅时间

	@Column(name = "COLLECTTIME")
	private Date collectTime; // 收藏时间

	@Id
	@Column(name = "ID")
	public String getId() {
		return id;
	}

	@Column(name = "CODE")
	public String getCode() {
		return code;
	}

	@Column(name = "ISSUBSCRIBE")
	public int getIsSubscribe() {
		return isSubscribe;
	}

	@Column(name = "SUBSCRIBETYPE")
	public String getSubscribeType() {
		return subscribeType;
	}

	@Column(name = "ISCOLLECT")
	public int getIsCollect() {
		return isCollect;
	}

	@Column(name = "USERID")
	public String getUserId() {
		return userId;
	}

	@Column(name = "RESTYPE")
	public String getResType() {
		return resType;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Accepts any Number and stores intValue(), so a BigDecimal 1 becomes 1; null leaves the
	 * current flag unchanged.
	 */
	public void setIsSubscribe(Number isSubscribe) {
		if (null != isSubscribe) {
			this.isSubscribe = isSubscribe.intValue();
		}
	}

	public void setSubscribeType(String subscribeType) {
		this.subscribeType = subscribeType;
	}

	/**
	 * Same rule as setIsSubscribe: null keeps the current collect flag.
	 */
	public void setIsCollect(Number isCollect) {
		if (null != isCollect) {
			this.isCollect = isCollect.intValue();
		}
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setResType(String resType) {
		this.resType = resType;
	}

	public java.util.Date getSubscribeTime() {
		return subscribeTime;
	}

	public void setSubscribeTime(java.util.Date subscribeTime) {
		this.subscribeTime = subscribeTime;
	}

	public java.util.Date getCollectTime() {
		return collectTime;
	}

	public void setCollectTime(java.util.Date collectTime) {
		this.collectTime = collectTime;
	}

}
