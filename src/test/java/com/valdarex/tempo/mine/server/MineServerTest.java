package com.valdarex.tempo.mine.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valdarex.tempo.TestSpark;
import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.mine.FlowTestSupport;
import com.valdarex.tempo.mine.base.config.Configuration;
import com.valdarex.tempo.mine.base.config.ServerParams;
import com.valdarex.tempo.mine.base.utils.ScriptCommUtil;
import com.valdarex.tempo.mine.jobproxy.SparkSubmitterProxy;
import com.valdarex.tempo.mine.operator.impl.ProcessImpl;
import com.valdarex.tempo.mine.server.client.Column;
import com.valdarex.tempo.mine.server.client.DataType;
import com.valdarex.tempo.mine.server.client.Dataset;
import com.valdarex.tempo.mine.server.client.MineClient;
import com.valdarex.tempo.mine.server.client.Row;
import com.valdarex.tempo.mine.server.client.thrift.ExecuteResultBean;
import com.valdarex.tempo.mine.server.executor.SyncExcutor;
import com.valdarex.tempo.mine.server.sync.manager.ServiceManager;
import com.valdarex.tempo.mine.server.thrift.ExecutorServiceImpl;
import com.valdarex.tempo.mine.server.thrift.MineAsyncServer;
import com.valdarex.tempo.mine.server.thrift.MineAsyncServerMain;
import com.valdarex.tempo.mine.server.thrift.client.ServerClient;
import com.valdarex.tempo.mine.server.thrift.gen.ExecutorServer;
import com.valdarex.tempo.mine.server.thrift.gen.MineServerInfo;
import com.valdarex.tempo.mine.server.thrift.gen.TNotFoundInExcutingProcessException;
import com.valdarex.tempo.mine.server.thrift.managers.ProcessesManager;
import com.valdarex.tempo.mine.server.utils.MineServerUtils;
import com.valdarex.tempo.utils.IDGenerator;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.spark.launcher.JavaModuleOptions;
import org.apache.spark.valdarex.tempo.server.ui.WebUI;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import scala.collection.JavaConverters;

