/*
 * Returns the data stored in each child of a top-level group node, using the inherited zk handle.
 * connect must run before list or read, and main shows the required order: connect, list, close.
 */
package com.valdarex.tempo.mine.server.zk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;

public class ListGroup extends ConnectionWatcher {
	
	private static Logger logger = Logger.getLogger(ListGroup.class);
	
	public ArrayList<String> list(String groupName) throws KeeperException,
			InterruptedException {
		String path = "/" + groupName;
		ArrayList<String> list = new ArrayList<String>();

		// No watch is set here. A missing group node surfaces as a KeeperException, while an empty
		// group only logs a message and yields an empty list.
		List<String> children = zk.getChildren(path, false);
		if (children.isEmpty()) {
			logger.info(String.format("No members in group %s\n", groupName));
		}
		for (String child : children) {
			list.add(this.read("/" + groupName + "/" + child, false));
		}
		return list;
	}

	public String read(String path, boolean watch) throws KeeperException,
			InterruptedException {
		byte[] data = zk.getData(path, watch, null /* stat */);
		return new String(data, CHARSET);
	}

	public static void main(String[] args) throws IOException,
			InterruptedException, KeeperException {
		ListGroup listGroup = new ListGroup();
		listGroup.connect("localhost");
		listGroup.list("com.valdarex.tempo.mine");
		listGroup.close();
	}

}
