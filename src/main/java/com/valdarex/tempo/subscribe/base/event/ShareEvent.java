/*
 * Event a share dealer fires when sharing ends, pairing a success or failure state with a result
 * whose type depends on that state.
 */
package com.valdarex.tempo.subscribe.base.event;

import java.util.EventObject;

public class ShareEvent extends EventObject {
	private static final long serialVersionUID = 6346252748378257018L;
	//分享成功
	public static final int SHARE_SUCCESS = 0;
	//分享失败
	public static final int SHARE_FAILED = 1;
	/**
	 * 成功/失败信息
	 * SHARE_SUCCESS : String
	 * SHARE_FAILED : Exception
	 */
	private Object result;
	private int shareState;

	public ShareEvent(Object source, Object msg, int state) {
		super(source);
		this.result = msg;
		this.shareState = state;
	}

	public Object getResult() {
		return result;
	}

	/**
	 * Replaces the result after construction, so listeners may see a different object than the one
	 * first passed in.
	 */
	public void setResultMessage(Object resultMessage) {
		this.result = resultMessage;
	}

	public int getShareState() {
		return shareState;
	}

}
