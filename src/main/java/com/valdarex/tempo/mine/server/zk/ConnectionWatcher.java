package com.valdarex.tempo.mine.server.zk;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.Watcher.Event.KeeperState;
import org.apache.zookeeper.ZooKeeper;

/**
 * A ZooKeeper connection: connect waits until the session is established.
 */
public class ConnectionWatcher implements Watcher {

	protected static final Charset CHARSET = StandardCharsets.UTF_8;

	private static final int SESSION_TIMEOUT = 5000;

	protected ZooKeeper zk;

	private final CountDownLatch connectedSignal = new CountDownLatch(1);

	/**
	 * @param hosts ZooKeeper connection string, e.g. "h1:2181,h2:2181"
	 * @throws IOException when no session is established within the session timeout
	 */
	public void connect(String hosts) throws IOException, InterruptedException {
		zk = new ZooKeeper(hosts, SESSION_TIMEOUT, this);
		if (!connectedSignal.await(SESSION_TIMEOUT, TimeUnit.MILLISECONDS)) {
			zk.close();
			throw new IOException("Can not connect to ZooKeeper: " + hosts);
		}
	}

	@Override
	public void process(WatchedEvent event) {
		if (event.getState() == KeeperState.SyncConnected) {
			connectedSignal.countDown();
		}
	}

	public void close() throws InterruptedException {
		zk.close();
	}
}
