package com.valdarex.tempo.mine.cloud.io

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.FlowTestSupport.{FlowRun, operatorFlowXml, runFlow}
import org.apache.spark.sql.DataFrame
import org.dom4j.DocumentHelper

/**
 * One input or output operator in a flow (FlowTestSupport's "test inputs -> operator -> END"), with the flow's
 * dataset insights off (`flowIsView="false"`) and flow-level `<parameter>`s (e.g. model_save_rootpath).
 */
object IoFlows {

  def run(entry: String, params: Map[String, String] = Map(), maps: Map[String, Map[String, String]] = Map(),
          inputs: Seq[DataFrame] = Nil, inPorts: Seq[String] = null, outPorts: Seq[String] = Seq("out"),
          nodeType: String = "operator", flowParams: Map[String, String] = Map()): FlowRun = {
    val root = DocumentHelper.parseText(operatorFlowXml(entry, params, inputs = inputs, nodeType = nodeType,
      category = "io", inPorts = inPorts, outPorts = outPorts, maps = maps)).getRootElement
    root.addAttribute("flowIsView", "false")
    flowParams.foreach { case (k, v) => root.addElement("parameter").addAttribute("key", k).addAttribute("value", v) }
    runFlow(root.asXML())
  }

  /** The designer's metadata list: "name|label|TYPE|role" by column position. */
  def metadata(columns: (String, String)*): Map[String, String] =
    columns.zipWithIndex.map { case ((name, tpe), i) => i.toString -> s"$name|$name|$tpe|regular" }.toMap

  /** The first MineException in the run's error chain. */
  def mineError(run: FlowRun): MineException =
    Iterator.iterate(run.error)(_.getCause).takeWhile(_ != null).collectFirst { case e: MineException => e }
      .getOrElse(throw new AssertionError(s"flow ended ${run.status} without a MineException: ${run.error}\n${run.logText}"))
}
