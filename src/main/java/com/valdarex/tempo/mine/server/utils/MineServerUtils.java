/*
 * Locates and registers mine servers. A server registers either over Thrift with each configured
 * master or in ZooKeeper. In ZooKeeper it creates the group, joins as a host:port member and then
 * writes its info as JSON. Clients pick a server either from the configured host:port masters,
 * checking masters first and then the slaves they list, or from the members read back from the
 * ZooKeeper group. Configuration.getMasters supplies both the Thrift masters and the ZooKeeper
 * connection string.
 */
package com.valdarex.tempo.mine.server.utils;

import com.valdarex.tempo.exception.MineException;
import com.valdarex.tempo.mine.base.config.Configuration;
import com.valdarex.tempo.mine.base.utils.NetWorkUtils;
import com.valdarex.tempo.mine.server.thrift.client.ServerClient;
import com.valdarex.tempo.mine.server.thrift.gen.MineServerInfo;
import com.valdarex.tempo.mine.server.zk.ListGroup;
import com.valdarex.tempo.mine.server.zk.ZkUtils;
import com.valdarex.tempo.utils.JSONUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;

public class MineServerUtils {
	private static Logger logger = Logger.getLogger(MineServerUtils.class);

	/**
	 * 向master注册当前的server
	 */
	public static void registCurrentServerToMaster(MineServerInfo msi)
			throws MineException, IOException, InterruptedException,
			KeeperException {
		registByThrift(msi);
	}

	/**
	 * 向zookeepr注册当前server
	 */
	public static void registCurrentServerToZookeeper(MineServerInfo msi)
			throws IOException, InterruptedException, KeeperException,
			MineException {
		registToZookeeper(msi);
	}

	/**
	 * Puts the separator only between elements: {"a:1","b:2"} with "," gives "a:1,b:2", an empty
	 * array gives an empty string, and a null element becomes the text null.
	 */
	private static String joinArray(String[] arr, String seg) {
		int iMax = arr.length - 1;
		if (iMax == -1)
			return "";
		StringBuilder b = new StringBuilder();
		for (int i = 0;; i++) {
			b.append(String.valueOf(arr[i]));
			if (i == iMax)
				return b.toString();
			b.append(seg);
		}
	}

	private static boolean registToZookeeper(MineServerInfo msi)
			throws IOException, InterruptedException, KeeperException,
			MineException {
		// Runs the three ZooKeeper steps in this order and returns true only by reaching the end;
		// any failure is thrown instead.
		createZkGroup();
		createZkMember(msi);
		writeServerInfoToZk(msi);
		return true;
	}

	public static void writeServerInfoToZk(MineServerInfo msi)
			throws MineException, InterruptedException, KeeperException,
			IOException {
		String hosts = contructZkHosts();
		String member = constructMember(msi);
		String group = Configuration.getZkGroup();
		ZkUtils.witeInfo(hosts, group, member, zipInfo(msi));
	}

	/**
	 * The master list serves as the ZooKeeper connection string, for example {"h1:2181","h2:2181"}
	 * gives "h1:2181,h2:2181".
	 */
	public static String contructZkHosts() throws MineException {
		String[] masters = Configuration.getMasters();
		String hosts = joinArray(masters, ",");
		return hosts;
	}

	public static void createZkGroup() throws MineException, KeeperException,
			InterruptedException, IOException {
		String hosts = contructZkHosts();
		String group = Configuration.getZkGroup();
		ZkUtils.createGroup(hosts, group);
	}

	/**
	 * Builds one client for each group member whose stored JSON decodes to a MineServerInfo, in
	 * the order the group listing returns them.
	 */
	public static ServerClient[] getClientsFromZk(String[] zkMastersStrArray)
			throws IOException, InterruptedException, KeeperException {
		List<ServerClient> scs = new ArrayList<ServerClient>();
		ListGroup listGroup = new ListGroup();
		listGroup.connect(joinArray(zkMastersStrArray, ","));
		try {
			ArrayList<String> mineStrList = listGroup.list(Configuration
					.getZkGroup());
			for (String strInfo : mineStrList) {
				MineServerInfo msi = (MineServerInfo) unZipInfo(strInfo,
						MineServerInfo.class);
				// a member joins the group before it writes its info
				if (msi != null) {
					scs.add(new ServerClient(msi.getHost(), msi.getPort()));
				}
			}
		} finally {
			// also when no server has registered yet (no group node)
			listGroup.close();
		}
		return scs.toArray(new ServerClient[] {});
	}

	public static void createZkMember(MineServerInfo msi)
			throws MineException, KeeperException, InterruptedException,
			IOException {
		String hosts = contructZkHosts();
		String member = constructMember(msi);
		String group = Configuration.getZkGroup();
		ZkUtils.joinGroup(hosts, group, member);
	}

	public static String constructMember(MineServerInfo msi) {
		return msi.host + ":" + msi.port;
	}

	public static String zipInfo(MineServerInfo node) {
		return JSONUtils.object2String(node);
	}

