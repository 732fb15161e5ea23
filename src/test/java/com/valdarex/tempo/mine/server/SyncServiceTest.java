package com.valdarex.tempo.mine.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valdarex.tempo.TestSpark;
import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.mine.base.utils.ScriptCommUtil;
import com.valdarex.tempo.mine.operator.datameta.SyncData;
import com.valdarex.tempo.mine.server.client.Column;
import com.valdarex.tempo.mine.server.client.DataType;
import com.valdarex.tempo.mine.server.client.Dataset;
import com.valdarex.tempo.mine.server.client.MineClient;
import com.valdarex.tempo.mine.server.client.Row;
import com.valdarex.tempo.mine.server.client.thrift.ExecuteResultBean;
import com.valdarex.tempo.mine.server.executor.SyncExcutor;
import com.valdarex.tempo.mine.server.sync.Client;
import com.valdarex.tempo.mine.server.sync.em.SyncType;
import com.valdarex.tempo.mine.server.sync.manager.ServiceManager;
import com.valdarex.tempo.mine.server.sync.netty.NettyThriftHttpd;
import com.valdarex.tempo.mine.server.sync.nio.NIOThriftHttpd;
import com.valdarex.tempo.utils.IDGenerator;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * The online prediction service: a flow published to its folder (flow.xml, and the client codes
 * written by ServiceManager.saveAuth) is started by the local service manager as NettyThriftHttpd
 * in a child JVM; it answers REST and Thrift (client SDK) requests and stops when asked to. The
 * direct-connect runner (sync.Client) runs the same published flow in this JVM.
 */
public class SyncServiceTest {

	private static final String READSYNC = "com.valdarex.tempo.mine.cloud.io.readsync.behavior.ReadSyncBehavior";
	private static final String SPARKSQL = "com.valdarex.tempo.mine.cloud.dp.sparksql.behavior.SparkSqlBehavior";
	private static final String SYNCOUTPUT = "com.valdarex.tempo.mine.cloud.io.syncoutput.behavior.SyncoutputBehavior";

	/** Sync input "iris" (x, y, name) -> SQL (the prediction) -> sync output (name, prediction). */
	private static String flow(String flowId, String platformUrl) {
		return "<process name=\"iris\" exeId=\"" + flowId + "\" pId=\"" + flowId + "\" analyseId=\"a\" appName=\"iris\""
				+ " userName=\"tempo\" locale=\"zh_CN\">"
				+ "<operator eid=\"in\" type=\"dm_data\" category=\"io\" nodeType=\"readsync\" alias=\"iris\" entry=\"" + READSYNC + "\">"
				+ "<parameter key=\"colsNames\" value=\"x|y|name\"/><parameter key=\"rowNum\" value=\"5\"/>"
				+ "<list key=\"metadata\"><parameter key=\"0\" value=\"x|x|INT|regular\"/>"
				+ "<parameter key=\"1\" value=\"y|y|DOUBLE|regular\"/><parameter key=\"2\" value=\"name|name|STRING|regular\"/></list>"
				// random rows for the run without a request (the service's first run)
				+ "<list key=\"randomPrarseOpt\"><parameter key=\"0\" value=\"x|INT|random|range|10|1\"/>"
				+ "<parameter key=\"1\" value=\"y|DOUBLE|random|range|5|0|2\"/>"
				+ "<parameter key=\"2\" value=\"name|STRING|random|reg|[a-c]{3}\"/></list></operator>"
				+ "<operator eid=\"sql\" type=\"dm_preprocess\" category=\"preprocess\" nodeType=\"sparksql\" alias=\"sql\" entry=\""
				+ SPARKSQL + "\"><parameter key=\"sqlExpression\" value=\"SELECT name, CASE WHEN x * y &gt; 10 THEN 'high'"
				+ " ELSE 'low' END AS prediction FROM __THIS__\"/></operator>"
				+ "<operator eid=\"out\" type=\"dm_data\" category=\"io\" nodeType=\"syncoutput\" alias=\"prediction\" entry=\""
				+ SYNCOUTPUT + "\"><list key=\"dataSet\"><parameter key=\"0\" value=\"0|name|name|STRING|regular|STRING|0|0|true|0\"/>"
				+ "<parameter key=\"1\" value=\"1|prediction|prediction|STRING|regular|STRING|0|0|true|1\"/></list></operator>"
				+ "<operator eid=\"END\" type=\"END\" category=\"END\" nodeType=\"END\" alias=\"END\"/>"
				+ "<connect from_op=\"in\" to_op=\"sql\" from_port=\"out\" to_port=\"exa\"/>"
				+ "<connect from_op=\"sql\" to_op=\"out\" from_port=\"exa\" to_port=\"exa\"/>"
				+ "<connect from_op=\"out\" to_op=\"END\" from_port=\"out\" to_port=\"inp\"/>"
				+ "<parameter key=\"masterType\" value=\"merit-process\"/>"
				+ "<parameter key=\"log_service_url\" value=\"" + platformUrl + "/recordServer/log\"/>"
				+ "<parameter key=\"status_service_url\" value=\"" + platformUrl + "/recordServer/status\"/>"
				+ "<parameter key=\"insight_service_url\" value=\"" + platformUrl + "/insightServer/writeInsightInfo\"/>"
				+ "</process>";
	}

