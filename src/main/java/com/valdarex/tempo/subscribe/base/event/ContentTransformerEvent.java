/*
 * Event fired by a content transformer, carrying an integer state and an untyped result, so
 * listeners can tell a normal outcome from an error and read what was produced.
 */
package com.valdarex.tempo.subscribe.base.event;

import java.util.EventObject;

/**
 * 
 * @Description:内容转换监听类型
 *
 */
public class ContentTransformerEvent extends EventObject {
	private Object transformResult;
	/**
	 * The error path sets 1; start, started and completed notifications pass 0.
	 */
	private int transformState;
	// 正常
	public static final int TRANSFORM_STATE_NORMAL = 0;
	// 错误
	public static final int TRANSFORM_STATE_ERROR = 1;

	private static final long serialVersionUID = 6989431592324688108L;

	public ContentTransformerEvent(Object source, int transformState, Object result) {
		super(source);
		this.transformState = transformState;
		this.transformResult = result;
	}

	public Object getResult() {
		return transformResult;
	}

	public int getTransformState() {
		return transformState;
	}

}
