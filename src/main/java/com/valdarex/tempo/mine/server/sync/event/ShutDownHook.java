package com.valdarex.tempo.mine.server.sync.event;

/**
 * Work to do when a service shuts down (stop its servers, its streaming context ...).
 */
public interface ShutDownHook {

	void onShutdown();
}
