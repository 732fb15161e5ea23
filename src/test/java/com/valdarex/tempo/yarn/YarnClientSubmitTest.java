package com.valdarex.tempo.yarn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.mine.FlowTestSupport;
import com.valdarex.tempo.mine.jobproxy.SparkSubmitterProxy;
import com.valdarex.tempo.mine.operator.Execution;
import com.valdarex.tempo.mine.operator.impl.AutoBehavior;
import com.valdarex.tempo.mine.server.yarncontrol.TempoMineYarnAppIdController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.junit.Test;

/**
 * The yarn-client mode: SparkSubmitterProxy writes the flow XML to the (local) "HDFS" folder and runs
 * $SPARK_HOME/bin/spark-submit --master yarn --deploy-mode client ... Executor spark-internal <xml>; the Spark
 * home here is the stand-in stubs/spark (SparkSubmit with a local master), its jars being this JVM's classpath.
 * While the job runs, its YARN application id is kept in the exeId's .tempoid file; the file goes when it ends.
 */
public class YarnClientSubmitTest {

	/** Waits "millis", then writes the file "marker" (in the spark-submit JVM). */
	public static class MarkerTestBehavior extends AutoBehavior {
		@Override
		public void execute(Execution execution) throws Exception {
			Thread.sleep(getLong("millis"));
			Files.write(new File(getString("marker")).toPath(), System.getProperty("spark.master").getBytes());
		}
	}

	public static File standInSparkHome() throws Exception {
		File home = Files.createTempDirectory("spark-home").toFile();
		new File(home, "bin").mkdirs();
		Files.createSymbolicLink(new File(home, "bin/spark-submit").toPath(),
				new File("stubs/spark/bin/spark-submit").getAbsoluteFile().toPath());
		// the jars of the Spark home: one jar whose manifest names this JVM's classpath
		File jars = new File(home, "jars");
		jars.mkdirs();
		List<String> urls = new ArrayList<>();
		for (String p : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (!p.isEmpty()) {
				urls.add(new File(p).getAbsoluteFile().toURI().toURL().toExternalForm());
			}
		}
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, String.join(" ", urls));
		new JarOutputStream(new FileOutputStream(new File(jars, "classpath.jar")), manifest).close();
		return home;
	}

	private static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 240000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			Thread.sleep(200);
		}
	}

	private static boolean posted(String status) {
		return scala.collection.JavaConverters.seqAsJavaList(FlowTestSupport.posts("status")).stream()
				.anyMatch(p -> status.equals(p.apply("status")));
	}

	@Test
	public void aYarnClientFlowRunsToFinishedThroughSparkSubmit() throws Exception {
		File dir = Files.createTempDirectory("yarn").toFile();
		LoadProperties.setPro("tempo_mine_yarn_hdfs_flow_xml_path", new File(dir, "flowXMLFiles").getPath());
		File marker = new File(dir, "marker");
		String exeId = "yarn-client-run";
		String xml = FlowTestSupport.prepare("<process exeId=\"" + exeId + "\" pId=\"yarnflow\" appName=\"yarnflow\">"
				+ "<operator eid=\"m\" type=\"dm_extend\" category=\"test\" nodeType=\"marker\" alias=\"m\" entry=\""
				+ MarkerTestBehavior.class.getName() + "\"><parameter key=\"millis\" value=\"3000\"/>"
				+ "<parameter key=\"marker\" value=\"" + marker.getAbsolutePath() + "\"/></operator>"
				+ "<operator eid=\"END\" type=\"END\"/>"
				+ "<connect from_op=\"m\" to_op=\"END\" from_port=\"out\" to_port=\"inp\"/>"
				+ "<parameter key=\"masterType\" value=\"yarn-client\"/><parameter key=\"driverMemory\" value=\"1\"/>"
				+ "</process>").asXML();

		SparkSubmitterProxy.submit(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "yarn-client",
				standInSparkHome().getPath(), null, null);
		File flowFile = new File(dir, "flowXMLFiles/yarnflow-" + exeId + ".xml");
		assertTrue(flowFile.exists());

		// what the platform keeps when the driver reports its application id
		await("the driver to start", () -> posted("STARTING") || posted("RUNNING") || posted("FINISHED"));
		TempoMineYarnAppIdController ids = new TempoMineYarnAppIdController(exeId);
		ids.mixYarnId(ApplicationId.newInstance(1500000000000L, 7));
		String saved = ids.extractYarnAppid();
		assertEquals("application_1500000000000_0007", ids.extrackYarnIdAll(saved));
		assertEquals("7", ids.extractYarnId(saved));

		await("FINISHED", () -> posted("FINISHED"));
		assertEquals("local[2]", new String(Files.readAllBytes(marker.toPath())));
		await("spark-submit to end", () -> !ids.isExistAppId());
		assertFalse(posted("FAILED"));
	}
}
