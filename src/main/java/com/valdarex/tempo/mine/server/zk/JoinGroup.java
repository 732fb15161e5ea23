package com.valdarex.tempo.mine.server.zk;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs.Ids;

/**
 * Adds a member to a group as an ephemeral node "/group/member": it lasts while this connection
 * is open, so a server that stops leaves the group.
 */
public class JoinGroup extends ConnectionWatcher {

	public void join(String groupName, String memberName) throws KeeperException, InterruptedException {
		zk.create("/" + groupName + "/" + memberName, new byte[0], Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
	}
}
