package com.valdarex.tempo.mine.cloud.script

import java.io.File
import java.nio.charset.StandardCharsets

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.valdarex.tempo.mine.base.config.MinePathConstantsUtils
import com.valdarex.tempo.web.WebHarness
import org.apache.commons.io.FileUtils
import org.junit.Assert._
import org.junit.{BeforeClass, Test}

object ScriptControllerWebTest {
  @BeforeClass
  def settings(): Unit = ScriptNodeFlowTest.settings()
}

/**
 * The script editor's service (/mine/cloud/script/...) over HTTP: validation runs the node's code on
 * generated rows of the in ports' columns and answers the out ports' columns, or the interpreter's
 * error; the examples come from TEMPO_HOME/appdata/scriptcode/<language>.
 */
class ScriptControllerWebTest {

  private val content = """[{"type":"dataset","code":"exa","meta":[""" +
    """{"desc":"x","name":"x","type":"INT","role":"regular"},{"desc":"name","name":"name","type":"STRING","role":"regular"}]}]"""

  private def validate(lang: String, script: String*): JsonNode = {
    val r = WebHarness.post("/mine/cloud/script/validate", "lang", lang, "content", content,
      "script", script.mkString("\n"), "tryrun", "true", "tempUploadInfo", "")
    assertEquals(r.toString, 200, r.status)
    new ObjectMapper().readTree(r.body)
  }

  private def columns(result: JsonNode): Map[String, String] = {
    val attrs = result.path("outMetas").path("exa").path("attributes")
    val names = attrs.fieldNames()
    Iterator.continually(names).takeWhile(_.hasNext).map(_.next()).map(n => n -> attrs.path(n).path("type").asText()).toMap
  }

  @Test
  def validationAnswersTheOutPortsColumnsOrTheError(): Unit = {
    val python = validate("python", "rows = inputs['exa']", "for row in rows:", "    row['y'] = row['x'] * 0.5",
      "outputs['exa'] = rows")
    assertTrue(python.toString, python.path("status").asBoolean())
    assertEquals(Map("x" -> "INT", "name" -> "STRING", "y" -> "DOUBLE"), columns(python))

    // compiled with javac and tried in a child JVM; the jar comes back for the node's outParameter
    val java = validate("java", "Dataset<Row> df = getInPortDataset(\"exa\");",
      "setOutPortValue(\"exa\", df.withColumn(\"z\", lit(1L)));")
    assertTrue(java.toString, java.path("status").asBoolean())
    assertEquals("LONG", columns(java)("z"))
    assertTrue(java.path("parameter").path("clazz").asText().startsWith("SparkScriptUuid"))
    assertFalse(java.path("parameter").path("binary").asText().isEmpty)

    // R runs in the Rserve session on 127.0.0.1:6311
    val r = validate("r", "df <- inList[[\"exa\"]]", "df$y <- df$x * 2", "setOutPort(\"exa\", df)")
    assertEquals(Map("x" -> "INT", "name" -> "STRING", "y" -> "DOUBLE"), columns(r))

    val sql = validate("sparksql", "select x, upper(name) as big from __THIS__")
    assertEquals(Map("x" -> "INT", "big" -> "STRING"), columns(sql))

    val failed = validate("python", "outputs['exa'] = 1 / 0")
    assertFalse(failed.path("status").asBoolean())
    assertTrue(failed.toString, failed.path("message").asText().contains("ZeroDivisionError: division by zero"))
  }

  @Test
  def examplesAndDemoAreServed(): Unit = {
    val dir = new File(MinePathConstantsUtils.getTempoHome, "appdata/scriptcode/python")
    val example = new File(dir, "pass-through-test.py")
    FileUtils.writeStringToFile(example, "outputs['exa'] = inputs['exa']\n", StandardCharsets.UTF_8)
    try {
      val list = new ObjectMapper().readTree(WebHarness.post("/mine/cloud/script/listexamples", "type", "python").body)
      assertTrue(list.toString, list.path("files").toString.contains("\"pass-through-test.py\""))
      val code = new ObjectMapper().readTree(WebHarness.post("/mine/cloud/script/getcontent", "type", "python",
        "name", "pass-through-test.py").body)
      assertEquals("outputs['exa'] = inputs['exa']", code.path("content").asText())
      // a name outside the examples folder is not read
      val outside = new ObjectMapper().readTree(WebHarness.post("/mine/cloud/script/getcontent", "type", "python",
        "name", "../../../../etc/hostname").body)
      assertTrue(outside.toString, outside.path("content").isMissingNode)
    } finally {
      FileUtils.deleteQuietly(example)
    }
    assertTrue(WebHarness.post("/mine/cloud/script/getDemoContent").body.contains("setOutPortValue"))
  }
}
