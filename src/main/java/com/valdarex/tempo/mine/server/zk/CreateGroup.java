package com.valdarex.tempo.mine.server.zk;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs.Ids;

/**
 * Creates the persistent node "/group" under which the servers register.
 */
public class CreateGroup extends ConnectionWatcher {

	/**
	 * @throws KeeperException.NodeExistsException when the group exists already
	 */
	public void create(String groupName) throws KeeperException, InterruptedException {
		zk.create("/" + groupName, new byte[0], Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
	}
}
