package com.valdarex.tempo.mine.server.sync.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Keeps the shutdown hooks of a service and runs them, in the order they were added, on shutdown.
 */
public class EventBus {
	private static final Logger LOG = Logger.getLogger(EventBus.class);

	private final List<ShutDownHook> hooks = new CopyOnWriteArrayList<ShutDownHook>();

	public void addShutDownHook(ShutDownHook hook) {
		hooks.add(hook);
	}

	/**
	 * Each hook runs once; a failing hook is logged and the rest still run.
	 */
	public void shutdown() {
		for (ShutDownHook hook : hooks) {
			hooks.remove(hook);
			try {
				hook.onShutdown();
			} catch (Throwable e) {
				LOG.error(e.getMessage(), e);
			}
		}
	}
}
