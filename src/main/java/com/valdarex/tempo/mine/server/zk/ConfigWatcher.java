/*
 * Logs the value held at a ZooKeeper path, and logs it again each time that node's data changes.
 * The constructor connects the store to the given hosts. displayConfig reads the path, passing
 * this object as the watcher, and process handles the resulting events by calling displayConfig
 * for /config again.
 */
package com.valdarex.tempo.mine.server.zk;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

public class ConfigWatcher implements Watcher {
	
	private ActiveKeyValueStore store = new ActiveKeyValueStore();
	
	private static Logger logger = Logger.getLogger(ConfigWatcher.class);
	
	public ConfigWatcher(String hosts) throws IOException, InterruptedException {
		store.connect(hosts);
	}

	public void process(WatchedEvent event) {
		// Only NodeDataChanged triggers a re-read; other event types, such as connection-state
		// changes or node deletion, are ignored.
		if (event.getType() == Watcher.Event.EventType.NodeDataChanged) {
			try {
				displayConfig("/config");
			} catch (KeeperException e) {
				logger.error(e.getMessage(), e);
			} catch (InterruptedException e) {
				logger.error(e.getMessage(), e);
			}
		}		
	}
	
	public void displayConfig(String path) throws KeeperException, InterruptedException {
		String value = store.read(path, this);
		logger.info(String.format("Read %s as %s\n", path ,value));
	}
	
	public static void main(String[] args) throws KeeperException, InterruptedException, IOException {
		ConfigWatcher configWatcher =  new ConfigWatcher("localhost");
		configWatcher.displayConfig("/config");
	}

}
