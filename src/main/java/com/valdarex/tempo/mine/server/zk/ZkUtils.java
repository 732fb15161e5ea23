/*
 * Static helpers that each open their own ZooKeeper connection for one group operation: creating a
 * group node, joining a member to a group, or writing a member's info through ActiveKeyValueStore.
 */
package com.valdarex.tempo.mine.server.zk;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;

public class ZkUtils {
	
	private static final Logger LOGGER = Logger.getLogger(ZkUtils.class);

	public static void createGroup(String hosts, String group)
		throws KeeperException, InterruptedException, IOException {
    	CreateGroup createGroup = new CreateGroup();
    	createGroup.connect(hosts);
    	// An already existing group is treated as success, so repeated calls are tolerated, and
    	// the finally block closes the connection whether create succeeds or fails.
    	try {
    		createGroup.create(group);
    	} catch (KeeperException.NodeExistsException e) {
    		LOGGER.info("group:\"" + group + "\" already exists");
    	} finally {
    		createGroup.close();
    	}
	}
	
	public static void joinGroup(String hosts, String group, String member)
		throws IOException, InterruptedException, KeeperException {
		JoinGroup jg = new JoinGroup();
		jg.connect(hosts);
		jg.join(group, member);
	}
	
	public static void witeInfo(String hosts, String group, String member, String info)
		throws InterruptedException, KeeperException, IOException {
		ActiveKeyValueStore store = new ActiveKeyValueStore();
        store.connect(hosts);
        // The store is closed whether or not the write throws.
        try {
        	store.write("/" + group + "/" + member, info);
        } finally {
        	store.close();
        }
	}
	
}
