package com.valdarex.tempo.mine.operator

import java.util

import com.valdarex.tempo.TestSpark
import com.valdarex.tempo.mine.operator.behavior.EndBehavior
import com.valdarex.tempo.mine.operator.datameta.Model
import com.valdarex.tempo.mine.operator.exception.ProcessAbortedException
import com.valdarex.tempo.mine.operator.impl.{AutoBehavior, ControlNodeImpl, ProcessImpl}
import org.com.valdarex.tempo.mine.process.behavior.ProcessBehavior
import org.junit.Assert._
import org.junit.{Before, Test}

import scala.collection.mutable.ArrayBuffer

object ProcessFlowTest {
  val trace = new ArrayBuffer[String]()
}

class SourceTestBehavior extends AutoBehavior {
  def execute(execution: Execution): Unit = {
    ProcessFlowTest.trace += getNode.getId
    setOutPortValue("out", new Model("source", "a"))
  }
}

class StepTestBehavior extends AutoBehavior {
  def execute(execution: Execution): Unit = {
    val node = getNode.asInstanceOf[ControlNodeImpl]
    ProcessFlowTest.trace += node.getId + node.getInScope + node.getOutScope
    setOutPortValue("out", new Model("step", getInPortValue("inp").asInstanceOf[Model].getData + "b"))
  }
}

class JoinTestBehavior extends AutoBehavior {
  def execute(execution: Execution): Unit = {
    val left = getInPortValue("left").asInstanceOf[Model].getData
    val right = getInPortValue("right").asInstanceOf[Model].getData
    ProcessFlowTest.trace += s"${getNode.getId}($left,$right)"
    setOutPortValue("out", new Model("join", s"$left$right"))
  }
}

class AbortingTestBehavior extends AutoBehavior {
  def execute(execution: Execution): Unit = {
    ProcessFlowTest.trace += getNode.getId
    getNode.getProcessDefinition.abort()
    setOutPortValue("out", new Model("source", "a"))
  }
}

class CheckingTestBehavior extends AutoBehavior {
  def execute(execution: Execution): Unit = {
    checkToAbort()
    ProcessFlowTest.trace += getNode.getId
  }
}

class ProcessFlowTest {

  @Before
  def setUp(): Unit = {
    TestSpark.session
    System.setProperty(MineSystem.FORCE_EXIT_PRO_NAME, "false")
    ProcessFlowTest.trace.clear()
  }

  private def start(variables: util.Map[String, Object]): ProcessBuilder = {
    Seq("log_service_url", "status_service_url", "insight_service_url").foreach(variables.put(_, "skip"))
    variables.put("appName", "flow")
    variables.put("analyseId", "a1")
    variables.put("isview", "true")
    val builder = new ProcessBuilder("p1")
    builder.createNode("p1", "PROCESS", "PROCESS", "flow", "PROCESS", variables).initial()
      .behavior(classOf[ProcessBehavior]).transition("A").end()
  }

  private def run(builder: ProcessBuilder, variables: util.Map[String, Object]): ProcessImpl = {
    builder.createNode("END", "END", "END", "END", "END").behavior(classOf[EndBehavior]).end()
    val process = builder.buildProcess().asInstanceOf[ProcessImpl]
    variables.forEach((k, v) => process.addVariable(k, v))
    process.run()
    process
  }

  @Test
  def runsNodesInOrderPassingPortsAndWaitingForJoin(): Unit = {
    val variables = new util.HashMap[String, Object]()
    val builder = start(variables)
    // A reaches the join J first, B (a control node by its config id) second.
    builder.createNode("A", "datamine", "dp", "A", "source").behavior(classOf[SourceTestBehavior])
      .transition("J", "out", "Out", "left", "Left").transition("B", "out", "Out", "inp", "In").end()
    builder.createNode("B", "datamine", "dp", "B", "subprocess").behavior(classOf[StepTestBehavior])
      .transition("J", "out", "Out", "right", "Right").end()
    builder.createNode("J", "datamine", "dp", "J", "join").behavior(classOf[JoinTestBehavior])
      .transition("END", "out", "Out", "inp", "In").end()
    val process = run(builder, variables)

    assertEquals(Seq("A", "B[inp][out]", "J(a,ab)"), ProcessFlowTest.trace)
    val desc = process.getExecutionImpl.getProcessInsightData.get("desc").asInstanceOf[util.Map[String, Object]]
    assertEquals("A,B,J", desc.get("nodeNames"))
  }

  @Test
  def abortStopsTheFlowAtTheNextCheck(): Unit = {
    val variables = new util.HashMap[String, Object]()
    val builder = start(variables)
    builder.createNode("A", "datamine", "dp", "A", "source").behavior(classOf[AbortingTestBehavior])
      .transition("C", "out", "Out", "inp", "In").end()
    builder.createNode("C", "datamine", "dp", "C", "check").behavior(classOf[CheckingTestBehavior])
      .transition("END", "out", "Out", "inp", "In").end()
    try {
      run(builder, variables)
      fail("an aborted flow must not finish")
    } catch {
      case e: ProcessAbortedException => assertEquals("p1", e.getProcessId)
    }
    assertEquals(Seq("A"), ProcessFlowTest.trace)
  }
}