	public static Object unZipInfo(String object, Class<? extends MineServerInfo> cls) {
		return JSONUtils.json2JavaBean(object, cls);
	}

	/**
	 * Sends the registration to every configured master; ServerClient only logs a failed
	 * registration, so it does not stop the loop.
	 */
	private static void registByThrift(MineServerInfo msi) throws MineException {
		ServerClient[] clients = getMastersClientFromMasterConfig();
		for (ServerClient client : clients) {
			logger.info("registing self, master is:" + client.getServerHost()
					+ ":" + client.getServerPort());
			client.registToMaster(msi);
		}
	}

	private static ServerClient[] getMastersClientFromMasterConfig()
			throws MineException {
		String[] mastersStrArray = Configuration.getMasters();
		return getClients(mastersStrArray);
	}

	/**
	 * Each entry must split on colon into exactly two parts: "localhost:10066" gives host
	 * localhost and port 10066, and "localhost" throws MineException. A non-numeric port throws
	 * NumberFormatException from Integer.valueOf.
	 */
	public static ServerClient[] getClients(String[] mastersStrArray)
			throws MineException {
		ServerClient[] clients = new ServerClient[mastersStrArray.length];
		for (int i = 0; i < mastersStrArray.length; i++) {
			String master = mastersStrArray[i];
			String[] masterInfo = master.split(":");
			if (masterInfo.length != 2) {
				throw new MineException("Bad format master host:" + master
						+ ";example:\"localhost:10066\"");
			}
			String host = masterInfo[0];
			int port = Integer.valueOf(masterInfo[1]);
			clients[i] = new ServerClient(host, port);
		}
		return clients;
	}

	public static ServerClient getSuitableServerFromMasters()
			throws MineException {
		ServerClient[] masterClients = getMastersClientFromMasterConfig();
		return getSuiltableServer(masterClients, true);
	}

	public static ServerClient getSuitableServerFromMasters(
			Configuration.EClusterControllerType clusterType, String[] masters, boolean toCheckIsOk)
			throws MineException, IOException, InterruptedException,
			KeeperException {
		// DEFAULT uses masters as Thrift host:port entries; any other type treats them as
		// ZooKeeper hosts and uses the servers registered in the group.
		if (clusterType == Configuration.EClusterControllerType.DEFAULT) {
			ServerClient[] masterClients = getClients(masters);
			return getSuiltableServer(masterClients, toCheckIsOk);
		} else {
			ServerClient[] serverClients = getClientsFromZk(masters);
			for (ServerClient client : serverClients) {
				// isOk runs before the toCheckIsOk test, so each candidate tried is contacted even
				// when the check is off; with the check off, the first member is returned.
				boolean isOk = client.isOk();
				if (!toCheckIsOk) {
					return client;
				}
				if (isOk) {
					return client;
				}
			}
		}
		return null;
	}
	
	public static ServerClient getSuitableServerFromMasters(
			Configuration.EClusterControllerType clusterType, String[] masters)
			throws MineException, IOException, InterruptedException,
			KeeperException {
		return getSuitableServerFromMasters(clusterType, masters, true);
	}

	/**
	 * 先检查各master是否可用，都不可用时再检查各master上的slave
	 */
	private static ServerClient getSuiltableServer(
			ServerClient[] masterClients, boolean toCheckIsOk) {
		// With toCheckIsOk false, the first master is returned without being contacted; an empty
		// array falls through to null.
		for (ServerClient client : masterClients) {
			if (!toCheckIsOk) {
				return client;
			}
			if (client.isOk()) {
				return client;
			}
		}
		// Keys already checked as host:port, so a slave listed by several masters is checked once:
		// if masters A and B both list S and S fails via A, B's copy is skipped.
		Set<String> isChecked = new HashSet<String>();
		for (ServerClient client : masterClients) {
			// Each master is contacted again here for its slave list; null means the master could
			// not be reached, and it is skipped.
			List<MineServerInfo> slaves = client.listSlaves();
			if (null != slaves) {
				for (MineServerInfo mif : slaves) {
					ServerClient clientSlave = new ServerClient(mif.getHost(),
							mif.getPort());
					String key = mif.getHost() + ":" + mif.getPort();
					if (isChecked.contains(key)) {
					} else {
						if (clientSlave.isOk()) {
							return clientSlave;
						}
					}
					isChecked.add(key);
				}
			}
		}
		return null;
	}

	/**
	 * A nonblank configured address wins, trimmed; otherwise the address found by NetWorkUtils is
	 * used.
	 */
	public static String getCurrentServerHost() {
		// the configured address of this machine, which MinePathConstantsUtils may not have set yet
		String configured = Configuration.getConfigValue("tempo_mine_local_ip");
		if (configured != null && !configured.trim().isEmpty()) {
			return configured.trim();
		}
		// 获取本机IP地址
		String localip = NetWorkUtils.findLocalInetAddress().getHostAddress();
		return localip;
	}

}
