package com.valdarex.tempo.mine.jobproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.mine.FlowTestSupport;
import com.valdarex.tempo.mine.jobproxy.utils.ComputerMonitorUtil;
import com.valdarex.tempo.mine.operator.Execution;
import com.valdarex.tempo.mine.operator.impl.AutoBehavior;
import com.valdarex.tempo.mine.operator.log.MessageItem;
import com.valdarex.tempo.mine.operator.log.MessageRecorder;
import com.valdarex.tempo.mine.server.PluginRegistryTest;
import com.valdarex.tempo.utils.TempoFileResourceUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The embedded ("merit-process") mode: SparkSubmitterProxy.submit starts MineJobExecutor in a
 * child JVM (on this JVM's classpath, so the flow can use the test behaviour below), which runs
 * the flow file and reports to the loopback receiver; kill stops a long run.
 */
public class MineJobExecutorTest {

	/** Waits "millis", then writes the file "marker". */
	public static class SleepTestBehavior extends AutoBehavior {
		@Override
		public void execute(Execution execution) throws Exception {
			Thread.sleep(getLong("millis"));
			Files.write(new File(getString("marker")).toPath(), "done".getBytes());
		}
	}

	@BeforeClass
	public static void settings() {
		// the child's java (JAVA_HOME may be unset); the resource check is not under test here
		LoadProperties.setPro("tempo_mine_yarn_java_home", System.getProperty("java.home"));
		LoadProperties.setPro(ComputerMonitorUtil.CPU_THRESHOLD_KEY, "100");
		LoadProperties.setPro(ComputerMonitorUtil.MEM_THRESHOLD_KEY, "100");
		PluginRegistryTest.useMessageSource();
	}

	private static String flow(String exeId, long millis, File marker) {
		return FlowTestSupport.prepare("<process exeId=\"" + exeId + "\" appName=\"" + exeId + "\">"
				+ "<operator eid=\"s\" type=\"dm_extend\" category=\"test\" nodeType=\"sleep\" alias=\"s\" entry=\""
				+ SleepTestBehavior.class.getName() + "\"><parameter key=\"millis\" value=\"" + millis + "\"/>"
				+ "<parameter key=\"marker\" value=\"" + marker.getAbsolutePath() + "\"/></operator>"
				+ "<operator eid=\"END\" type=\"END\"/>"
				+ "<connect from_op=\"s\" to_op=\"END\" from_port=\"out\" to_port=\"inp\"/>"
				+ "<parameter key=\"masterType\" value=\"merit-process\"/><parameter key=\"driverCpu\" value=\"1\"/>"
				+ "<parameter key=\"driverMemory\" value=\"1\"/></process>").asXML();
	}

	private static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 180000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			Thread.sleep(200);
		}
	}

	private static boolean posted(String status) {
		return scala.collection.JavaConverters.seqAsJavaList(FlowTestSupport.posts("status")).stream().anyMatch(p -> status.equals(p.apply("status")));
	}

	@Test
	public void runsAFlowInAChildJvmAndKillStopsALongOne() throws Exception {
		File dir = Files.createTempDirectory("jobs").toFile();
		File quick = new File(dir, "quick");
		assertEquals(SparkSubmitterProxy.MERIT_PROCESS, SparkSubmitterProxy.submit(flow("quick-run", 0, quick), "merit-process"));
		await("FINISHED", () -> posted("FINISHED"));
		assertTrue(quick.exists());
		await("the child to end", () -> TempoJobProcessManager.getProcessesInAll("quick-run") == null);

		File slow = new File(dir, "slow");
		File pidFile = new File(TempoFileResourceUtils.getLogsDir(), "slow-run.pid");
		SparkSubmitterProxy.submit(flow("slow-run", 600000, slow), "merit-process");
		await("the long run to start", () -> posted("STARTING") && pidFile.exists());
		MineProcess run = TempoJobProcessManager.getProcessesInAll("slow-run");
		assertNotNull(run);
		SparkSubmitterProxy.kill("slow-run");
		assertTrue(run.getProcessInOs().waitFor(30, TimeUnit.SECONDS));
		assertFalse(pidFile.exists());
		assertFalse(slow.exists());
		assertFalse(posted("FINISHED"));
	}

	@Test
	public void aMessageWhoseFirstPostFailsIsPostedAgain() throws Exception {
		AtomicInteger posts = new AtomicInteger();
		HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		receiver.createContext("/log", ex -> { // an empty answer to the first post: it failed
			byte[] ok = posts.incrementAndGet() == 1 ? new byte[0] : "\"ok\"".getBytes();
			ex.sendResponseHeaders(200, ok.length == 0 ? -1 : ok.length);
			ex.getResponseBody().write(ok);
			ex.close();
		});
		receiver.start();
		MessageRecorder recorder = new MessageRecorder();
		new Thread(recorder).start();
		recorder.save(new MessageItem("http://127.0.0.1:" + receiver.getAddress().getPort() + "/log", new HashMap<>()));
		long deadline = System.currentTimeMillis() + 10000;
		while (posts.get() < 2 && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		recorder.stop();
		receiver.stop(0);
		assertEquals(2, posts.get());
	}
}
