package com.valdarex.tempo.designer.mine;

import static com.valdarex.tempo.designer.mine.MiningDesignerWebTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdarex.tempo.mine.base.config.MinePathConstantsUtils;
import com.valdarex.tempo.mine.operator.utils.HdfsUtil;
import com.valdarex.tempo.mine.server.client.Column;
import com.valdarex.tempo.mine.server.client.DataType;
import com.valdarex.tempo.mine.server.client.Dataset;
import com.valdarex.tempo.mine.server.client.MineClient;
import com.valdarex.tempo.mine.server.client.Row;
import com.valdarex.tempo.mine.server.client.thrift.ExecuteResultBean;
import com.valdarex.tempo.web.WebHarness;
import com.valdarex.tempo.yarn.YarnClientSubmitTest;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An online service on YARN (SYNC_ON_YARN), in a platform run whose default file system is the HDFS stand-in
 * (stubs/hdfs, its conf/ on this JVM's class path: a Surefire run of its own): the flow runs in the embedded mode
 * (its child JVM reads the local flow file), is published and started; its flow goes to HDFS and spark-submit (the
 * stand-in stubs/spark, with the build's agent jar) runs its driver, whose heartbeats bind the agent's proxy on the
 * service port to the driver. Clients call the service port.
 */
public class OnlineServiceOnYarnWebTest {

	@BeforeClass
	public static void start() throws Exception {
		MiningDesignerWebTest.start();
	}

	@Test
	public void aServiceOnYarnAnswersThroughTheServicePortAndRefusesUnknownClients() throws Exception {
		assertEquals("hdfs://127.0.0.1:9000", HdfsUtil.getFsdefaultFS());
		String client = "yarn" + System.nanoTime();
		String sk = MiningDesignerWebTest.clientCode(client);
		String flowId = MiningDesignerWebTest.newFlow("yarn");
		MiningDesignerWebTest.awaitStatus(MiningDesignerWebTest.execute(flowId, MiningDesignerWebTest.syncFlow("yarn"))
				.get("exid").asText(), "FINISHED");
		String[] service = MiningDesignerWebTest.onlineService(flowId, "yarn-" + System.nanoTime(), client);
		String publishId = service[0], id = service[1];
		int port = Integer.parseInt(service[2]);

		// a Spark home whose spark-submit is the stand-in, with the agent jar the build makes
		File sparkHome = YarnClientSubmitTest.standInSparkHome();
		File agent = new File("target/tempo/jars").listFiles((dir, n) -> n.startsWith("com.valdarex.tempo.mine.agent-"))[0];
		new File(sparkHome, "tempo/jars").mkdirs();
		Files.copy(agent.toPath(), new File(sparkHome, "tempo/jars/" + agent.getName()).toPath());
		MinePathConstantsUtils.setSpark_home(sparkHome.getPath());
		try {
			assertEquals(200, WebHarness.post("/mine/sync/operate", "flowId", publishId, "id", id, "status", "NONE",
					"mode", "SYNC_ON_YARN", "cpu", "1", "mem", "1").status);
			AtomicReference<ExecuteResultBean<Dataset>> answer = new AtomicReference<>();
			await("the service's answer on port " + port, () -> {
				answer.set(call(port, client, sk, 3, 4));
				return "FINISHED".equals(answer.get().getStatus());
			});
			Dataset rows = answer.get().getResult().get(0);
			assertEquals(2, rows.getRows().size());
			assertEquals("6 8", rows.getRows().get(0).get("y") + " " + rows.getRows().get(1).get("y"));
			ExecuteResultBean<Dataset> refused = call(port, "nobody", sk, 5);
			assertEquals(refused.getError(), "FAILED", refused.getStatus());
			assertEquals(300, refused.getCode());
		} finally {
			WebHarness.post("/mine/sync/operate", "flowId", publishId, "id", id, "status", "RUNNING", "mode", "SYNC_ON_YARN",
					"cpu", "1", "mem", "1");
			// no ResourceManager takes the kill: the spark-submit client (and the driver in it) ends here
			ProcessHandle.current().descendants().filter(p -> p.info().commandLine().orElse("").contains(id))
					.forEach(ProcessHandle::destroyForcibly);
			WebHarness.post("/mine/publish/deleteService", "id", id);
		}
	}

	/** Rows of x through the service port, as a client of the service calls it. */
	private static ExecuteResultBean<Dataset> call(int port, String client, String sk, int... xs) {
		MineClient mc = new MineClient("127.0.0.1", port);
		mc.setClientCode(client);
		mc.setSkCode(sk);
		Dataset set = new Dataset("rows");
		set.AddColumn(new Column("x", DataType.INT));
		for (int x : xs) {
			Row row = new Row();
			row.put("x", x);
			set.addRow(row);
		}
		mc.addDataset(set);
		return mc.post();
	}
}
