package com.valdarex.tempo.designer.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.designer.mine.publish.service.IFlowPublishObjectService;
import com.valdarex.tempo.mine.jobproxy.TempoJobProcessManager;
import com.valdarex.tempo.mine.jobproxy.exception.ResourceNotEnoughException;
import com.valdarex.tempo.mine.jobproxy.utils.ComputerMonitorUtil;
import com.valdarex.tempo.mine.operator.Execution;
import com.valdarex.tempo.mine.operator.datameta.MineDataSet;
import com.valdarex.tempo.mine.operator.impl.AutoBehavior;
import com.valdarex.tempo.mine.server.KafkaStreamTest;
import com.valdarex.tempo.mine.server.sync.manager.ServiceManager;
import com.valdarex.tempo.utils.DateUtils;
import com.valdarex.tempo.utils.IDGenerator;
import com.valdarex.tempo.utils.MupBeanUtils;
import com.valdarex.tempo.web.WebHarness;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.sql.DataSource;
import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.spark.sql.SparkSession;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The mining designer's server side on the web platform (the harness: no licence bean, so the
 * designer page itself answers /noaccess and its JSON endpoints are driven directly): a flow's
 * JSON runs in the embedded mode (a child JVM) and reports back its status, log and insights; a
 * long run is stopped; a run flow is published and runs on its schedule, and the services made of
 * it report through their heartbeat, and as online services they answer rows; uploaded algorithm
 * jars join the palette and run in a flow; the read-Kafka node's test samples a topic; job queues
 * are edited; model files are removed and imported only inside the model folder; the data bank
 * node reads the HDFS files of its folder; the Hive DDL service recreates a table.
 */
public class MiningDesignerWebTest {

	/** Numbers 0..n-1 as column x ("n"), after waiting "millis"; writes the file "marker" if given. */
	public static class NumbersTestBehavior extends AutoBehavior {
		@Override
		public void execute(Execution execution) throws Exception {
			Thread.sleep(getLong("millis"));
			MineDataSet data = new MineDataSet();
			data.setMeta(getMeta("metadata"));
			data.setData(SparkSession.builder().getOrCreate().range(getInt("n")).toDF("x"));
			setOutPortValue("out", data);
		}
	}

	private static final ObjectMapper JSON = new ObjectMapper();

	private static JdbcTemplate db;
	private static String projectId;
	private static String themeId;
	/** a flow of the theme run to its end (see ranFlow) */
	private static CompletableFuture<String[]> ranFlow;

	@BeforeClass
	public static void start() throws IOException {
		WebHarness.start();
		db = new JdbcTemplate(MupBeanUtils.getBean(DataSource.class));
		// the child JVMs' java; the resource check of the embedded mode is not under test
		LoadProperties.setPro("tempo_mine_yarn_java_home", System.getProperty("java.home"));
		LoadProperties.setPro(ComputerMonitorUtil.CPU_THRESHOLD_KEY, "100");
		LoadProperties.setPro(ComputerMonitorUtil.MEM_THRESHOLD_KEY, "100");
		// a project and its analysis theme (made by pages behind the licence)
		projectId = IDGenerator.getUUID();
		themeId = IDGenerator.getUUID();
		db.update("insert into PF_TEMPO_PROJECT (ID, NAME, CREATETIME) values (?, ?, ?)", projectId, "mining-project", new Date());
		db.update("insert into PF_TEMPO_RESOURCE (ID, NAME, TYPE, PARENT_ID, SORT, CREATETIME) values (?, ?, 'mining', ?, 1, ?)",
				themeId, "mining-theme", projectId, new Date());
		ranFlow = CompletableFuture.supplyAsync(MiningDesignerWebTest::runFlow);
	}

	/** A new flow of the theme, as the designer saves it. */
	static String newFlow(String name) {
		String id = IDGenerator.getUUID();
		db.update("insert into PF_TEMPO_RESOURCE (ID, NAME, TYPE, PARENT_ID, SORT, CREATETIME) values (?, ?, 'mining', ?, 1, ?)",
				id, name, themeId, new Date());
		return id;
	}

	/** The designer's JSON of a flow: one node (its operator id and class, its parameters) -> END. */
	private static String flowJson(String name, String node, String nodeType, String entry, String parameters) {
		return "{\"name\":\"" + name + "\",\"children\":[{\"eid\":\"" + node + "\",\"type\":\"datamine\",\"category\":\"dm_data\","
				+ "\"nodeType\":\"" + nodeType + "\",\"alias\":\"" + node + "\",\"entry\":\"" + entry + "\",\"parameters\":{"
				+ parameters + ",\"isview\":\"true\",\"metadata\":{\"0\":[\"x\",\"x\",\"LONG\",\"regular\"]}}},"
				+ "{\"eid\":\"END\",\"type\":\"END\",\"category\":\"END\",\"nodeType\":\"END\",\"alias\":\"END\",\"parameters\":{}}],"
				+ "\"connections\":[{\"from_op\":\"" + node + "\",\"to_op\":\"END\",\"from_port\":\"out\",\"from_port_label\":\"Out\","
				+ "\"to_port\":\"inp\",\"to_port_label\":\"In\"}],"
				+ "\"runTimeConfig\":{\"masterType\":\"merit-process\",\"driverCpu\":\"1\",\"driverMemory\":\"1\"}}";
	}

	private static String numbersFlow(String name, long millis) {
		return flowJson(name, "n1", "numbers", NumbersTestBehavior.class.getName(), "\"n\":\"3\",\"millis\":\"" + millis + "\"");
	}

