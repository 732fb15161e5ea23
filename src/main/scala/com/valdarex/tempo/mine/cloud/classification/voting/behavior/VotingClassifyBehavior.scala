package com.valdarex.tempo.mine.cloud.classification.voting.behavior

import java.util

import javax.xml.parsers.SAXParserFactory

import com.valdarex.tempo.mine.cloud.classification.voting.VotingClassifyInsightData
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, Model}
import com.valdarex.tempo.mine.operator.impl.{ControlBehavior, ControlNodeImpl}
import com.valdarex.tempo.mine.operator.insight.InsightData
import com.valdarex.tempo.mine.operator.vectorutils.VectorSupport
import com.valdarex.tempo.mine.server.executor.Executor
import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.tempo.algorithm.meta.voting.VotingOperator
import org.apache.spark.sql.Dataset

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer
import scala.xml._
import scala.xml.transform.{RewriteRule, RuleTransformer}

/**
  * 投票分类: runs its sub-process once on the input data and joins the classifiers it trains into
  * one model (VotingOperator): "vote" takes the majority class, "votep" the mean class probabilities.
  * The sub-process's model out ports are named by the property allOutModelPort ("m1|m2"); the node's
  * out ports whose code contains "model" get the joined model, the others the data it scores.
  */
class VotingClassifyBehavior extends ControlBehavior {
  var classifiers: ArrayBuffer[Model] = _
  var insightDataList: util.ArrayList[InsightData] = new util.ArrayList[InsightData]()

  def execute(execution: Execution): Unit = {
    insightDataList = new util.ArrayList[InsightData]()
    classifiers = new ArrayBuffer[Model]()
    val currentNode = getNode.asInstanceOf[ControlNodeImpl]
    val inScopes = currentNode.getInScope
    val modelScopes = currentNode.getProperties.get("allOutModelPort").toString.split('|').toList
    runSubProcess(currentNode.getContentXML, inScopes, modelScopes.asJava)

    val mineDs = getInPortValue(inScopes.get(0)).asInstanceOf[MineDataSet]
    val vs = new VectorSupport(mineDs.getMeta)
    val df = vs.getDf(mineDs.getData.asInstanceOf[Dataset[_]])
    val models = classifiers.map(_.getData.asInstanceOf[PipelineModel]).toArray
    val (pipeline, scored, middleColumn) = VotingOperator.votingOperator(df, models, getString("voteType") != "votep")

    val model = new Model(getNode.getNodeConfigId, getNode.getId, pipeline)
    model.setProducerNodeId(classifiers(0).getProducerNodeId)
    model.setProducerNodeLabel("vote分类算法")
    val insightData = new VotingClassifyInsightData("model")
    insightData.setInsightDataList(insightDataList)
    model.setInsightData(insightData)

    val newData = new MineDataSet()
    newData.setData(vs.cleanDf(scored))
    newData.setMiddleColumns(new util.ArrayList[String](util.Arrays.asList(middleColumn)))
    newData.setMeta(mineDs.getMeta)
    currentNode.getOutScope.asScala.foreach(port => setPortValue(port, if (port.contains("model")) model else newData))
  }

  override def generateModelInsight(execution: Execution, port: String): VotingClassifyInsightData = {
    val insightData = new VotingClassifyInsightData(port)
    if (getOutPortObjByCode(port).getType == "model") insightData.setInsightDataList(insightDataList)
    insightData
  }

  /** Runs the sub-process (its insights off) on copies of the input data and keeps the models it puts out. */
  def runSubProcess(subProcessXML: String, inScopes: util.List[String], outScopes: util.List[String]): Unit = {
    val inParam = new util.HashMap[String, Object]
    val outParam = new util.HashMap[String, Object]
    inScopes.asScala.foreach(port => getInPortValue(port) match {
      case c: MineDataSet =>
        val data = new MineDataSet()
        data.setData(c.getData.asInstanceOf[Dataset[_]].select("*"))
        data.setMeta(c.getMeta)
        inParam.put(port, data)
      case _ =>
    })
    outScopes.asScala.foreach(port => outParam.put(port, null))
    if (subProcessXML != null) {
      val factory = SAXParserFactory.newInstance()
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
      val xml = XML.withSAXParser(factory.newSAXParser()).loadString(subProcessXML)
      val insightOff = new RewriteRule {
        override def transform(n: Node): Seq[Node] = n match {
          case e: Elem if e.label == "process" => e % new UnprefixedAttribute("subInsight", "off", Null)
          case other => other
        }
      }
      val result = Executor.excute(new RuleTransformer(insightOff).transform(xml).head.toString, inParam, outParam)
      if (result != null) result.asScala.values.foreach {
        case model: Model =>
          insightDataList.add(model.getInsightData)
          classifiers += model
        case _ =>
      }
    }
  }
}
