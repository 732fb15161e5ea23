package com.valdarex.tempo.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valdarex.tempo.mine.base.config.MinePathConstantsUtils;
import com.valdarex.tempo.mine.operator.MineSystem;
import com.valdarex.tempo.mine.server.sync.manager.YarnServiceMamager;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The spark-submit agent: a JVM started with -javaagent:<the build's agent jar> (Premain-Class SparkAgent) runs
 * SparkSubmit; the patched SparkSubmit.main starts the LocalYarnBridgeProxy on tempo.sync.port before the
 * submission, and the patched MineSystem.exit closes it.
 */
public class SparkAgentTest {

	/** The application spark-submit runs: reports the proxy's port before and after MineSystem.exit. */
	public static class Probe {
		public static void main(String[] args) throws Exception {
			int port = Integer.parseInt(args[0]);
			System.out.println(awaitListening(port, true) ? "PROXY_UP" : "PROXY_NOT_UP");
			MineSystem.exit(false);
			System.out.println(awaitListening(port, false) ? "PROXY_DOWN" : "PROXY_NOT_DOWN");
		}

		private static boolean awaitListening(int port, boolean listening) throws InterruptedException {
			for (int i = 0; i < 100; i++) {
				boolean open;
				try (Socket s = new Socket("127.0.0.1", port)) {
					open = true;
				} catch (Exception e) {
					open = false;
				}
				if (open == listening) {
					return true;
				}
				Thread.sleep(200);
			}
			return false;
		}
	}

	/** Looks for the agent jar as the YARN sync service does: in <spark home>/tempo/jars. */
	private static class AgentLookup extends YarnServiceMamager {
		static String find() {
			return findAgentPath();
		}
	}

	@Test
	public void agentStartsAndClosesTheYarnBridgeProxyAroundASubmission() throws Exception {
		File dir = Files.createTempDirectory("agent").toFile();
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		List<String> cmd = new ArrayList<>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			if (arg.startsWith("--add-opens")) {
				cmd.add(arg);
			}
		}
		// the jar the build makes (target/tempo/jars), found where YarnServiceMamager looks with target as Spark home
		String sparkHome = MinePathConstantsUtils.getSpark_home();
		MinePathConstantsUtils.setSpark_home(new File("target").getAbsolutePath());
		String agent = AgentLookup.find();
		MinePathConstantsUtils.setSpark_home(sparkHome);
		assertNotNull("the build's agent jar, where YarnServiceMamager looks for it", agent);
		cmd.add("-javaagent:" + agent);
		cmd.add("-Dtempo.sync.port=" + port);
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add("org.apache.spark.deploy.SparkSubmit");
		for (String arg : new String[] { "--master", "local[1]", "--class", Probe.class.getName(), "spark-internal",
				String.valueOf(port) }) {
			cmd.add(arg);
		}
		File log = new File(dir, "submit.log");
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
		assertTrue(p.waitFor(180, TimeUnit.SECONDS));
		String out = new String(Files.readAllBytes(log.toPath()));
		assertEquals(out, 0, p.exitValue());
		assertTrue(out, out.contains("=============Spark Agent=============="));
		assertTrue(out, out.contains("PROXY_UP"));
		assertTrue(out, out.contains("PROXY_DOWN"));
	}
}
