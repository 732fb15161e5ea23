package com.valdarex.tempo.mine.server.sync;

/**
 * Anchor of the sync service's classpath resources (mine-sync-server.properties): the service mains
 * load them through this class.
 */
public final class SyncServeServer {

	private SyncServeServer() {
	}
}
