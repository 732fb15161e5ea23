package com.valdarex.tempo.mine.server.sync.em;

/**
 * Launch state of a published service: NONE when it is not running, RUNNING while its process is
 * alive.
 */
public enum SyncStatus {
	NONE,
	RUNNING;
}
