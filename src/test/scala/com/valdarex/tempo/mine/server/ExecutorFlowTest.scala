package com.valdarex.tempo.mine.server

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import com.valdarex.tempo.base.config.LoadProperties
import com.valdarex.tempo.mine.FlowTestSupport
import org.apache.commons.io.FileUtils
import org.junit.Assert._
import org.junit.{After, Before, Test}

import scala.collection.JavaConverters._

/**
 * The README's example flow (examples/iris-flow.xml: example data -> write file -> END) run by the
 * Executor, with its callbacks sent to the loopback receiver instead of "skip".
 */
class ExecutorFlowTest {
  private var savedHome: String = _
  private val out = Files.createTempDirectory("iris-out").toFile

  @Before
  def setUp(): Unit = {
    savedHome = LoadProperties.getPro("tempo_home")
    LoadProperties.setPro("tempo_home", new File("examples/tempo-home").getAbsolutePath)
  }

  @After
  def tearDown(): Unit = LoadProperties.setPro("tempo_home", savedHome)

  private def exampleFlow(fileName: String, exampleDataParameters: String = ""): String =
    new String(Files.readAllBytes(new File("examples/iris-flow.xml").toPath), StandardCharsets.UTF_8)
      .replaceAll("<parameter key=\"\\w+_service_url\" value=\"skip\"/>", "")
      .replace("examples/out/iris", new File(out, "iris").getAbsolutePath)
      .replace("\"iris.csv\"/>", "\"" + fileName + "\"/>" + exampleDataParameters)

  private def outputLines(): Seq[String] =
    new File(out, "iris").listFiles().filter(_.getName.startsWith("part-")).sortBy(_.getName)
      .flatMap(f => Files.readAllLines(f.toPath).asScala)

  @Test
  def readmeExampleRunsToFinishedAndWritesItsOutput(): Unit = {
    val run = FlowTestSupport.runExecutorMain(exampleFlow("iris.csv"))
    assertEquals(List("STARTING", "FINISHED"), run.statuses)
    val lines = outputLines()
    assertEquals("sepal_length,sepal_width,petal_length,petal_width,species", lines.head)
    assertEquals(151, lines.length)
    assertTrue(lines.contains("5.1,3.5,1.4,0.2,setosa"))
  }

  @Test
  def failingNodeEndsFailedWithItsErrorInTheLog(): Unit = {
    val run = FlowTestSupport.runFlow(exampleFlow("no-such-file.csv"))
    assertEquals("FAILED", run.status)
    assertNotNull(run.error)
    val failed = run.logs.map(_("message")).filter(_.contains("\"status\":\"FAILED\""))
    assertEquals(1, failed.size)
    assertTrue(failed.head, failed.head.contains("\"id\":\"n1\"") && failed.head.contains("no-such-file.csv"))
    assertFalse(new File(out, "iris").exists())
  }

  @Test
  def rerunFromANodeReadsItsInputFromTheCheckpoint(): Unit = {
    val checkpoint = Files.createTempDirectory("checkpoint").toFile.getAbsolutePath
    def flow(exampleData: String) = exampleFlow("iris.csv", "<parameter key=\"cachestatus\" value=\"opencache\"/>" + exampleData)
      .replace("<parameter key=\"masterType\"", "<parameter key=\"checkpointcache_save_rootpath\" value=\"" + checkpoint + "\"/><parameter key=\"masterType\"")
    assertEquals("FINISHED", FlowTestSupport.runFlow(flow("")).status)
    FileUtils.deleteDirectory(new File(out, "iris"))
    // the designer's "run from this node": the example data node is not run again
    val rerun = FlowTestSupport.runFlow(flow("<parameter key=\"isNeedExcute\" value=\"false\"/>"))
    assertEquals("FINISHED", rerun.status)
    assertFalse(rerun.logText, rerun.logs.exists(l => l("message").contains("\"id\":\"n1\"") && l("message").contains("RUN-L001")))
    assertEquals(151, outputLines().length)
  }

  @Test
  def sqlStatementTypedOnSeveralLinesRunsFromTheFlowFile(): Unit = {
    // example data -> Spark SQL (its statement on three lines) -> write file
    val sql = "<operator eid=\"sql\" type=\"datamine\" category=\"preprocess\" nodeType=\"sparksql\"" +
      " entry=\"com.valdarex.tempo.mine.cloud.dp.sparksql.behavior.SparkSqlBehavior\"><parameter key=\"sqlExpression\"" +
      " value=\"SELECT *&#10;FROM __THIS__&#10;WHERE species = 'setosa'\"/></operator>"
    val run = FlowTestSupport.runExecutorMain(exampleFlow("iris.csv").replace("<connect from_op=\"n1\" to_op=\"n2\" from_port=\"out\"",
      sql + "<connect from_op=\"n1\" to_op=\"sql\" from_port=\"out\" to_port=\"exa\"/><connect from_op=\"sql\" to_op=\"n2\" from_port=\"exa\""))
    assertEquals(run.logText, "FINISHED", run.status)
    assertEquals(51, outputLines().length)
  }
}
