package com.valdarex.tempo.mine.cloud.script

import com.valdarex.tempo.TestSpark
import com.valdarex.tempo.base.config.LoadProperties
import com.valdarex.tempo.base.util.PluginsEnvUtils
import com.valdarex.tempo.mine.base.config.MinePathConstantsUtils
import com.valdarex.tempo.mine.FlowTestSupport
import com.valdarex.tempo.mine.FlowTestSupport.{FlowRun, inputOperator, runFlow}
import org.dom4j.{DocumentHelper, Element}
import org.junit.Assert._
import org.junit.{BeforeClass, Test}

import scala.collection.JavaConverters._

object ScriptNodeFlowTest {

  /** Where the settings leave them unset: the JDK of this JVM (javac, child JVMs) and Debian's R. */
  @BeforeClass
  def settings(): Unit = {
    if (MinePathConstantsUtils.getJava_home == null) MinePathConstantsUtils.setJava_home(System.getProperty("java.home"))
    if (PluginsEnvUtils.getRHome == null) LoadProperties.setPro("tempo_r_home", "/usr/lib/R")
  }
}

/**
 * Script nodes in flows: each runs the node's code on the rows of its in port and hands its rows to
 * the next node. The Java and Scala code is compiled first as the designer's validation does it
 * (ScriptSession "java_cmd"/"scala_cmd" in debug mode), whose jar travels in the node's
 * "outParameter".
 */
class ScriptNodeFlowTest {

  private val spark = TestSpark.session

  import spark.implicits._

  private val df = Seq((1, "a"), (2, "b"), (3, "c")).toDF("x", "name")

  /** A process XML: test input "in" -> the nodes, in order -> END. */
  private def chain(nodes: (Element => Unit)*): String = {
    val root = DocumentHelper.createElement("process")
    root.add(DocumentHelper.parseText(inputOperator("in", df)).getRootElement.detach())
    var from = ("in", "out")
    nodes.zipWithIndex.foreach { case (node, i) =>
      val op = root.addElement("operator").addAttribute("eid", "n" + i).addAttribute("type", "datamine")
        .addAttribute("category", "script").addAttribute("alias", "n" + i)
      node(op)
      connect(root, from, ("n" + i, "exa"))
      from = ("n" + i, "exa")
    }
    root.addElement("operator").addAttribute("eid", "END").addAttribute("type", "END")
      .addAttribute("nodeType", "END").addAttribute("category", "END")
    connect(root, from, ("END", "inp"))
    root.addAttribute("flowIsView", "false").asXML()
  }

  private def connect(root: Element, from: (String, String), to: (String, String)): Unit =
    root.addElement("connect").addAttribute("from_op", from._1).addAttribute("from_port", from._2)
      .addAttribute("to_op", to._1).addAttribute("to_port", to._2)

  private def param(op: Element, key: String, value: String): Element =
    op.addElement("parameter").addAttribute("key", key).addAttribute("value", value)

  /** A script node as the designer saves it: its lines sorted by a prefix of `bit` digits. */
  private def script(nodeType: String, behavior: String, lang: String, lines: Seq[String],
                     outParameter: Map[String, AnyRef] = Map())(op: Element): Unit = {
    op.addAttribute("nodeType", nodeType).addAttribute("entry", "com.valdarex.tempo.mine.cloud.control." + behavior)
    param(op, "type", lang)
    param(op, "bit", "3")
    val list = op.addElement("list").addAttribute("key", "script")
    lines.zipWithIndex.foreach { case (line, i) => param(list, i.toString, f"$i%03d$line") }
    if (outParameter.nonEmpty) {
      val out = op.addElement("list").addAttribute("key", "outParameter")
      outParameter.foreach { case (k, v) => param(out, k, String.valueOf(v)) }
    }
  }

