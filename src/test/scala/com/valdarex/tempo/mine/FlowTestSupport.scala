package com.valdarex.tempo.mine

import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import com.valdarex.tempo.TestSpark
import com.valdarex.tempo.mine.base.utils.MeritKeyUtils
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, Model}
import com.valdarex.tempo.mine.operator.impl.{AutoBehavior, ProcessImpl}
import com.valdarex.tempo.mine.operator.insight.InsightData
import com.valdarex.tempo.mine.operator.utils.WriteMessageUtils
import com.valdarex.tempo.mine.operator.{Execution, MineSystem}
import com.valdarex.tempo.mine.server.executor.Executor
import com.valdarex.tempo.mine.server.thrift.managers.ProcessesManager
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.types._
import org.dom4j.{DocumentHelper, Element}

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer

/**
 * Runs mining flows through the engine's own entry (the flow XML read by `Executor`, the
 * process built by `Executor.genProcess` and run as `Executor.rProcessExecute` runs it) in the
 * shared `TestSpark.session`, with the log, status and insight callbacks posted through the
 * engine's message recorder to a loopback HTTP receiver. The JVM is not exited
 * (`com.valdarex.tempo.force.exit=false`).
 *
 * One operator, "data made in the test -> the operator -> END":
 * {{{
 *   val run = FlowTestSupport.runOperator("com.x.FooBehavior", Map("k" -> "v"), inputs = Seq(df))
 *   run.assertFinished()
 *   val out = run.dataset()               // the DataFrame on the operator's out port "exa"
 * }}}
 * Each input DataFrame enters through a [[FlowTestInputBehavior]] node ("in0", "in1", ...) whose
 * out port "out" feeds the operator's in port `inPorts(i)` (default "exa"); the columns' meta
 * (name|label|type|role) is made from the schema, `roles` gives roles by column (e.g. "label").
 * Every out port in `outPorts` (default "exa") goes to END. Parameters: `params` become
 * `<parameter>`s, `lists` become `<list>`s keyed 0..n-1 (each value as the designer writes it,
 * fields joined by "|"), `maps` become `<list>`s with their own keys.
 * Several nodes: `runFlow(xml)` runs a whole `<process>` (the callback URLs, ids and appName are
 * added when absent); `inputOperator(id, df)` gives the `<operator>` of a test input node for it.
 * `runExecutorMain(xml)` runs it as `Executor.main <flow.xml>`; `receiverUrl`/`prepare`/`posts` serve
 * flows run elsewhere (e.g. in a child JVM).
 * The result [[FlowRun]]: `status` (last status posted: FINISHED/FAILED), `error`, the port
 * values (`port(node, code)`, `out`, `dataset`, `model`), the insights the engine kept
 * (`insights`), and what it posted (`statuses`, `logs`, `logText`, `insightPosts`).
 */
object FlowTestSupport {

  /** Id of the operator node in [[runOperator]] flows. */
  val OP = "op"

  /** The test's DataFrames, by the key their input node carries. */
  private[mine] val inputs = new ConcurrentHashMap[String, DataFrame]()
  private val counter = new AtomicInteger()

  private val posted = Map("log" -> ArrayBuffer[Map[String, String]](),
    "status" -> ArrayBuffer[Map[String, String]](), "insight" -> ArrayBuffer[Map[String, String]]())

  /** The loopback receiver of the engine's callbacks (`/log`, `/status`, `/insight`). */
  lazy val receiverUrl: String = {
    TestSpark.session
    System.setProperty(MineSystem.FORCE_EXIT_PRO_NAME, "false")
    WriteMessageUtils.init()
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    posted.keys.foreach { channel =>
      server.createContext("/" + channel, (ex: HttpExchange) => {
        val body = new String(ex.getRequestBody.readAllBytes(), StandardCharsets.UTF_8)
        val form = new java.util.HashMap[String, String]()
        body.split("&").filter(_.nonEmpty).foreach { kv =>
          val i = kv.indexOf('=')
          form.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"))
        }
        val params = MeritKeyUtils.decodeParamsWithPriKey(form).asInstanceOf[java.util.Map[AnyRef, AnyRef]]
        val buffer = posted(channel)
        buffer.synchronized(buffer += params.asScala.map { case (k, v) => String.valueOf(k) -> String.valueOf(v) }.toMap)
        val ok = "\"ok\"".getBytes(StandardCharsets.UTF_8)
        ex.sendResponseHeaders(200, ok.length)
        ex.getResponseBody.write(ok)
        ex.close()
      })
    }
    server.setExecutor(null)
    server.start()
    "http://127.0.0.1:" + server.getAddress.getPort
  }