	/** /mine/excuteFlow: the flow's JSON to the engine; its answer. */
	static JsonNode execute(String flowId, String flow) throws IOException {
		JsonNode r = json(WebHarness.post("/mine/excuteFlow", "flow", flow, "flowId", flowId, "analyseId", themeId));
		assertTrue(r.toString(), r.get("status").asBoolean());
		assertEquals("merit-process", r.get("mineServiceInfo").asText());
		return r;
	}

	/** The designer's status poll: the run's last status (null before the first report). */
	private static String status(String exid) throws IOException {
		JsonNode r = json(WebHarness.post("/mineProcess/getExecuteStatusLog", "exid", exid, "mineServiceInfo", "merit-process"));
		return r.has("status") ? r.get("status").asText() : null;
	}

	static void awaitStatus(String exid, String status) throws Exception {
		await("status " + status + " of " + exid, () -> {
			try {
				return status.equals(status(exid));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** The flow run that the class starts (beside the first test): its flow id and run id, once FINISHED. */
	private static String[] ranFlow() throws Exception {
		return ranFlow.get(180, TimeUnit.SECONDS);
	}

	private static String[] runFlow() {
		try {
			String flowId = newFlow("numbers");
			String exid = execute(flowId, numbersFlow("numbers", 0)).get("exid").asText();
			awaitStatus(exid, "FINISHED");
			return new String[] { flowId, exid };
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void aFlowRunsFromItsJsonAndReportsStatusLogAndInsights() throws Exception {
		String[] ran = ranFlow();
		String flowId = ran[0];
		String exid = ran[1];

		// the node's insight: the rows of its result
		JsonNode insights = json(WebHarness.post("/mine/searchInsightNodeInfo", "nodeId", "n1", "pid", flowId));
		assertTrue(insights.toString(), insights.size() > 0);
		JsonNode port = null;
		for (JsonNode i : insights) {
			if ("out".equals(i.get("port").asText())) {
				port = i;
			}
		}
		assertNotNull(insights.toString(), port);
		assertEquals(themeId, port.get("analyseId").asText());
		assertTrue(port.get("info").asText(), port.get("info").asText().contains("\"rowNum\":3"));

		// the run's log, with the node's start and end
		WebHarness.Response log = WebHarness.post("/mine/downloadMineLog", "exeId", exid);
		assertEquals(200, log.status);
		assertTrue(log.body, log.body.contains("RUN-L001") && log.body.contains("FINISHED"));

		// a flow that is not saved is not submitted
		JsonNode refused = json(WebHarness.post("/mine/excuteFlow", "flow", numbersFlow("x", 0), "flowId", "no-such-flow",
				"analyseId", themeId));
		assertFalse(refused.get("status").asBoolean());
		// an unknown run has no status
		assertEquals(null, status("no-such-run"));
	}

	@Test
	public void modelsThatFlowsSaveAreListedRenamedVersionedAndRemoved() throws Exception {
		String pid = newFlow("models");
		File dir = Files.createTempDirectory(modelFolder(), "model").toFile();
		String info = "{\"modelSaveRootPath\":\"" + dir.getAbsolutePath() + "\",\"producerNodeTypeId\":\"woe\"}";
		// as the write-model operator reports a saved model
		assertEquals("true", WebHarness.post("/mineExecute/saveModel", "modelId", "m_1", "name", "scorecard", "path", "p1",
				"modelInfo", info, "evalution", "", "type", "2", "description", "[]", "pid", pid, "producerNodeId", "n1",
				"analyseId", themeId, "createTime", "2024-01-02 03:04:05", "saveMaxNum", "2147483647").body);
		JsonNode model = model(pid, "m_1");
		String id = model.get("id").asText();
		assertEquals("scorecard", model.get("name").asText());
		assertEquals("n1", model.get("producerNodeId").asText());
		assertEquals(id, json(WebHarness.post("/mineExecute/listModelIds", "modelIds", "[\"m_1\"]")).get(0).get("id").asText());

		assertEquals(200, WebHarness.post("/mine/renameModelName", "ids", id, "name", "card", "category", "woe").status);
		assertEquals(200, WebHarness.post("/mine/saveModelDescript", "id", id, "descript", "first", "type", "woe").status);
		model = model(pid, "m_1");
		assertEquals("card", model.get("name").asText());
		assertEquals("first", model.get("description").asText());
		// a new version: a copy under the version's model id
		assertEquals(200, WebHarness.post("/mine/saveModelDescriptVersion", "id", id, "descript", "second", "versionId", "2",
				"modelInfo", info).status);
		JsonNode version = model(pid, "m_2");
		assertEquals("card", version.get("name").asText());
		assertEquals("second", version.get("description").asText());

		// removing the first one deletes its row (by flow, node, name and time) and its files
		assertEquals(200, WebHarness.post("/mine/removeModel", "modelSaveRootPath", dir.getAbsolutePath(), "pid", pid,
				"producerNodeId", "n1", "name", "card", "createTime", "2024-01-02 03:04:05").status);
		assertFalse(dir.exists());
		assertEquals(null, model(pid, "m_1"));
		assertNotNull(model(pid, "m_2"));
	}

	@Test
	public void modelFilesAreRemovedOnlyFromTheModelFolder() throws Exception {
		File inside = Files.createTempDirectory(modelFolder(), "model").toFile();
		File outside = Files.createTempDirectory("model").toFile();
		try {
			assertEquals(200, WebHarness.post("/mine/batchRemoveModel", "modelSaveRootPaths", inside.getAbsolutePath() + ","
					+ outside.getAbsolutePath(), "pids", newFlow("a") + "," + newFlow("b"), "names", "a,b", "producerNodeIds", "n1,n1",
					"createTimes", "2024-01-02 03:04:05,2024-01-02 03:04:05").status);
			assertFalse(inside.exists());
			assertTrue(outside.exists());
			assertEquals(200, WebHarness.post("/mine/removeModel", "modelSaveRootPath", outside.getAbsolutePath(), "pid", newFlow("c"),
					"producerNodeId", "n1", "name", "c", "createTime", "2024-01-02 03:04:05").status);
			assertTrue(outside.exists());
		} finally {
			FileUtils.deleteDirectory(outside);
		}
	}

	/** The folder that the designer's runs save their models in (tempo_mine_hdfs_model_path), made if missing. */
	private static java.nio.file.Path modelFolder() throws IOException {
		return Files.createDirectories(new File(LoadProperties.getPro("tempo_mine_hdfs_model_path")).toPath());
	}

	/** The model of the flow with this model id, as the model list of the analysis shows it (null: none). */
	private static JsonNode model(String pid, String modelId) throws IOException {
		for (JsonNode m : json(WebHarness.post("/mineExecute/listModelInfo", "analyseId", themeId))) {
			if (pid.equals(m.get("pid").asText()) && modelId.equals(m.get("modelId").asText())) {
				return m;
			}
		}
		return null;
	}

	@Test
	public void theFirstFlowOfANewThemeIsCreated() throws Exception {
		String theme = IDGenerator.getUUID();
		db.update("insert into PF_TEMPO_RESOURCE (ID, NAME, TYPE, PARENT_ID, SORT, CREATETIME) values (?, ?, 'mining', ?, 1, ?)",
				theme, "new-theme", projectId, new Date());
		String id = IDGenerator.getUUID();
		JsonNode flow = json(WebHarness.post("/mine/createAnalyseFlow", "resource", "{\"id\":\"" + id + "\",\"name\":\"first\","
				+ "\"type\":\"flow\",\"parentId\":\"" + theme + "\"}", "copyId", ""));
		assertEquals(id, flow.get("id").asText());
		assertEquals(Integer.valueOf(1), db.queryForObject("select SORT from PF_TEMPO_RESOURCE where ID = ?", Integer.class, id));
	}

	@Test
	public void anExportedFlowImportsIntoAnotherWithItsInsights() throws Exception {
		String flowId = ranFlow()[0];
		// the flow as the designer saves it
		db.update("update PF_TEMPO_RESOURCE set CONTENT = ? where ID = ?", "{\"flow\":" + numbersFlow("numbers", 0) + "}", flowId);
		Reply zip = send("GET", "/mine/exportSheet?id=" + flowId, null, null);
		assertEquals(200, zip.status);

		String copy = newFlow("copy");
		Reply imported = upload("/mine/importSheet?id=" + copy + "&themeId=" + themeId, "file", "numbers.zip", zip.bytes);
		assertEquals(imported.body, 200, imported.status);
		assertTrue(imported.body, JSON.readTree(imported.body).get("flow").get("children").size() == 2);
		JsonNode insights = json(WebHarness.post("/mine/searchInsightNodeInfo", "nodeId", "n1", "pid", copy));
		assertTrue(insights.toString(), insights.size() > 0);
		assertEquals(copy, insights.get(0).get("pid").asText());
	}

	@Test
	public void anImportedFlowsModelsAreWrittenIntoTheModelFolderOnly() throws Exception {
		File inside = new File(modelFolder().toFile(), "imported-" + System.nanoTime() + "/m_1");
		File outside = new File(Files.createTempDirectory("imported").toFile(), "m_1");
		String flow = "{\"flow\":{\"name\":\"models\",\"children\":[" + readModelNode("r1", inside) + "," + readModelNode("r2", outside)
				+ "],\"connections\":[]}}";
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			zipEntry(out, "models.flow", flow.getBytes(StandardCharsets.UTF_8));
			for (String eid : new String[] { "r1", "r2" }) {
				ByteArrayOutputStream model = new ByteArrayOutputStream();
				try (ZipOutputStream modelOut = new ZipOutputStream(model)) {
					zipEntry(modelOut, "metadata", "{}".getBytes(StandardCharsets.UTF_8));
				}
				zipEntry(out, eid + ".zip", model.toByteArray());
			}
		}
		try {
			Reply imported = upload("/mine/importSheet?id=" + newFlow("imported") + "&themeId=" + themeId, "file", "models.zip",
					zip.toByteArray());
			assertEquals(imported.body, 200, imported.status);
			assertTrue(new File(inside, "metadata").isFile());
			assertFalse(outside.exists());
		} finally {
			FileUtils.deleteDirectory(inside.getParentFile());
			FileUtils.deleteDirectory(outside.getParentFile());
		}
	}

	/** A read-model node of an exported flow, its model saved in the folder. */
	private static String readModelNode(String eid, File model) {
		return "{\"eid\":\"" + eid + "\",\"nodeType\":\"readmodel\",\"parameters\":{\"modelSaveRootPath\":\"" + model.getAbsolutePath()
				+ "\"}}";
	}

	private static void zipEntry(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(bytes);
		zip.closeEntry();
	}

	@Test
	public void theDataBankListsAndReadsTheHdfsFilesOfItsFolderOnly() throws Exception {
		File folder = new File(LoadProperties.getPro("tempo_mine_hdfs_path"), "databank-" + System.nanoTime());
		File inside = new File(folder, "people.csv");
		File outside = new File(Files.createTempDirectory("databank").toFile(), "people.csv");
		assertTrue(folder.mkdirs());
		for (File f : new File[] { inside, outside }) {
			Files.write(f.toPath(), "name,age\nann,31\n".getBytes(StandardCharsets.UTF_8));
		}
		try {
			// the node's tree of the folder's files, and the path of one as the designer sends it back
			String path = null;
			for (JsonNode f : json(WebHarness.post("/readDataBank/listHdfsFiles"))) {
				if (folder.getName().equals(f.get("name").asText())) {
					path = f.get("children").get(0).get("path").asText();
				}
			}
			assertNotNull(path);
			JsonNode read = json(WebHarness.post("/readDataBank/readCol", "local", "true", "prepareParams", "true", "hdfspath", path,
					"fileNameParam", "people.csv", "themeId", themeId, "flowId", "f1", "fileIdParam", "n1"));
			assertTrue(read.toString(), read.has("encodeType"));
			// a file elsewhere is not read
			assertEquals(403, WebHarness.post("/readDataBank/readCol", "local", "true", "prepareParams", "true", "hdfspath",
					outside.toURI().toString(), "fileNameParam", "people.csv", "themeId", themeId, "flowId", "f1", "fileIdParam", "n1")
					.status);
		} finally {
			FileUtils.deleteDirectory(folder);
			FileUtils.deleteDirectory(outside.getParentFile());
		}
	}

	@Test
	public void theHiveDdlServiceRecreatesATableNamedByANumber() throws Exception {
		String url = "jdbc:hive2://127.0.0.1:10000/default";
		String ds = IDGenerator.getUUID();
		// e.g. a table of a day's data, named by its date and run
		String table = String.valueOf(System.currentTimeMillis());
		db.update("insert into PF_TEMPO_DATASOURCE (ID, CODE, NAME, TYPE, URL) values (?, ?, ?, 'hive', ?)", ds, ds, "hive-ddl-" + ds, url);
		try (Connection c = DriverManager.getConnection(url, "tempo", "tempo"); Statement st = c.createStatement()) {
			st.execute("create table `" + table + "` (id int)");
		}
		try {
			assertEquals("true", WebHarness.post("/mineExecute/hiveddl", "datasourceid", ds, "tableName", table, "sql",
					"create table `" + table + "` (id int, name string)").body);
			try (Connection c = DriverManager.getConnection(url, "tempo", "tempo"); Statement st = c.createStatement();
					ResultSet rs = st.executeQuery("select * from `" + table + "`")) {
				assertEquals(2, rs.getMetaData().getColumnCount());
			}
		} finally {
			try (Connection c = DriverManager.getConnection(url, "tempo", "tempo"); Statement st = c.createStatement()) {
				st.execute("drop table if exists `" + table + "`");
			}
			db.update("delete from PF_TEMPO_DATASOURCE where ID = ?", ds);
		}
	}

	@Test
	public void theDesignerStaysBehindTheLicenceAndItsPagesRender() throws Exception {
		// without a licence (here: none at all) the designer does not open
		WebHarness.Response designer = WebHarness.get("/mine/index?subjectId=" + themeId);
		assertFalse(designer.body, designer.body.contains("<title>数据挖掘</title>"));
		String[][] pages = { { "GET", "/personal/index?forward=x", "个人算法" }, { "POST", "/personal/mgmt/index", "算法管理" },
				{ "POST", "/personal/approve/index", "算法审批" }, { "GET", "/mine/insightView", "挖掘结果" },
				{ "GET", "/mine/publish/view/index?themeId=" + themeId, "流程发布" }, { "POST", "/mine/sync/all", "实时服务" },
				{ "POST", "/sysdeployerconfig/view/index", "挖掘部署" } };
		for (String[] page : pages) {
			WebHarness.Response r = "GET".equals(page[0]) ? WebHarness.get(page[1]) : WebHarness.post(page[1]);
			assertEquals(page[1] + ": " + r.body, 200, r.status);
			assertTrue(page[1] + ": " + r.body, r.body.contains("<title>" + page[2] + "</title>"));
		}
	}

	@Test
	public void stopFlowEndsALongRun() throws Exception {
		String flowId = newFlow("long");
		String exid = execute(flowId, numbersFlow("long", 600000)).get("exid").asText();
		// the engine reports STARTING as the flow begins (and FINISHED, FAILED or KILLED at its end)
		await("the long run to start", () -> {
			try {
				return "STARTING".equals(status(exid));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		});
		assertNotNull(TempoJobProcessManager.getProcessesInAll(exid));
		JsonNode stopped = json(WebHarness.post("/mine/stopFlow", "exId", exid, "mineServiceInfo", "merit-process"));
		assertTrue(stopped.toString(), stopped.get("status").asBoolean());
		await("the child JVM to end", () -> TempoJobProcessManager.getProcessesInAll(exid) == null);
		assertEquals("KILLED", status(exid));
		// without a run id nothing is stopped
		assertFalse(json(WebHarness.post("/mine/stopFlow", "exId", "", "mineServiceInfo", "merit-process")).get("status").asBoolean());
	}

	@Test
	public void aPublishedFlowRunsOnItsScheduleAndItsServicesReportBack() throws Exception {
		String flowId = ranFlow()[0];
		String name = "published-" + System.nanoTime();
		JsonNode published = json(WebHarness.post("/mine/publish/savePublish", "flowId", flowId, "name", name, "sceneId", themeId));
		assertTrue(published.toString(), published.get("success").asBoolean());
		String publishId = published.get("data").get("id").asText();
		// the name is taken now
		assertEquals(-1, json(WebHarness.post("/mine/publish/savePublish", "flowId", flowId, "name", name, "sceneId", themeId))
				.get("data").asInt());

		// a schedule of the published flow: every hour, from 3 s from now
		Date start = new Date((System.currentTimeMillis() / 1000 + 3) * 1000);
		String job = "{\"themeId\":\"" + themeId + "\",\"publishFlowIds\":\"" + publishId + "\",\"trigger\":{\"name\":\"" + name
				+ "\",\"triggertype\":\"-1\",\"interval\":\"1\",\"starttime\":\"" + DateUtils.format(start, "yyyy-MM-dd")
				+ "\",\"stime\":\"" + DateUtils.format(start, "HH:mm:ss") + "\",\"priority\":\"5\",\"param\":"
				+ JSON.writeValueAsString("{\"flowsInJob\":[{\"flow_current\":\"" + publishId + "\"}]}") + "}}";
		assertTrue(json(postJson("/mine/publish/saveJob", job)).get("status").asBoolean());

		// an (async) service of the published flow, and the heartbeat of a running service
		String service = "{\"name\":\"" + name + "\",\"themeId\":\"" + themeId + "\",\"flowid\":\"" + publishId + "\"}";
		assertTrue(json(postJson("/mine/publish/saveService", service)).get("status").asBoolean());
		String serviceId = db.queryForObject("select ID from PF_TEMPO_FLOWPUBLISH_SERVICE where NAME = ?", String.class, name);
		File auth = new File(new File(ServiceManager.getPublishDir(), serviceId), "etc/tempo.sync.dat");
		auth.getParentFile().mkdirs();
		Files.write(auth.toPath(), "ABCDEF".getBytes(StandardCharsets.UTF_8));
		WebHarness.Response beat = WebHarness.post("/serviceReciver/heartbeat", "id", serviceId, "appId", "local-1",
				"logs", "[{\"id\":1,\"start\":1000,\"end\":1250,\"code\":\"c1\",\"result\":1},"
						+ "{\"id\":2,\"start\":2000,\"end\":2100,\"code\":\"c1\",\"result\":0}]");
		assertEquals("\"true:token:ABCDEF\"", beat.body);
		assertEquals(Integer.valueOf(2), db.queryForObject("select count(*) from PF_TEMPO_FlOWPUB_SERVLOG where SERVICEID = ?",
				Integer.class, serviceId));
		assertEquals(Integer.valueOf(1), db.queryForObject("select SUCCESSCOUNT from PF_TEMPO_FLOWPUBLISH_SERVICE where ID = ?",
				Integer.class, serviceId));
		// the code of a client of the service
		WebHarness.Response code = WebHarness.get("/mine/async/clientcode?flowid=" + publishId + "&id=" + serviceId);
		assertTrue(code.body, code.body.contains("public class AsyncClient") && code.body.contains("/webapi/minews/%s/" + serviceId));
		// a service that is not published (any more) is told to stop
		assertEquals("\"STOP\"", WebHarness.post("/serviceReciver/heartbeat", "id", "no-such-service", "logs", "[]").body);

		// the schedule fires and runs the flow to its end (the run log of the job)
		String jobId = db.queryForObject("select j.ID from PF_TEMPO_FlOWPUBLISH_JOB j, PF_TEMPO_SCHEDULE_TRIGGER t"
				+ " where j.JOBID = t.ID and t.NAME = ?", String.class, name);
		await("the scheduled run", () -> db.queryForObject("select count(*) from PF_TEMPO_SCHEDULE_LOG where JOBNAME = ?"
				+ " and SPENDTIME is not null", Integer.class, jobId) > 0);
		JsonNode row = json(WebHarness.post("/mine/publish/listJob", "themeId", themeId, "name", name, "page", "1", "rows", "10"))
				.get("rows").get(0);
		assertEquals(row.toString(), 1, row.get("successCount").asInt());
		assertEquals(0, row.get("failedCount").asInt());
		WebHarness.post("/mine/publish/deleteJob", "id", jobId, "triggerId", row.get("jobId").asText());
	}

	@Test
	public void aPublishedFlowWhoseRunIsRefusedReportsIt() throws Exception {
		JsonNode published = json(WebHarness.post("/mine/publish/savePublish", "flowId", ranFlow()[0], "name",
				"refused-" + System.nanoTime(), "sceneId", themeId));
		// the memory in use is above a threshold of 0, so the embedded mode refuses the run
		LoadProperties.setPro(ComputerMonitorUtil.MEM_THRESHOLD_KEY, "0");
		try {
			MupBeanUtils.getBean(IFlowPublishObjectService.class).executeJobFlow(published.get("data").get("id").asText());
			fail("the refused run was not reported");
		} catch (RuntimeException e) {
			assertTrue(e.toString(), e.getCause() instanceof ResourceNotEnoughException);
		} finally {
			LoadProperties.setPro(ComputerMonitorUtil.MEM_THRESHOLD_KEY, "100");
		}
	}

	/** Sync input "rows" (x) -> SQL (y = 2x) -> sync output (x, y): a flow that can serve online. */
	static String syncFlow(String name) {
		return "{\"name\":\"" + name + "\",\"children\":[{\"eid\":\"in\",\"type\":\"dm_data\",\"category\":\"data_input\","
				+ "\"nodeType\":\"readsync\",\"alias\":\"rows\",\"entry\":\"com.valdarex.tempo.mine.cloud.io.readsync.behavior.ReadSyncBehavior\","
				+ "\"parameters\":{\"colsNames\":\"x\",\"rowNum\":\"2\",\"metadata\":{\"0\":[\"x\",\"x\",\"INT\",\"regular\"]},"
				+ "\"randomPrarseOpt\":[[\"x\",\"INT\",\"random\",\"range\",\"10\",\"1\"]]}},"
				+ "{\"eid\":\"sql\",\"type\":\"dm_preprocess\",\"category\":\"preprocess\",\"nodeType\":\"sparksql\",\"alias\":\"sql\","
				+ "\"entry\":\"com.valdarex.tempo.mine.cloud.dp.sparksql.behavior.SparkSqlBehavior\","
				+ "\"parameters\":{\"sqlExpression\":\"SELECT x, x * 2 AS y FROM __THIS__\"}},"
				+ "{\"eid\":\"out\",\"type\":\"dm_data\",\"category\":\"data_output\",\"nodeType\":\"syncoutput\",\"alias\":\"answer\","
				+ "\"entry\":\"com.valdarex.tempo.mine.cloud.io.syncoutput.behavior.SyncoutputBehavior\",\"parameters\":{\"dataSet\":["
				+ "[\"0\",\"x\",\"x\",\"INT\",\"regular\",\"INT\",\"0\",\"0\",\"true\",\"0\"],"
				+ "[\"1\",\"y\",\"y\",\"INT\",\"regular\",\"INT\",\"0\",\"0\",\"true\",\"1\"]]}},"
				+ "{\"eid\":\"END\",\"type\":\"END\",\"category\":\"END\",\"nodeType\":\"END\",\"alias\":\"END\",\"parameters\":{}}],"
				+ "\"connections\":[" + connection("in", "out", "sql", "exa") + "," + connection("sql", "exa", "out", "exa") + ","
				+ connection("out", "out", "END", "inp") + "],"
				+ "\"runTimeConfig\":{\"masterType\":\"merit-process\",\"driverCpu\":\"1\",\"driverMemory\":\"1\"}}";
	}

	private static String connection(String from, String fromPort, String to, String toPort) {
		return "{\"from_op\":\"" + from + "\",\"to_op\":\"" + to + "\",\"from_port\":\"" + fromPort + "\",\"to_port\":\"" + toPort + "\"}";
	}

	@Test
	public void flowsSavedAsOnlineServicesAnswerARow() throws Exception {
		String client = "sync" + System.nanoTime();
		String sk = clientCode(client);
		String flowId = newFlow("sync");
		awaitStatus(execute(flowId, syncFlow("sync")).get("exid").asText(), "FINISHED");

		// two published flows, each saved as an online service and started
		String[][] services = new String[2][];
		try {
			for (int i = 0; i < 2; i++) {
				String[] published = onlineService(flowId, "sync-" + i + "-" + System.nanoTime(), client);
				String publishId = published[0];
				services[i] = new String[] { published[1], published[2] };
				assertEquals(200, WebHarness.post("/mine/sync/operate", "flowId", publishId, "id", services[i][0], "status",
						"NONE", "mode", "SYNC_ON_LOCAL", "cpu", "1", "mem", "1").status);
				// one after the other: two services starting at once may both pick the first free port of their web UI
				int port = Integer.parseInt(services[i][1]);
				await("the service on " + port, () -> {
					try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
						return true;
					} catch (IOException e) {
						return false;
					}
				});
			}
			assertFalse(services[0][1].equals(services[1][1]));
			// each answers a row
			for (int i = 0; i < 2; i++) {
				JsonNode answer = json(WebHarness.post("/mine/sync/example/" + services[i][0], "sync-test-data-name", "rows",
						"sync-test-data-clientcode", client, "sync-test-data-skcode", sk, "x", String.valueOf(i + 3)));
				assertEquals(answer.toString(), "FINISHED", answer.get("status").asText());
				assertEquals(answer.toString(), 2 * (i + 3), answer.get("result").get(0).get("rows").get(0).get("y").asInt());
			}
		} finally {
			for (String[] service : services) {
				if (service != null) {
					WebHarness.post("/mine/publish/deleteService", "id", service[0]);
				}
			}
		}
	}

	/** A client code of the services' API (saved, so that the services let it in); its secret key. */
	static String clientCode(String client) {
		String api = "flowPublishServiceInvokeApi";
		String sk = WebHarness.post("/api/view/gen", "clientCode", client, "apiId", api).body;
		assertEquals("true", WebHarness.post("/api/view/saveCodeInfo", "apiId", api, "clientCode", client, "skCode", sk,
				"status", "1").body);
		return sk;
	}

	/** The flow published under this name and saved as an online service that lets the client in: publish id, service id, port. */
	static String[] onlineService(String flowId, String name, String client) throws IOException {
		JsonNode published = json(WebHarness.post("/mine/publish/savePublish", "flowId", flowId, "name", name, "sceneId", themeId));
		assertTrue(published.toString(), published.get("success").asBoolean());
		String publishId = published.get("data").get("id").asText();
		JsonNode saved = json(postJson("/mine/publish/saveService", "{\"name\":\"" + name + "\",\"themeId\":\"" + themeId
				+ "\",\"flowid\":\"" + publishId + "\"}"));
		assertTrue(saved.toString(), saved.get("status").asBoolean());
		JsonNode service = json(WebHarness.post("/mine/publish/listServiceByPublishObjId", "publishId", publishId)).get(0);
		assertEquals("sync", service.get("type").asText());
		WebHarness.post("/mine/publish/saveServiceAuth", "serviceid", service.get("id").asText(), "auths", client);
		return new String[] { publishId, service.get("id").asText(), service.get("servicePort").asText() };
	}

	@Test
	public void theReadKafkaNodesTestListsTheMessagesOfATopic() throws Exception {
		KafkaStreamTest.startBroker();
		try {
			String topic = "designer-" + System.nanoTime();
			Properties props = new Properties();
			props.put("bootstrap.servers", KafkaStreamTest.brokers());
			props.put("key.serializer", StringSerializer.class.getName());
			props.put("value.serializer", StringSerializer.class.getName());
			try (KafkaProducer<String, String> producer = new KafkaProducer<>(props)) {
				producer.send(new ProducerRecord<>(topic, "a,1"));
				producer.send(new ProducerRecord<>(topic, "b,2"));
			}
			JsonNode read = json(WebHarness.post("/readkafa/kafkatest", "brokers", KafkaStreamTest.brokers(), "topic", topic,
					"bias", "0", "tiemOut", "3000", "bEncrypt", "false", "passwordContent", "", "encrypt", "DES", "isBreak", "false"));
			assertEquals("[\"a,1\",\"b,2\"]", read.toString());
		} finally {
			KafkaStreamTest.stopBroker();
		}
	}

	@Test
	public void jobQueuesAreEdited() throws Exception {
		String suffix = "-" + System.nanoTime();
		String[] ids = new String[2];
		for (int i = 0; i < 2; i++) {
			JsonNode saved = json(WebHarness.post("/jobqueue/save", "queue", "{\"name\":\"q" + i + suffix + "\",\"code\":\"c" + i
					+ suffix + "\"}"));
			ids[i] = saved.get("data").get("id").asText();
		}
		try {
			for (int i = 0; i < 2; i++) {
				JsonNode edited = json(WebHarness.post("/jobqueue/edit", "queue", "{\"id\":\"" + ids[i] + "\",\"name\":\"r" + i
						+ suffix + "\",\"code\":\"c" + i + suffix + "\"}"));
				assertTrue(edited.toString(), edited.get("success").asBoolean());
				assertEquals("r" + i + suffix, db.queryForObject("select NAME from PF_TEMPO_MINE_JOB_QUEUE where ID = ?",
						String.class, ids[i]));
			}
			// the name of the other queue is taken
			JsonNode clash = json(WebHarness.post("/jobqueue/edit", "queue", "{\"id\":\"" + ids[1] + "\",\"name\":\"r0" + suffix
					+ "\",\"code\":\"c1" + suffix + "\"}"));
			assertEquals("队列名称已存在", clash.get("msg").asText());
		} finally {
			WebHarness.post("/jobqueue/remove", "ids", ids[0] + "," + ids[1]);
		}
	}

	@Test
	public void uploadedAlgorithmJarsJoinThePaletteAndRunInAFlow() throws Exception {
		String[] nodeIds = { "udatest" + System.nanoTime(), "udatest" + System.nanoTime() };
		String[] ids = new String[2];
		for (int i = 0; i < 2; i++) {
			JsonNode parsed = json(upload("/personal/uploadJar", "userFile", nodeIds[i] + ".jar",
					algorithmJar(nodeIds[i], "udatest.MarkerBehavior")));
			assertEquals(parsed.toString(), nodeIds[i], parsed.get("nodeId").asText());
			assertEquals("Marker", parsed.get("name").asText());
			String[] algorithm = { "nodeId", nodeIds[i], "subType", parsed.get("subType").asText(), "name",
					parsed.get("name").asText(), "remark", parsed.get("remark").asText(), "lang", parsed.get("lang").asText(),
					"baseResPath", parsed.get("baseResPath").asText(), "image", parsed.get("image").asText(), "jarPath",
					parsed.get("jarPath").asText() };
			assertEquals("true", json(WebHarness.post("/personal/saveOrUpdate", algorithm)).get("status").asText());
			// a second algorithm of the same id is refused
			assertEquals("false", json(WebHarness.post("/personal/saveOrUpdate", algorithm)).get("status").asText());
			for (JsonNode r : json(WebHarness.post("/personal/listOwnAlgorithm", "page", "1", "rows", "100")).get("rows")) {
				if (nodeIds[i].equals(r.get("nodeId").asText())) {
					ids[i] = r.get("id").asText();
				}
			}
			// its icon in the list of own algorithms
			WebHarness.Response own = WebHarness.get("/personal/image?id=" + ids[i]);
			assertEquals(own.toString(), 200, own.status);
			assertTrue(own.toString(), own.contentType != null && own.contentType.startsWith("image/png"));
			assertFalse(json(WebHarness.post("/mine/load")).get("alg").get("user_defined").has(nodeIds[i]));
			// published into the platform's lib folder
			assertEquals("true", WebHarness.post("/personal/publish", "id", ids[i]).body);
		}
		JsonNode palette = json(WebHarness.post("/mine/load")).get("alg").get("user_defined");
		assertTrue(palette.toString(), palette.has(nodeIds[0]) && palette.has(nodeIds[1]));
		assertEquals("udatest.MarkerBehavior", palette.get(nodeIds[0]).get("entry").asText());
		// its icon, from the published jar
		WebHarness.Response icon = WebHarness.get("/uda/icon?nodeId=" + nodeIds[0] + "&path=/" + nodeIds[0] + ".png");
		assertEquals(200, icon.status);
		assertTrue(icon.contentType, icon.contentType.startsWith("image/png"));

		File marker = new File(Files.createTempDirectory("uda").toFile(), "ran");
		String flowId = newFlow("uda");
		String exid = execute(flowId, flowJson("uda", "u1", nodeIds[0], "udatest.MarkerBehavior",
				"\"marker\":\"" + marker.getAbsolutePath() + "\"")).get("exid").asText();
		awaitStatus(exid, "FINISHED");
		assertTrue(marker.exists());

		// withdrawn: out of the palette again
		for (int i = 0; i < 2; i++) {
			assertEquals("true", WebHarness.post("/personal/publish", "id", ids[i]).body);
			assertFalse(json(WebHarness.post("/mine/load")).get("alg").get("user_defined").has(nodeIds[i]));
		}
	}

	@Test
	public void anAlgorithmJarWithoutADescriptionIsRead() throws Exception {
		String nodeId = "udatest" + System.nanoTime();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(bytes)) {
			entry(jar, "META-INF/resources/plugin_config.xml", ("<plugin><id>" + nodeId + "</id><type>user_defined</type><image>"
					+ nodeId + ".png</image><name>${" + nodeId + ".name}</name></plugin>").getBytes(StandardCharsets.UTF_8));
			entry(jar, "META-INF/resources/" + nodeId + "_zh_CN.properties", (nodeId + ".name=Marker\n").getBytes(StandardCharsets.ISO_8859_1));
		}
		JsonNode parsed = json(upload("/personal/uploadJar", "userFile", nodeId + ".jar", bytes.toByteArray()));
		assertEquals(parsed.toString(), "Marker", parsed.get("name").asText());
	}

	/**
	 * A user-defined algorithm jar as users build them: META-INF/resources/plugin_config.xml (one
	 * plugin), its names (&lt;id&gt;_zh_CN.properties), its icon, and the operator class, compiled
	 * here so that only the jar holds it.
	 */
	private static byte[] algorithmJar(String nodeId, String entry) throws IOException {
		File src = Files.createTempDirectory("uda-src").toFile();
		File java = new File(src, "udatest/MarkerBehavior.java");
		java.getParentFile().mkdirs();
		Files.write(java.toPath(), ("package udatest;\n"
				+ "public class MarkerBehavior extends " + AutoBehavior.class.getName() + " {\n"
				+ "  public void execute(" + Execution.class.getName() + " execution) throws Exception {\n"
				+ "    java.nio.file.Files.write(new java.io.File(getString(\"marker\")).toPath(), \"ran\".getBytes());\n"
				+ "    " + MineDataSet.class.getName() + " data = new " + MineDataSet.class.getName() + "();\n"
				+ "    data.setMeta(getMeta(\"metadata\"));\n"
				+ "    data.setData(org.apache.spark.sql.SparkSession.builder().getOrCreate().range(1).toDF(\"x\"));\n"
				+ "    setOutPortValue(\"out\", data);\n  }\n}\n").getBytes(StandardCharsets.UTF_8));
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-cp",
				System.getProperty("java.class.path"), "-d", src.getPath(), java.getPath()));
		ByteArrayOutputStream icon = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", icon);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(out)) {
			for (String folder : new String[] { "META-INF/", "META-INF/resources/", "udatest/" }) {
				jar.putNextEntry(new JarEntry(folder));
				jar.closeEntry();
			}
			entry(jar, "META-INF/resources/plugin_config.xml", ("<plugin><id>" + nodeId + "</id><type>user_defined</type>"
					+ "<category>user_defined</category><image>" + nodeId + ".png</image><entry>" + entry + "</entry>"
					+ "<name>${" + nodeId + ".name}</name><description>${" + nodeId + ".remark}</description><lang>java</lang>"
					+ "</plugin>").getBytes(StandardCharsets.UTF_8));
			entry(jar, "META-INF/resources/" + nodeId + "_zh_CN.properties",
					(nodeId + ".name=Marker\n" + nodeId + ".remark=writes a marker\n").getBytes(StandardCharsets.ISO_8859_1));
			entry(jar, "META-INF/resources/" + nodeId + ".png", icon.toByteArray());
			entry(jar, "udatest/MarkerBehavior.class", Files.readAllBytes(new File(src, "udatest/MarkerBehavior.class").toPath()));
		}
		return out.toByteArray();
	}

	private static void entry(JarOutputStream jar, String name, byte[] bytes) throws IOException {
		jar.putNextEntry(new JarEntry(name));
		jar.write(bytes);
		jar.closeEntry();
	}

	private static JsonNode json(WebHarness.Response r) throws IOException {
		assertEquals(r.toString(), 200, r.status);
		return JSON.readTree(r.body);
	}

	/** POST of a JSON body (@RequestBody) in the harness's session. */
	private static Reply postJson(String path, String body) throws IOException {
		return send("POST", path, "application/json;charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	/** POST of one file as multipart/form-data in the harness's session. */
	private static Reply upload(String path, String field, String fileName, byte[] content) throws IOException {
		String boundary = "----mine" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/java-archive\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(content);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return send("POST", path, "multipart/form-data; boundary=" + boundary, body.toByteArray());
	}

	private static Reply send(String method, String path, String contentType, byte[] body) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(WebHarness.baseUrl() + path).openConnection();
		con.setRequestMethod(method);
		if (body != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = con.getOutputStream()) {
				out.write(body);
			}
		}
		int status = con.getResponseCode();
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
			if (in != null) {
				in.transferTo(response);
			}
		}
		return new Reply(status, response.toByteArray());
	}

	/** Status and body of a response to postJson, upload or send. */
	private static final class Reply {
		final int status;
		final byte[] bytes;
		final String body;

		Reply(int status, byte[] bytes) {
			this.status = status;
			this.bytes = bytes;
			this.body = new String(bytes, StandardCharsets.UTF_8);
		}
	}

	private static JsonNode json(Reply r) throws IOException {
		assertEquals(r.body, 200, r.status);
		return JSON.readTree(r.body);
	}

	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 120000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			Thread.sleep(300);
		}
	}
}