  private def sparkSql(sql: String)(op: Element): Unit = {
    op.addAttribute("nodeType", "sparksql")
      .addAttribute("entry", "com.valdarex.tempo.mine.cloud.dp.sparksql.behavior.SparkSqlBehavior")
    param(op, "sqlExpression", sql)
  }

  /** The designer's validation of Java or Scala code: compiles it and returns name, binary and clazz. */
  private def compile(lang: String, lines: Seq[String]): Map[String, AnyRef] = {
    val content = """[{"type":"dataset","code":"exa","meta":[""" + df.schema.fields.indices.map { i =>
      val f = df.schema.fields(i)
      s"""{"desc":"${f.name}","name":"${f.name}","type":"${if (i == 0) "INT" else "STRING"}","role":"regular"}"""
    }.mkString(",") + "]}]"
    val metas = MetaProducer.produce(content)
    val ports = MetaProducer.getInPorts(metas)
    val dialect = ScriptSession.build(lang).loadSource(lines.asJava).setInValues(ports, MetaProducer.getInValues(metas, ports))
      .loadMetas(content)
    dialect.putParameter("tryrun", java.lang.Boolean.FALSE)
    dialect.runAsDebug()
    dialect.quit()
    dialect.getParameters.asScala.filterKeys(Set("name", "binary", "clazz")).toMap
  }

  @Test
  def scriptNodesTransformRowsAndHandThemOn(): Unit = {
    val java = compile("java_cmd", Seq("Dataset<Row> df = getInPortDataset(\"exa\");",
      "setOutPortValue(\"exa\", df.withColumn(\"z\", col(\"y\").plus(1)));"))
    val scala = compile("scala_cmd", Seq("val df = getInPortDataset(\"exa\")",
      // a closure of the node's code runs on the executors
      "setOutPortValue(\"exa\", df.withColumn(\"w\", col(\"z\") * 2).filter(r => r.getAs[String](\"name\") != \"b\"))"))
    val run = runFlow(chain(
      script("pythonscript", "pythonscript.PythonScriptBehavior", "python", Seq("rows = inputs['exa']",
        "for row in rows:", "    row['y'] = row['x'] * 10", "outputs['exa'] = rows",
        "insight = 'python rows: %d' % len(rows)")),
      script("javacode", "javacode.JavaCodeBehavior", "java", Nil, java),
      script("scalascript", "scalascript.ScalaScriptBehavior", "scala", Nil, scala),
      script("rscript", "rscript.RscriptBehavior", "r", Seq("df <- inList[[\"exa\"]]", "df$v <- df$w + df$x",
        "setOutPort(\"exa\", df)")),
      sparkSql("SELECT name, v FROM __THIS__ ORDER BY name"))).assertFinished()
    // y = 10x, z = y + 1, w = 2z, v = w + x
    assertEquals(Seq("a,23", "c,65"), run.port("n4", "exa").asInstanceOf[com.valdarex.tempo.mine.operator.datameta.MineDataSet]
      .getData.collect().map(_.mkString(",")).toSeq)
    val insight = run.insights.collectFirst { case ("n0", i: ScriptInsightData) => i }.get
    assertEquals(Seq("python rows: 3", "python"), Seq(insight.getHtml, insight.getLang))
  }

  @Test
  def aScriptWithASyntaxErrorFailsTheFlowWithTheInterpretersMessage(): Unit = {
    def failed(nodeType: String, behavior: String, lang: String, line: String): FlowRun = {
      val run = runFlow(chain(script(nodeType, behavior, lang, Seq(line))))
      assertEquals("FAILED", run.status)
      run
    }
    val python = failed("pythonscript", "pythonscript.PythonScriptBehavior", "python", "y = = 1")
    assertTrue(python.error.getMessage, python.error.getMessage.contains("SyntaxError: invalid syntax"))
    val r = failed("rscript", "rscript.RscriptBehavior", "r", "y <- = 1")
    assertTrue(r.error.getMessage, r.error.getMessage.contains("unexpected '='"))
  }
}