  /** One finished or failed flow run. */
  case class FlowRun(status: String, error: Throwable, process: ProcessImpl, statuses: Seq[String],
                     logs: Seq[Map[String, String]], insightPosts: Seq[Map[String, String]]) {
    /** The value the engine stores on node `nodeId`'s out port `code` (MineDataSet, Model ...). */
    def port(nodeId: String, code: String): AnyRef =
      if (process == null || process.findActivity(nodeId) == null) null
      else process.findActivity(nodeId).getPortValue(nodeId + "." + code)

    def out(code: String = "exa"): AnyRef = port(OP, code)

    def dataset(code: String = "exa"): DataFrame = out(code).asInstanceOf[MineDataSet].getData

    def model(code: String = "model"): Model = out(code).asInstanceOf[Model]

    /** The insights the engine built, per node id. */
    def insights: Seq[(String, InsightData)] =
      if (process == null) Nil
      else process.getExecutionImpl.getInsightNodes.asScala.flatMap(n => n.getDatas.asScala.map(n.getId -> _))

    /** The log records' message and param JSON, one line each. */
    def logText: String = logs.map(l => l.getOrElse("message", "") + " " + l.getOrElse("param", "")).mkString("\n")

    def assertFinished(): FlowRun = {
      if (status != "FINISHED") {
        throw new AssertionError(s"flow ended $status: $error\n$logText", error)
      }
      this
    }
  }

  def runOperator(entry: String, params: Map[String, String] = Map(), lists: Map[String, Seq[String]] = Map(),
                  inputs: Seq[DataFrame] = Nil, nodeType: String = "operator", category: String = "datamine",
                  inPorts: Seq[String] = null, outPorts: Seq[String] = Seq("exa"),
                  roles: Map[String, String] = Map(), maps: Map[String, Map[String, String]] = Map()): FlowRun =
    runFlow(operatorFlowXml(entry, params, lists, inputs, nodeType, category, inPorts, outPorts, roles, maps))

  /** The flow [[runOperator]] runs: test inputs -> the operator -> END. */
  def operatorFlowXml(entry: String, params: Map[String, String] = Map(), lists: Map[String, Seq[String]] = Map(),
                      inputs: Seq[DataFrame] = Nil, nodeType: String = "operator", category: String = "datamine",
                      inPorts: Seq[String] = null, outPorts: Seq[String] = Seq("exa"),
                      roles: Map[String, String] = Map(), maps: Map[String, Map[String, String]] = Map()): String = {
    val ins = if (inPorts != null) inPorts else inputs.map(_ => "exa")
    val root = DocumentHelper.createElement("process")
    inputs.indices.foreach(i => root.add(parse(inputOperator("in" + i, inputs(i), roles))))
    val op = operator(root, OP, nodeType, category, entry)
    params.foreach { case (k, v) => parameter(op, k, v) }
    lists.foreach { case (k, vs) => list(op, k, vs.indices.map(i => i.toString -> vs(i))) }
    maps.foreach { case (k, m) => list(op, k, m.toSeq) }
    operator(root, "END", "END", "END", null)
    inputs.indices.foreach(i => connect(root, "in" + i, "out", OP, ins(i)))
    outPorts.foreach(p => connect(root, OP, p, "END", "inp"))
    root.asXML()
  }

  /** The `<operator>` of a test input node that puts `df` on its out port "out". */
  def inputOperator(id: String, df: DataFrame, roles: Map[String, String] = Map()): String = {
    val key = "input-" + counter.incrementAndGet()
    inputs.put(key, df)
    val op = operator(DocumentHelper.createElement("process"), id, "testinput", "dm_data",
      classOf[FlowTestInputBehavior].getName)
    parameter(op, "inputKey", key)
    list(op, "metadata", df.schema.fields.zipWithIndex.map { case (f, i) =>
      i.toString -> Seq(f.name, f.name, metaType(f.dataType), roles.getOrElse(f.name, "regular")).mkString("|")
    })
    op.detach().asXML()
  }

