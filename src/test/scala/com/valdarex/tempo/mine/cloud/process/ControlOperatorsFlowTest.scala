package com.valdarex.tempo.mine.cloud.process

import com.valdarex.tempo.TestSpark
import com.valdarex.tempo.mine.FlowTestSupport
import com.valdarex.tempo.mine.FlowTestSupport.{OP, operatorFlowXml, runFlow}
import com.valdarex.tempo.mine.cloud.process.OperatorFlows.runOperator
import com.valdarex.tempo.mine.operator.datameta.MineDataSet
import org.dom4j.{DocumentHelper, Element}
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/** Control operators (multiply, subprocess) run in flows. */
class ControlOperatorsFlowTest {

  private val spark = TestSpark.session

  import spark.implicits._

  private val df = Seq((1, 2.0), (2, 3.0)).toDF("id", "v")

  @Test
  def multiplyCopiesTheInputToEveryOutPort(): Unit = {
    val run = runOperator("com.valdarex.tempo.mine.cloud.control.multiply.behavior.MultiplyBehavior",
      inputs = Seq(df), nodeType = "multiply", category = "branch", inPorts = Seq("in"),
      outPorts = Seq("exa1", "exa2")).assertFinished()
    val (first, second) = (run.out("exa1").asInstanceOf[MineDataSet], run.out("exa2").asInstanceOf[MineDataSet])
    assertNotSame(first, second)
    assertNotSame(first.getMeta, second.getMeta)
    Seq(first, second).foreach(d => assertEquals(Seq(1, 2), d.getData.select("id").as[Int].collect().toSeq))
  }

  @Test
  def subprocessRunsTheNestedFlowOnItsPorts(): Unit = {
    val root = DocumentHelper.parseText(operatorFlowXml(
      "com.valdarex.tempo.mine.cloud.control.subprocess.behavior.SubprocessBehavior", inputs = Seq(df),
      nodeType = "subprocess", category = "branch")).getRootElement
    val op = root.elements("operator").asScala.map(_.asInstanceOf[Element]).find(_.attributeValue("eid") == OP).get
    // the nested flow: START (the subprocess node's in port "exa") -> Spark SQL -> END (its out port "exa")
    val sub = op.addElement("process").addAttribute("pId", "sub").addAttribute("exeId", "sub-exe")
      .addAttribute("appName", "sub").addAttribute("analyseId", "sub")
    Seq("log", "status", "insight").foreach(c => sub.addElement("parameter")
      .addAttribute("key", c + "_service_url").addAttribute("value", FlowTestSupport.receiverUrl + "/" + c))
    sub.addElement("operator").addAttribute("eid", "START").addAttribute("type", "datamine")
    sub.addElement("operator").addAttribute("eid", "sql").addAttribute("type", "datamine")
      .addAttribute("category", "preprocess").addAttribute("nodeType", "sparksql")
      .addAttribute("entry", "com.valdarex.tempo.mine.cloud.dp.sparksql.behavior.SparkSqlBehavior")
      .addElement("parameter").addAttribute("key", "sqlExpression")
      .addAttribute("value", "SELECT id, v * 10 AS w FROM __THIS__")
    sub.addElement("operator").addAttribute("eid", "END").addAttribute("type", "END")
    Seq(("START", "exa", "sql", "exa"), ("sql", "exa", "END", "exa")).foreach { case (from, fromPort, to, toPort) =>
      sub.addElement("connect").addAttribute("from_op", from).addAttribute("from_port", fromPort)
        .addAttribute("to_op", to).addAttribute("to_port", toPort)
    }
    val out = runFlow(root.asXML()).assertFinished().dataset()
    assertEquals(Seq("1,20.0", "2,30.0"), out.collect().map(_.mkString(",")).toSeq)
  }
}
