/*
 * Resource condition that also holds the date a subscription was last sent. ASubscriptionDealer
 * sets it, at day precision, only when duplicate sharing is off and a send time exists; otherwise
 * it stays null.
 */
package com.valdarex.tempo.mshare.model;

import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.portal.model.SubscribeModel;
import com.valdarex.tempo.subscribe.base.model.ResourceCondition;

import java.util.Date;

public class SubscribeBaseCondition<SUB extends SubscribeModel,U extends OrgUser> extends ResourceCondition {

	/**最近一次发送的时间*/
	protected Date hasSendTime;

	/**
	 * @return 最近一次发送的时间
	 */
	public Date getHasSendTime() {
		return hasSendTime;
	}

	/**
	 * @param hasSendTime 最近一次发送的时间
	 */
	public void setHasSendTime(Date hasSendTime) {
		this.hasSendTime = hasSendTime;
	}

}
