package com.valdarex.tempo.mine.cloud.process

import com.valdarex.tempo.mine.FlowTestSupport.{FlowRun, operatorFlowXml, runFlow}
import org.apache.spark.sql.DataFrame
import org.dom4j.DocumentHelper

/**
  * FlowTestSupport.runOperator with the flow's dataset insights (the platform's column statistics of
  * every port) switched off by `flowIsView="false"`, so these tests pay only for the operators.
  */
object OperatorFlows {

  def runOperator(entry: String, params: Map[String, String] = Map(), inputs: Seq[DataFrame] = Nil,
                  nodeType: String = "operator", category: String = "datamine", inPorts: Seq[String] = null,
                  outPorts: Seq[String] = Seq("exa"), maps: Map[String, Map[String, String]] = Map()): FlowRun = {
    val root = DocumentHelper.parseText(operatorFlowXml(entry, params, inputs = inputs, nodeType = nodeType,
      category = category, inPorts = inPorts, outPorts = outPorts, maps = maps)).getRootElement
    runFlow(root.addAttribute("flowIsView", "false").asXML())
  }
}
