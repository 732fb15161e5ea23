/*
 * Base for event sources that keep listeners grouped under string type keys and notify each group
 * in registration order. Lookups create an empty group on first use, so every method accepts a
 * type never seen before. Notification casts each listener to ISingleListener, and any exception
 * it throws is logged rather than propagated, so one failing listener doesn't stop the rest.
 */
package com.valdarex.tempo.subscribe.base.listener;

import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * 
 * @Description:事件监听基类
 *
 */
public abstract class ABaseEventSource {
	private static Logger logger=Logger.getLogger(ABaseEventSource.class);
	protected Map<String, Vector<EventListener>> listenerList = new HashMap<String, Vector<EventListener>>();

	private Vector<EventListener> getListeners(String listenerType) {
		Vector<EventListener> vector = listenerList.get(listenerType);
		if (vector == null) {
			vector = new Vector<EventListener>();
			listenerList.put(listenerType, vector);
		}
		return vector;
	}

	public void addListener(String listenerType, EventListener listener) {
		getListeners(listenerType).add(listener);
	}

	/**
	 * Empties the group for this type but leaves the empty group in the map.
	 */
	public void removeListener(String listenerType) {
		getListeners(listenerType).clear();
	}

	public void removeListener(String listenerType, EventListener listener) {
		getListeners(listenerType).remove(listener);
	}

	public void notifyListenerEvents(String listenerType, EventObject event) {
		Vector<EventListener> listeners = getListeners(listenerType);
		Iterator<EventListener> lsrs = listeners.iterator();
		while (lsrs.hasNext()) {
			EventListener lsr = lsrs.next();
			// A listener that isn't an ISingleListener fails the cast inside this try and is only
			// logged.
			try {
				((ISingleListener) lsr).doAction(event);
			} catch (Exception e) {
				logger.error("Exception occurred on action",e);
			}
		}
	}

}
