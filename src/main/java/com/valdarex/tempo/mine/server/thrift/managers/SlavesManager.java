/*
 * Holds the master's view of registered slaves and returns them in the order used for picking one.
 */
package com.valdarex.tempo.mine.server.thrift.managers;

import com.valdarex.tempo.mine.server.thrift.gen.MineServerInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SlavesManager {
	// master自维护的slaves信息，格式key=host_port，value=slave对象
	public static Map<String, MineServerInfo> slaves = new HashMap<String, MineServerInfo>();

	public void clear() {
		slaves.clear();
	}

	public static List<MineServerInfo> listSlaves() {
		List<MineServerInfo> infos = new ArrayList<MineServerInfo>();
		for (Map.Entry<String, MineServerInfo> en : slaves.entrySet()) {
			infos.add(en.getValue());
		}
		Comparator<MineServerInfo> comparator = new Comparator<MineServerInfo>() {
			public int compare(MineServerInfo o1, MineServerInfo o2) {
				// Sorts ascending by isBusy, so lower values come first; on a tie, the larger
				// lastContact, meaning the most recent contact, comes first.
				byte isBy = (byte) (o1.getIsBusy() - o2.getIsBusy());
				if (isBy == 0) {
					return Long.compare(o2.getLastContact(), o1.getLastContact());
				} else {
					return isBy;
				}
			}
		};
		Collections.sort(infos, comparator);
		return infos;
	}

	public static void putSlave(MineServerInfo mineInfo) {
		// Re-registering the same host and port replaces the earlier entry instead of adding a
		// second one.
		slaves.put(mineInfo.getHost() + "_" + mineInfo.port, mineInfo);
	}

}
