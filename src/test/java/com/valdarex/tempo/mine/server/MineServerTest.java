package com.valdarex.tempo.mine.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valdarex.tempo.TestSpark;
import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.mine.base.config.Configuration;
import com.valdarex.tempo.mine.base.config.ServerParams;
import com.valdarex.tempo.mine.base.utils.ScriptCommUtil;
import com.valdarex.tempo.mine.server.client.Column;
import com.valdarex.tempo.mine.server.client.DataType;
import com.valdarex.tempo.mine.server.client.Dataset;
import com.valdarex.tempo.mine.server.client.MineClient;
import com.valdarex.tempo.mine.server.client.Row;
import com.valdarex.tempo.mine.operator.impl.ProcessImpl;
import com.valdarex.tempo.mine.server.client.thrift.ExecuteResultBean;
import com.valdarex.tempo.mine.server.executor.SyncExcutor;
import com.valdarex.tempo.mine.server.sync.manager.ServiceManager;
import com.valdarex.tempo.mine.server.thrift.MineAsyncServer;
import com.valdarex.tempo.mine.server.thrift.client.ServerClient;
import com.valdarex.tempo.mine.server.thrift.managers.ProcessesManager;
import com.valdarex.tempo.mine.server.thrift.gen.MineServerInfo;
import com.valdarex.tempo.mine.server.utils.MineServerUtils;
import com.valdarex.tempo.utils.IDGenerator;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.spark.valdarex.tempo.server.ui.WebUI;
import org.apache.thrift.TException;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The mine server's Thrift executor service on a loopback port, as MineAsyncServer starts it in
 * the "df" cluster mode (it registers itself with the configured master: itself), reached through
 * the engine's and the client SDK's ServerClient, through ZooKeeper, and by the SDK's MineClient.
 */
public class MineServerTest {

	private static final String MASTERS = Configuration.SERVER_CONFIG_MASTER_NAME_KEY;
	private static final String TYPE = Configuration.SERVER_CONFIG_MASTER_TYPE_KEY;

	private static int port;
	private static String savedMasters;
	private static String savedType;