	@Test
	public void publishedFlowAnswersRestAndThriftRequestsUntilStopped() throws Exception {
		File publish = Files.createTempDirectory("publish").toFile();
		String savedPublish = LoadProperties.getPro(SyncExcutor.PUBLISH_DIR);
		LoadProperties.setPro(SyncExcutor.PUBLISH_DIR, publish.getAbsolutePath());
		// the platform's heartbeat receiver
		List<String> heartbeats = new CopyOnWriteArrayList<String>();
		HttpServer platform = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		platform.createContext("/serviceReciver/heartbeat", ex -> {
			heartbeats.add(IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8));
			byte[] ok = "\"true\"".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, ok.length);
			ex.getResponseBody().write(ok);
			ex.close();
		});
		platform.start();
		String id = IDGenerator.getUUID();
		ServiceManager manager = ServiceManager.getManager(SyncType.SYNC_ON_LOCAL.name());
		int port;
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		try {
			// publishing: the service folder and its flow, then the client codes it accepts
			File base = new File(publish, id);
			for (String sub : new String[] { "logs", "etc", "models", "warehouse" }) {
				new File(base, sub).mkdirs();
			}
			String flowId = IDGenerator.getUUID();
			ScriptCommUtil.save(flow(flowId, "http://127.0.0.1:" + platform.getAddress().getPort())
					.replace("<process ", "<process syncName=\"iris-service\" "), new File(base, "flow.xml"));
			String key = manager.saveAuth(id, flowId, "[{\"clientCode\":\"c1\",\"skCode\":\"k1\"}]");
			Map<String, Object> resources = new HashMap<String, Object>();
			resources.put("cpu", "1");
			resources.put("mem", "1");
			manager.start(id, "iris-service", "127.0.0.1", String.valueOf(port), key, resources);
			assertTrue(manager.test(id, "127.0.0.1", String.valueOf(port)));
			long deadline = System.currentTimeMillis() + 180000;
			while (!listens(port)) {
				assertTrue("the service listens (logs: " + base + "/logs)",
						ServiceManager.isLive(id, null, null) && System.currentTimeMillis() < deadline);
				Thread.sleep(500);
			}

			// REST: the prediction for the rows sent; an unknown caller is refused
			String rows = "[{\"x\":1,\"y\":2.0,\"name\":\"a\"},{\"x\":4,\"y\":3.0,\"name\":\"b\"}]";
			JSONObject answer = rest(port, "{\"clientCode\":\"c1\",\"skCode\":\"k1\",\"data\":" + rows + "}");
			assertEquals(answer.toString(), "FINISHED", answer.getString("status"));
			JSONObject output = answer.getJSONArray("result").getJSONObject(0);
			assertEquals("prediction", output.getString("name"));
			assertEquals(2, output.getLong("count"));
			JSONArray predicted = output.getJSONArray("rows");
			assertEquals("a:low,b:high", predicted.getJSONObject(0).getString("name") + ":"
					+ predicted.getJSONObject(0).getString("prediction") + "," + predicted.getJSONObject(1).getString("name")
					+ ":" + predicted.getJSONObject(1).getString("prediction"));
			JSONObject refused = rest(port, "{\"clientCode\":\"c1\",\"skCode\":\"k2\",\"data\":" + rows + "}");
			assertEquals("FAILED", refused.getString("status"));
			assertEquals(300, refused.getInt("code"));
			// a known caller that sends no skCode is refused the same way
			assertEquals(300, rest(port, "{\"clientCode\":\"c1\",\"data\":" + rows + "}").getInt("code"));
			// a larger request reaches the service in several reads and is answered as a whole
			StringBuilder more = new StringBuilder("[");
			for (int i = 0; i < 200; i++) {
				more.append(i == 0 ? "" : ",").append("{\"x\":4,\"y\":3.0,\"name\":\"r" + i + "\"}");
			}
			JSONObject large = rest(port, "{\"clientCode\":\"c1\",\"skCode\":\"k1\",\"data\":" + more.append("]") + "}");
			assertEquals(large.toString(), "FINISHED", large.getString("status"));
			assertEquals(200, large.getJSONArray("result").getJSONObject(0).getLong("count"));

			// Thrift: the client SDK gets the same answer
			MineClient client = new MineClient("127.0.0.1", port);
			client.setClientCode("c1");
			client.setSkCode("k1");
			Dataset dataset = new Dataset("iris");
			dataset.AddColumn(new Column("x", DataType.INT));
			dataset.AddColumn(new Column("y", DataType.DOUBLE));
			dataset.AddColumn(new Column("name", DataType.STRING));
			JSONArray sent = JSONArray.fromObject(rows);
			for (int i = 0; i < sent.size(); i++) {
				Row row = new Row();
				for (Object k : sent.getJSONObject(i).keySet()) {
					row.put((String) k, sent.getJSONObject(i).get(k));
				}
				dataset.addRow(row);
			}
			client.addDataset(dataset);
			ExecuteResultBean<Dataset> result = client.post();
			assertEquals(result.getError(), "FINISHED", result.getStatus());
			Dataset out = result.getResult().get(0);
			assertEquals("prediction", out.getName());
			assertEquals("low", out.getRows().get(0).get("prediction"));
			assertEquals("high", out.getRows().get(1).get("prediction"));
			// and so does a larger one
			for (int i = 0; i < 200; i++) {
				Row row = new Row();
				row.put("x", 4);
				row.put("y", 3.0);
				row.put("name", "r" + i);
				dataset.addRow(row);
			}
			result = client.post();
			assertEquals(result.getError(), "FINISHED", result.getStatus());
			assertEquals(202, result.getResult().get(0).getRows().size());

			// the service reports to the platform under its id
			deadline = System.currentTimeMillis() + 30000;
			while (heartbeats.stream().noneMatch(h -> h.contains("id=" + id))) {
				assertTrue("heartbeat", System.currentTimeMillis() < deadline);
				Thread.sleep(200);
			}

			manager.stop(id, "127.0.0.1", String.valueOf(port));
			deadline = System.currentTimeMillis() + 30000;
			while (listens(port)) {
				assertTrue("the service stops", System.currentTimeMillis() < deadline);
				Thread.sleep(200);
			}
			assertFalse(ServiceManager.isLive(id, null, null));

			// the direct-connect runner runs the published flow in this JVM
			List<Map<String, Object>> direct = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < sent.size(); i++) {
				direct.add(new HashMap<String, Object>(sent.getJSONObject(i)));
			}
			TestSpark.session();
			Client runner = new Client(publish.getAbsolutePath());
			runner.init();
			com.valdarex.tempo.mine.server.thrift.ExecuteResultBean<SyncData> local = runner.run(id, (List) direct);
			assertEquals("FINISHED", local.getStatus());
			assertEquals("high", local.getResult().get(0).getRows().get(1).get("prediction"));
			// a row whose number is null (JSON null) is read with a null value
			List<Map<String, Object>> blank = new ArrayList<Map<String, Object>>();
			blank.add(new HashMap<String, Object>(JSONObject.fromObject("{\"x\":5,\"y\":null,\"name\":\"c\"}")));
			local = runner.run(id, (List) blank);
			assertEquals("FINISHED", local.getStatus());
			assertEquals("low", local.getResult().get(0).getRows().get(0).get("prediction"));
		} finally {
			SyncExcutor.loadXml(null);
			ServiceManager.stopClient(id);
			platform.stop(0);
			if (savedPublish == null) {
				LoadProperties.getProp().remove(SyncExcutor.PUBLISH_DIR);
			} else {
				LoadProperties.setPro(SyncExcutor.PUBLISH_DIR, savedPublish);
			}
			FileUtils.deleteQuietly(publish);
		}
	}

	/** A driver on YARN elects its port from 10010 on: one taken by another service's driver is passed over. */
	@Test
	public void aDriverOnYarnElectsTheNextFreePort() throws Exception {
		try (ServerSocket taken = new ServerSocket(10010)) {
			int elected = NettyThriftHttpd.tryPort(10010);
			assertTrue(String.valueOf(elected), elected > 10010 && elected < 10110);
			new ServerSocket(elected).close();
		}
	}

	/** The service's NIO front end (NIOThriftHttpd) answers a Thrift JSON message sent as it is. */
	@Test
	public void nioFrontEndAnswersAThriftJsonMessage() throws Exception {
		int port = startNioFrontEnd();
		assertEquals("[1,\"getLog\",2,0,{\"0\":{\"str\":\"OK\"}}]",
				thriftJson(port, "[1,\"getLog\",1,0,{\"1\":{\"str\":\"x\"}}]"));
	}

	/** A POST whose body arrives after its headers (two writes) is answered with the whole body read. */
	@Test
	public void nioFrontEndWaitsForAPostBodySentAfterItsHeaders() throws Exception {
		int port = startNioFrontEnd();
		thriftJson(port, "[1,\"getLog\",1,0,{\"1\":{\"str\":\"x\"}}]");
		byte[] body = "[1,\"getLog\",1,0,{\"1\":{\"str\":\"x\"}}]".getBytes(StandardCharsets.UTF_8);
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.setTcpNoDelay(true);
			socket.setSoTimeout(10000);
			OutputStream out = socket.getOutputStream();
			out.write(("POST /thrift HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: application/vnd.apache.thrift.json\r\n"
					+ "Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			Thread.sleep(500);
			out.write(body);
			out.flush();
			String response = IOUtils.toString(socket.getInputStream(), StandardCharsets.UTF_8);
			assertTrue(response, response.startsWith("HTTP/1.1 200")
					&& response.endsWith("\r\n\r\n[1,\"getLog\",2,0,{\"0\":{\"str\":\"OK\"}}]"));
		}
	}

	/** A request with a malformed request line is not answered: its connection is closed. */
	@Test
	public void nioFrontEndClosesTheConnectionOfAMalformedRequest() throws Exception {
		int port = startNioFrontEnd();
		thriftJson(port, "[1,\"getLog\",1,0,{\"1\":{\"str\":\"x\"}}]");
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.setSoTimeout(5000);
			socket.getOutputStream().write("POST /thrift\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
			socket.getOutputStream().flush();
			assertEquals("", IOUtils.toString(socket.getInputStream(), StandardCharsets.UTF_8));
		}
	}

	/** An answer larger than the socket takes in one write reaches the client whole. */
	@Test
	public void nioFrontEndWritesALargeAnswerWhole() throws Exception {
		int port = startNioFrontEnd();
		StringBuilder error = new StringBuilder();
		while (error.length() < 24 * 1024 * 1024) {
			error.append("0123456789abcdef");
		}
		com.valdarex.tempo.mine.server.thrift.ExecuteResultBean<Object> bean = new com.valdarex.tempo.mine.server.thrift.ExecuteResultBean<Object>();
		bean.setStatus("FAILED");
		bean.setError(error.toString());
		com.valdarex.tempo.mine.server.thrift.managers.ExexuteResutsManager.put("nio-large", bean);
		String answer = thriftJson(port, "[1,\"getResult\",1,0,{\"1\":{\"str\":\"nio-large\"}}]");
		assertTrue(answer.length() + " chars", answer.length() > error.length() && answer.endsWith("}\"}}]"));
	}

	/** Starts NIOThriftHttpd on a free port in a daemon thread. */
	private static int startNioFrontEnd() throws Exception {
		int port;
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		Thread server = new Thread(() -> {
			try {
				new NIOThriftHttpd().start(port);
			} catch (java.io.IOException e) {
				e.printStackTrace();
			}
		}, "nio-front-end");
		server.setDaemon(true);
		server.start();
		return port;
	}

	private static boolean listens(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (java.io.IOException e) {
			return false;
		}
	}

	/** Sends a Thrift JSON message in one write and reads the answer until the server closes. */
	private static String thriftJson(int port, String message) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				socket.setSoTimeout(10000);
				socket.getOutputStream().write(message.getBytes(StandardCharsets.UTF_8));
				socket.getOutputStream().flush();
				return IOUtils.toString(socket.getInputStream(), StandardCharsets.UTF_8);
			} catch (java.net.ConnectException e) {
				assertTrue("the front end listens", System.currentTimeMillis() < deadline);
				Thread.sleep(100);
			}
		}
	}

	/** POST /rest/service/sync with a JSON body, sent in one write. */
	private static JSONObject rest(int port, String body) throws Exception {
		byte[] entity = body.getBytes(StandardCharsets.UTF_8);
		String head = "POST /rest/service/sync HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\nContent-Type: application/json\r\n"
				+ "Content-Length: " + entity.length + "\r\nConnection: close\r\n\r\n";
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.setTcpNoDelay(true);
			OutputStream out = socket.getOutputStream();
			out.write((head + body).getBytes(StandardCharsets.UTF_8));
			out.flush();
			String response = IOUtils.toString(socket.getInputStream(), StandardCharsets.UTF_8);
			assertTrue(response, response.startsWith("HTTP/1.1 200"));
			return JSONObject.fromObject(response.substring(response.indexOf("\r\n\r\n") + 4));
		}
	}
}
