/*
 * Callback run once for each event fired to its type; any exception it throws is caught and logged
 * by ABaseEventSource.
 */
package com.valdarex.tempo.subscribe.base.listener;

import java.util.EventListener;
import java.util.EventObject;

/**
 * 
 * @Description:设计器控件单个事件触发接口
 *
 */
public interface ISingleListener extends EventListener {
	void doAction(EventObject event) throws Exception;
}
