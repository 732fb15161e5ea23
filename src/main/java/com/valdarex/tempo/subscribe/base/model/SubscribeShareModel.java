/*
 * Plain holder pairing a subscription record with its user; both types are chosen by the caller,
 * and either may stay null when the no-argument constructor is used.
 */
package com.valdarex.tempo.subscribe.base.model;

/**
 * 
 * @Description:存储订阅信息及用户信息
 *
 */
public class SubscribeShareModel<T, K> {
	private T subscribeModel;
	private K user;

	public SubscribeShareModel() {
		super();
	}

	public SubscribeShareModel(T subscribeModel, K user) {
		super();
		this.subscribeModel = subscribeModel;
		this.user = user;
	}

	public T getSubscribeModel() {
		return subscribeModel;
	}

	public void setSubscribeModel(T subscribeModel) {
		this.subscribeModel = subscribeModel;
	}

	public K getUser() {
		return user;
	}

	public void setUser(K user) {
		this.user = user;
	}

}
