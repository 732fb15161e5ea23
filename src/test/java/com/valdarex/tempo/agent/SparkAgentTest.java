package com.valdarex.tempo.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdarex.tempo.mine.agent.SparkAgent;
import com.valdarex.tempo.mine.operator.MineSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;

/**
 * The spark-submit agent: a JVM started with -javaagent:<agent jar> (MANIFEST Premain-Class SparkAgent) runs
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

	/** The agent jar as the build makes it: the agent package and a MANIFEST naming SparkAgent. */
	private static File agentJar(File dir) throws Exception {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Premain-Class", SparkAgent.class.getName());
		File jar = new File(dir, "tempo-agent.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
			for (String name : new String[] { "SparkAgent", "SparkFileTransformer", "App" }) {
				String entry = "com/valdarex/tempo/mine/agent/" + name + ".class";
				out.putNextEntry(new JarEntry(entry));
				try (InputStream in = SparkAgent.class.getClassLoader().getResourceAsStream(entry)) {
					in.transferTo(out);
				}
				out.closeEntry();
			}
		}
		return jar;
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
		cmd.add("-javaagent:" + agentJar(dir).getPath());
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