	@BeforeClass
	public static void startServer() throws Exception {
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		Configuration.initPPS(); // the platform settings (LoadProperties), which the test adjusts
		savedMasters = LoadProperties.getPro(MASTERS);
		savedType = LoadProperties.getPro(TYPE);
		LoadProperties.setPro(TYPE, Configuration.CLUSTER_CONTROLLER_TYPE_DEFAULT);
		LoadProperties.setPro(MASTERS, "127.0.0.1:" + port);
		// as MineAsyncServerMain.run leaves them: its options, and a Spark session for the flows
		ServerParams.consoleParams_$eq(new ServerParams.Params(String.valueOf(port), "http://127.0.0.1:8080",
				"local[2]", 200, false, Configuration.SERVER_CONFIG_WAREHOUSE_DEFAULT,
				Configuration.SERVER_CONFIG_FILE_NAME_DEFAULT));
		TestSpark.session();
		Thread server = new Thread(() -> {
			try {
				MineAsyncServer.start(port, "local[1]", null, 200, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, "mine-server");
		server.setDaemon(true);
		server.start();
		// The heartbeat registers the server with the master (itself), which makes it the master.
		long deadline = System.currentTimeMillis() + 30000;
		while (!Configuration.isMaster() && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		assertTrue("server registered with its master", Configuration.isMaster());
	}

	@AfterClass
	public static void stopServer() {
		MineAsyncServer.stop();
		ServerParams.consoleParams_$eq(null);
		restore(MASTERS, savedMasters);
		restore(TYPE, savedType);
	}

	@Test
	public void executorServiceOverThrift() throws Exception {
		ServerClient client = new ServerClient("127.0.0.1", port);
		assertTrue(client.isOk());
		assertEquals("OK", client.getServiceStatus());

		List<MineServerInfo> slaves = client.listSlaves();
		assertEquals(1, slaves.size());
		assertEquals(port, slaves.get(0).getPort());
		assertEquals(ProcessHandle.current().pid(), slaves.get(0).getPid());

		// The client SDK has its own generated classes for the same service.
		List<com.valdarex.tempo.mine.server.client.thrift.gen.MineServerInfo> sdkSlaves =
				new com.valdarex.tempo.mine.server.client.thrift.client.ServerClient("127.0.0.1", port).listSlaves();
		assertEquals(slaves.get(0).getHost(), sdkSlaves.get(0).getHost());
		assertEquals(port, sdkSlaves.get(0).getPort());

		// Stopping a run aborts its process.
		ProcessImpl run = new ProcessImpl("flow");
		ProcessesManager.put("run-1", run);
		assertEquals("OK", client.kill("run-1"));
		assertTrue(run.isAborted());
		ProcessesManager.remove("run-1");
		try {
			client.kill("no-such-run");
			fail("killing an unknown run must fail");
		} catch (TException expected) {
		}
		// A server that does not answer is not ok.
		assertEquals(ServerClient.ERROR, new ServerClient("127.0.0.1", freePort()).getServiceStatus());
	}

	@Test
	public void webUiListsTheSlaves() throws Exception {
		// The UI takes the first free port from 16600 on.
		ServerSocket busy = null;
		try {
			busy = new ServerSocket(16600);
		} catch (java.io.IOException alreadyBusy) {
		}
		try {
			WebUI.startHttp(TestSpark.session());
		} finally {
			if (busy != null) {
				busy.close();
			}
		}
		try {
			String found = null;
			for (int p = 16601; p < 16700 && found == null; p++) {
				String json = get("http://127.0.0.1:" + p + "/listSlaves");
				if (json != null && json.contains("\"port\":" + port)) {
					found = json;
				}
			}
			assertNotNull("the UI lists this server", found);
		} finally {
			WebUI.stopHttp();
		}
	}

	@Test
	public void serverRegisteredInZookeeperIsFound() throws Exception {
		File dir = Files.createTempDirectory("zk").toFile();
		ZooKeeperServer zk = new ZooKeeperServer(dir, dir, 2000);
		ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
		factory.startup(zk);
		String zkHosts = "127.0.0.1:" + factory.getLocalPort();
		try {
			LoadProperties.setPro(MASTERS, zkHosts);
			MineServerInfo msi = new MineServerInfo();
			msi.setHost("127.0.0.1");
			msi.setPort(port);
			MineServerUtils.registCurrentServerToZookeeper(msi);
			msi.setIsBusy((byte) 1);
			MineServerUtils.writeServerInfoToZk(msi);

			ServerClient found = MineServerUtils.getSuitableServerFromMasters(
					Configuration.EClusterControllerType.ZOOKEEPER, new String[] { zkHosts });
			assertNotNull(found);
			assertEquals("127.0.0.1", found.getServerHost());
			assertEquals(port, found.getServerPort());
		} finally {
			LoadProperties.setPro(MASTERS, "127.0.0.1:" + port);
			factory.shutdown();
			zk.shutdown();
		}
	}

	@Test
	public void clientSdkCallIsAuthorizedByTheServiceKey() throws Exception {
		File publish = Files.createTempDirectory("publish").toFile();
		String savedPublish = LoadProperties.getPro(SyncExcutor.PUBLISH_DIR);
		LoadProperties.setPro(SyncExcutor.PUBLISH_DIR, publish.getAbsolutePath());
		try {
			MineClient mc = new MineClient("127.0.0.1", port);
			mc.setClientCode("c1");
			mc.setSkCode("k1");
			Dataset dataset = new Dataset("in");
			dataset.AddColumn(new Column("a", DataType.INT));
			Row row = new Row();
			row.put("a", 1);
			dataset.addRow(row);
			mc.addDataset(dataset);

			ExecuteResultBean<Dataset> result = mc.post();
			assertEquals("FAILED", result.getStatus());
			assertEquals(300, result.getCode());

			// Publishing writes the client codes encrypted with the service key; the service reads
			// them with that key and then accepts the caller (here it finds no flow: 101).
			String serviceId = IDGenerator.getUUID();
			String key = ServiceManager.getManager(null).saveAuth(serviceId, IDGenerator.getUUID(),
					"[{\"clientCode\":\"c1\",\"skCode\":\"k1\"}]");
			SyncExcutor.loadKey(key);
			SyncExcutor.loadToken(ScriptCommUtil.read(new File(publish, serviceId + "/etc/tempo.sync.dat").getPath()));
			result = mc.post();
			assertEquals("FAILED", result.getStatus());
			assertEquals(101, result.getCode());
		} finally {
			restore(SyncExcutor.PUBLISH_DIR, savedPublish);
		}
	}

	private static String get(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(500);
			try (InputStream in = conn.getInputStream()) {
				return IOUtils.toString(in, StandardCharsets.UTF_8);
			}
		} catch (java.io.IOException e) {
			return null;
		}
	}

	private static int freePort() throws Exception {
		try (ServerSocket probe = new ServerSocket(0)) {
			return probe.getLocalPort();
		}
	}

	private static void restore(String key, String value) {
		if (value == null) {
			LoadProperties.getProp().remove(key);
		} else {
			LoadProperties.setPro(key, value);
		}
	}
}
