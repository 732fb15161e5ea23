package com.valdarex.tempo.mine.jobproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.mine.jobproxy.utils.ComputerMonitorUtil;
import com.valdarex.tempo.utils.TempoFileResourceUtils;
import com.valdarex.tempo.web.WebHarness;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * The job proxy's page data over HTTP: two flows run in the embedded mode (child JVMs) are listed
 * with their logs, and stopped through it.
 */
public class JobProxyWebTest {

	private static final ObjectMapper JSON = new ObjectMapper();

	private static String flow(String exeId) {
		return "<process exeId=\"" + exeId + "\" pId=\"" + exeId + "\" analyseId=\"a\" appName=\"" + exeId + "\" userName=\"admin\" locale=\"zh_CN\">"
				+ "<operator eid=\"s\" type=\"dm_extend\" category=\"test\" nodeType=\"sleep\" alias=\"s\" entry=\""
				+ MineJobExecutorTest.SleepTestBehavior.class.getName() + "\"><parameter key=\"millis\" value=\"600000\"/>"
				+ "<parameter key=\"marker\" value=\"" + new File(TempoFileResourceUtils.getLogsDir(), exeId + ".done") + "\"/></operator>"
				+ "<operator eid=\"END\" type=\"END\"/><connect from_op=\"s\" to_op=\"END\" from_port=\"out\" to_port=\"inp\"/>"
				+ "<parameter key=\"masterType\" value=\"merit-process\"/><parameter key=\"driverCpu\" value=\"1\"/>"
				+ "<parameter key=\"driverMemory\" value=\"1\"/><parameter key=\"log_service_url\" value=\"skip\"/>"
				+ "<parameter key=\"status_service_url\" value=\"skip\"/><parameter key=\"insight_service_url\" value=\"skip\"/></process>";
	}

	@Test
	public void listsTwoRunsWithTheirLogsAndStopsThem() throws Exception {
		WebHarness.start();
		LoadProperties.setPro("tempo_mine_yarn_java_home", System.getProperty("java.home"));
		LoadProperties.setPro(ComputerMonitorUtil.CPU_THRESHOLD_KEY, "100");
		LoadProperties.setPro(ComputerMonitorUtil.MEM_THRESHOLD_KEY, "100");
		String[] runs = { "proxy-run1-" + System.nanoTime(), "proxy-run2-" + System.nanoTime() };
		for (String run : runs) {
			SparkSubmitterProxy.submit(flow(run), "merit-process");
		}
		for (String run : runs) {
			// the child JVM has started (its pid file) and its log has begun
			await(run, () -> new File(TempoFileResourceUtils.getLogsDir(), run + ".pid").exists()
					&& new File(YarnLogger.buildStdOutFilePath(run)).length() + new File(YarnLogger.buildStdErrorFilePath(run)).length() > 0);
		}
		JsonNode listed = json(WebHarness.post("/processController/getAllProcesses"));
		assertTrue(listed.toString(), listed.get("status").asBoolean());
		for (String run : runs) {
			JsonNode p = listed.get("processes").get(run);
			assertEquals(listed.toString(), "MERIT_PROCESS " + run, p.get("jobType").asText() + " " + p.get("exeId").asText());
			JsonNode logs = json(WebHarness.post("/processController/getProcessLogs", "exeId", run));
			assertTrue(logs.toString(), logs.get("status").asBoolean());
			assertTrue(logs.toString(), (logs.get("stdOut").asText() + logs.get("stdError").asText()).length() > 0);
		}
		for (String run : runs) {
			assertEquals("true", WebHarness.post("/processController/kill", "pid", run).body);
			await(run + " to end", () -> TempoJobProcessManager.getProcessesInAll(run) == null);
		}
		JsonNode left = json(WebHarness.post("/processController/getAllProcesses")).get("processes");
		assertFalse(left.toString(), left.has(runs[0]) || left.has(runs[1]));
	}

	private static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 120000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			Thread.sleep(200);
		}
	}

	private static JsonNode json(WebHarness.Response response) throws Exception {
		assertEquals(response.toString(), 200, response.status);
		return JSON.readTree(response.body);
	}
}
