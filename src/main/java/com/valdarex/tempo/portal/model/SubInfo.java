/*
 * Pairs a subscription row with a send time kept as a string.
 */
package com.valdarex.tempo.portal.model;

public class SubInfo {
	private SubscribeModel subModel;

	private String sendTime;


	public SubscribeModel getSubModel() {
		return subModel;
	}

	public String getSendTime() {
		return sendTime;
	}

	/**
	 * Reads the id from subModel, so subModel must be set first or this throws
	 * NullPointerException.
	 */
	public String getSubId () {
		return subModel.getId();
	}

	public void setSubModel(SubscribeModel subModel) {
		this.subModel = subModel;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}
}