  /** Runs a `<process>` flow XML through the Executor. */
  def runFlow(xml: String): FlowRun = {
    val root = prepare(xml)
    var process: ProcessImpl = null
    var error: Throwable = null
    try {
      process = Executor.genProcess(root, null, null)
      process.run()
      ProcessesManager.remove(root.attributeValue("exeId"))
    } catch {
      case e: Throwable => error = e
    }
    collect(process, error)
  }

  /** Runs a flow XML as `Executor.main <flow.xml>` does (no port values in the result). */
  def runExecutorMain(xml: String): FlowRun = {
    val file = java.io.File.createTempFile("flow", ".xml")
    file.deleteOnExit()
    java.nio.file.Files.write(file.toPath, prepare(xml).asXML().getBytes(StandardCharsets.UTF_8))
    Executor.main(Array(file.getPath))
    collect(null, null)
  }

  /**
   * The flow XML with the ids, appName and the receiver's callback URLs added where absent, as
   * runFlow runs it; it clears what the receiver holds.
   */
  def prepare(xml: String): Element = {
    val url = receiverUrl
    val root = DocumentHelper.parseText(xml).getRootElement
    val n = counter.incrementAndGet()
    Seq("exeId" -> ("test-exe-" + n), "pId" -> ("test-flow-" + n), "analyseId" -> "test-analyse",
      "appName" -> ("test-flow-" + n), "userName" -> "test", "locale" -> "zh_CN").foreach { case (k, v) =>
      if (root.attributeValue(k) == null) root.addAttribute(k, v)
    }
    val given = root.elements("parameter").asScala.map(_.asInstanceOf[Element].attributeValue("key")).toSet
    posted.keys.foreach { channel =>
      if (!given(channel + "_service_url")) parameter(root, channel + "_service_url", url + "/" + channel)
    }
    posted.values.foreach(b => b.synchronized(b.clear()))
    root
  }

  /** What the receiver got on a channel ("log", "status" or "insight") since the last prepare. */
  def posts(channel: String): List[Map[String, String]] = posted(channel).synchronized(posted(channel).toList)

  private def collect(process: ProcessImpl, error: Throwable): FlowRun = {
    // The end of a flow (MineSystem.exit) has sent what the recorder held.
    val statuses = posts("status").map(_.getOrElse("status", null))
    FlowRun(statuses.lastOption.orNull, error, process, statuses, posts("log"), posts("insight"))
  }

  private def metaType(t: DataType): String = t match {
    case IntegerType | ShortType | ByteType => "INT"
    case LongType => "LONG"
    case DoubleType | _: DecimalType => "DOUBLE"
    case FloatType => "FLOAT"
    case TimestampType | DateType => "TIMESTAMP"
    case _ => "STRING"
  }

  private def parse(xml: String): Element = DocumentHelper.parseText(xml).getRootElement.detach().asInstanceOf[Element]

  private def operator(root: Element, id: String, nodeType: String, category: String, entry: String): Element = {
    val op = root.addElement("operator").addAttribute("eid", id).addAttribute("type", if (id == "END") "END" else "datamine")
      .addAttribute("category", category).addAttribute("nodeType", nodeType).addAttribute("alias", id)
    if (entry != null) op.addAttribute("entry", entry)
    op
  }

  private def parameter(el: Element, key: String, value: String): Unit =
    el.addElement("parameter").addAttribute("key", key).addAttribute("value", value)

  private def list(el: Element, key: String, entries: Seq[(String, String)]): Unit = {
    val l = el.addElement("list").addAttribute("key", key)
    entries.foreach { case (k, v) => parameter(l, k, v) }
  }

  private def connect(root: Element, from: String, fromPort: String, to: String, toPort: String): Unit =
    root.addElement("connect").addAttribute("from_op", from).addAttribute("to_op", to)
      .addAttribute("from_port", fromPort).addAttribute("from_port_label", fromPort)
      .addAttribute("to_port", toPort).addAttribute("to_port_label", toPort)
}

/** Test input node: puts the DataFrame that FlowTestSupport keeps under "inputKey" on port "out". */
class FlowTestInputBehavior extends AutoBehavior {
  def execute(execution: Execution): Unit = {
    val data = new MineDataSet
    data.setMeta(getMeta("metadata"))
    data.setData(FlowTestSupport.inputs.get(getString("inputKey")))
    setOutPortValue("out", data)
  }
}
