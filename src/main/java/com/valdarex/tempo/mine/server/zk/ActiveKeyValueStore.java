package com.valdarex.tempo.mine.server.zk;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs.Ids;
import org.apache.zookeeper.data.Stat;

/**
 * Text values kept in ZooKeeper nodes.
 */
public class ActiveKeyValueStore extends ConnectionWatcher {

	/**
	 * Sets the value of the node, creating it (persistent) when it does not exist.
	 */
	public void write(String path, String value) throws InterruptedException, KeeperException {
		byte[] data = value.getBytes(CHARSET);
		Stat stat = zk.exists(path, false);
		if (stat == null) {
			zk.create(path, data, Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
		} else {
			zk.setData(path, data, -1);
		}
	}

	/**
	 * Reads the value of the node and leaves the watcher on it.
	 */
	public String read(String path, Watcher watcher) throws InterruptedException, KeeperException {
		byte[] data = zk.getData(path, watcher, null);
		return new String(data, CHARSET);
	}
}
