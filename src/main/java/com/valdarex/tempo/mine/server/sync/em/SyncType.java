package com.valdarex.tempo.mine.server.sync.em;

/**
 * Where a published sync or stream service runs: a child JVM on this machine, or a spark-submit
 * job on YARN. The names are the values of tempo_mine_deploy_sync_mode.
 */
public enum SyncType {
	SYNC_ON_LOCAL,
	SYNC_ON_YARN;
}
