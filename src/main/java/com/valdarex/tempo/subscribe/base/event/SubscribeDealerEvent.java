/*
 * Event carrying subscription conditions: the resource dealer passes one condition when a single
 * subscription ends and the whole condition map when all end.
 */
package com.valdarex.tempo.subscribe.base.event;

import java.util.EventObject;

/**
 * 
 * @Description:订阅处理事件，携带单个或全部订阅条件
 *
 */
public class SubscribeDealerEvent extends EventObject {
	private Object conditions;


	private static final long serialVersionUID = 6989431592324688108L;

	public SubscribeDealerEvent(Object source, Object condition) {
		super(source);
		conditions=condition;
	}

	public Object getConditions() {
		return conditions;
	}



}