/**
 * The mine server's Thrift executor service on a loopback port, as MineAsyncServer starts it in
 * the "df" cluster mode (it registers itself with the configured master: itself), reached through
 * the engine's and the client SDK's ServerClient and by the SDK's MineClient; and the server as its
 * main starts it in a child JVM, in the ZooKeeper mode, running and stopping flows.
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
		} catch (TNotFoundInExcutingProcessException expected) {
			assertEquals("no-such-run", expected.getMessage());
		}
		try {
			new com.valdarex.tempo.mine.server.client.thrift.client.ServerClient("127.0.0.1", port).kill("no-such-run");
			fail("killing an unknown run must fail in the SDK too");
		} catch (com.valdarex.tempo.mine.server.client.thrift.gen.TNotFoundInExcutingProcessException expected) {
			assertEquals("no-such-run", expected.getMessage());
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

	/**
	 * The server as its main starts it, in a child JVM, in the ZooKeeper cluster mode: it registers
	 * in an embedded ZooKeeper, where getSuitableServerFromMasters finds it; it runs the README's
	 * example flow sent by ServerClient, and the job proxy's merit-server mode submits a long flow to
	 * it and stops it by killJob.
	 */
	@Test
	public void mainRegistersInZookeeperRunsFlowsAndKillsThem() throws Exception {
		File dir = Files.createTempDirectory("mine-server").toFile();
		File zkDir = new File(dir, "zk");
		ZooKeeperServer zk = new ZooKeeperServer(zkDir, zkDir, 2000);
		ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
		factory.startup(zk);
		String zkHosts = "127.0.0.1:" + factory.getLocalPort();
		int serverPort = freePort();
		File conf = new File(dir, "conf");
		conf.mkdirs();
		Files.write(new File(conf, "mine-server.properties").toPath(), ("tempo_mine_service_type=zk\n"
				+ "tempo_mine_service_masters=" + zkHosts + "\ntempo_mine_local_ip=127.0.0.1\n").getBytes(StandardCharsets.UTF_8));
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.addAll(Arrays.asList(JavaModuleOptions.defaultModuleOptions().split(" ")));
		cmd.addAll(Arrays.asList("-Xmx1g", "-cp", conf + File.pathSeparator + System.getProperty("java.class.path"),
				MineAsyncServerMain.class.getName(), "--sparkMaster", "local[2]", "--mineServerPort",
				String.valueOf(serverPort), "--configFile", "mine-server.properties"));
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir, "server.log"));
		pb.environment().put("TEMPO_HOME", new File("examples/tempo-home").getAbsolutePath());
		Process server = pb.start();
		String savedMasters = LoadProperties.getPro(MASTERS);
		String savedType = LoadProperties.getPro(TYPE);
		try {
			ServerClient found = null;
			long deadline = System.currentTimeMillis() + 120000;
			while (found == null) {
				assertTrue("the server registers in ZooKeeper (log: " + dir + "/server.log)",
						server.isAlive() && System.currentTimeMillis() < deadline);
				Thread.sleep(500);
				try {
					found = MineServerUtils.getSuitableServerFromMasters(Configuration.EClusterControllerType.ZOOKEEPER,
							new String[] { zkHosts });
				} catch (KeeperException.NoNodeException noServerYet) {
				}
			}
			assertEquals("127.0.0.1", found.getServerHost());
			assertEquals(serverPort, found.getServerPort());

			// The example flow, sent as the designer's ServerClient sends it, runs in the background.
			File out = new File(dir, "iris");
			String example = new String(Files.readAllBytes(new File("examples/iris-flow.xml").toPath()), StandardCharsets.UTF_8)
					.replaceAll("<parameter key=\"\\w+_service_url\" value=\"skip\"/>", "")
					.replace("examples/out/iris", out.getAbsolutePath());
			Element flow = FlowTestSupport.prepare(example);
			String exeId = flow.attributeValue("exeId");
			assertEquals(ExecutorServiceImpl.ACCEPTED, found.execute(flow.asXML()));
			JSONObject result = awaitResult(serverPort, exeId);
			assertEquals(ExecutorServiceImpl.FINISHED, result.getString("status"));
			assertTrue(posted("FINISHED"));
			List<String> lines = new ArrayList<String>();
			for (File part : out.listFiles((d, name) -> name.startsWith("part-"))) {
				lines.addAll(Files.readAllLines(part.toPath()));
			}
			assertEquals(151, lines.size());
			assertTrue(lines.contains("5.1,3.5,1.4,0.2,setosa"));

			// The job proxy finds the server through ZooKeeper; stopping the run (the address the
			// submit returned, as the designer's stopFlow passes it) cancels its Spark job.
			LoadProperties.setPro(TYPE, Configuration.CLUSTER_CONTROLLER_TYPE_ZOOKEEPER);
			LoadProperties.setPro(MASTERS, zkHosts);
			String longFlow = FlowTestSupport.prepare("<process exeId=\"long-flow\" appName=\"long-flow\">"
					+ "<operator eid=\"r\" type=\"dm_data\" category=\"io\" nodeType=\"readsync\" alias=\"in\" entry=\""
					+ "com.valdarex.tempo.mine.cloud.io.readsync.behavior.ReadSyncBehavior\">"
					+ "<parameter key=\"colsNames\" value=\"a\"/><parameter key=\"rowNum\" value=\"1000000000\"/>"
					+ "<list key=\"metadata\"><parameter key=\"0\" value=\"a|a|INT|regular\"/></list>"
					+ "<list key=\"randomPrarseOpt\"><parameter key=\"0\" value=\"a|INT|random|range|100|1\"/></list></operator>"
					+ "<operator eid=\"END\" type=\"END\"/><connect from_op=\"r\" to_op=\"END\" from_port=\"out\" to_port=\"inp\"/>"
					+ "<parameter key=\"masterType\" value=\"merit-server\"/></process>").asXML();
			String address = SparkSubmitterProxy.submit(longFlow, "merit-server");
			assertEquals("127.0.0.1:" + serverPort, address);
			deadline = System.currentTimeMillis() + 120000;
			while (!logged("r", "RUNNING")) {
				assertTrue("the long flow runs", !posted("FAILED") && System.currentTimeMillis() < deadline);
				Thread.sleep(200);
			}
			// Stopping aborts the run and cancels the Spark jobs the run has started by then.
			result = null;
			while (result == null) {
				assertTrue("the long flow stops", System.currentTimeMillis() < deadline);
				SparkSubmitterProxy.kill(address, "long-flow", null, null, null);
				result = result(serverPort, "long-flow", 5000);
			}
			assertEquals(ExecutorServiceImpl.FAILED, result.getString("status"));
			assertTrue(result.getString("error"), result.getString("error").contains("cancel"));
			assertTrue(posted("FAILED"));
		} finally {
			restore(MASTERS, savedMasters);
			restore(TYPE, savedType);
			server.destroy();
			server.waitFor(30, TimeUnit.SECONDS);
			factory.shutdown();
			zk.shutdown();
			FileUtils.deleteQuietly(dir);
		}
	}

	/** The result the server keeps for a run once it has ended (getResult fails until then). */
	private static JSONObject awaitResult(int serverPort, String exeId) throws Exception {
		JSONObject result = result(serverPort, exeId, 120000);
		assertNotNull("the run " + exeId + " ends", result);
		return result;
	}

	private static JSONObject result(int serverPort, String exeId, long millis) throws Exception {
		long deadline = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < deadline) {
			try (TSocket socket = new TSocket("127.0.0.1", serverPort)) {
				socket.open();
				return JSONObject.fromObject(new ExecutorServer.Client(new TBinaryProtocol(socket)).getResult(exeId));
			} catch (TException notYet) {
				Thread.sleep(500);
			}
		}
		return null;
	}

	/** Whether the engine has logged the status for node "id" (e.g. RUNNING when it starts). */
	private static boolean logged(String id, String status) {
		return JavaConverters.seqAsJavaList(FlowTestSupport.posts("log")).stream().map(p -> p.apply("message"))
				.anyMatch(m -> m.contains("\"id\":\"" + id + "\"") && m.contains("\"status\":\"" + status + "\""));
	}

	private static boolean posted(String status) {
		return JavaConverters.seqAsJavaList(FlowTestSupport.posts("status")).stream()
				.anyMatch(p -> status.equals(p.apply("status")));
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
