/*
 * Runs a node's embedded sub-process to train several models, then combines their fitted pipelines
 * into one voting regression model. It publishes that model and the transformed data on the node's
 * output ports. execute resets the shared buffers and calls buildModel to run the sub-process and
 * collect each returned Model with its insight. It then passes the pipelines to VotingOperator.
 * generateModelInsight reads the insightDataList filled by the last execute, so it only has
 * sub-model insights after execute has run.
 */
package com.valdarex.tempo.mine.cloud.regression.votingreg.behavior

import java.util

import javax.xml.parsers.SAXParserFactory

import com.valdarex.tempo.mine.cloud.regression.votingreg.VotingRegInsightData
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, Model}
import com.valdarex.tempo.mine.operator.impl.{ControlBehavior, ControlNodeImpl}
import com.valdarex.tempo.mine.operator.insight.InsightData
import com.valdarex.tempo.mine.operator.vectorutils.VectorSupport
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.server.executor.Executor
import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.tempo.algorithm.meta.voting.VotingOperator
import org.apache.spark.sql.Dataset
import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer
import scala.xml._
import scala.xml.transform.{RewriteRule, RuleTransformer}

class VotingRegBehavior extends ControlBehavior {
  /**
   * Filled by buildModel in the iteration order of the sub-process result's key set; the first
   * entry supplies the producer node id of the combined model.
   */
  var classifiers: ArrayBuffer[Model] = null
  var modelPorts: ArrayBuffer[String] = null
  var dataPorts: ArrayBuffer[String] = null
  /**
   * Insight of each sub-model, gathered by buildModel and attached to the combined model's
   * insight.
   */
  var insightDataList: util.ArrayList[InsightData] = new util.ArrayList[InsightData]()
  var insightdata: VotingRegInsightData = null

  def execute(execution: Execution): Unit = {
    // Reset on each run so models and insights from an earlier execution are not mixed into this
    // one.
    insightDataList = new util.ArrayList[InsightData]()
    classifiers = new ArrayBuffer[Model]()
    modelPorts = new ArrayBuffer[String]()
    dataPorts = new ArrayBuffer[String]()
    val currentNode = getNode().asInstanceOf[ControlNodeImpl]
    val inScopes = currentNode.getInScope()
    val outScopes = currentNode.getOutScope()
    val outTempScopes = currentNode.getProperties.get("allOutModelPort")
    // The property holds output port codes joined by '|', e.g. "m1|m2" becomes List("m1", "m2");
    // these become the sub-process outputs in buildModel.
    val tempOutScope: List[String] = outTempScopes.toString.split('|').toList
    val subProcessXML = currentNode.getContentXML()
    buildModel(subProcessXML, inScopes, tempOutScope.asJava)

    //获取输入数据集
    val port: String = inScopes.get(0)
    // Only the first input port's dataset is used to fit the vote; all dataset inputs reach the
    // sub-process through buildModel.
    val mineDs: MineDataSet = getInPortValue(port).asInstanceOf[MineDataSet]
    val vs = new VectorSupport(mineDs.getMeta())
    val data: Dataset[_] = mineDs.getData().asInstanceOf[Dataset[_]]
    val df = vs.getDf(data)
    val models: ArrayBuffer[PipelineModel] = classifiers.map(_.getData().asInstanceOf[PipelineModel])

    val voteType = getString("voteType")
    var isUsingVoting = true
    // Only "votep" turns voting off; any other value keeps isUsingVoting true.
    if (voteType.equals("votep")) {
      isUsingVoting = false
    }

    // The result tuple holds the combined pipeline, the transformed dataset and the name of the
    // column it adds, used in that order below.
    val modelPip = VotingOperator.votingOperator(df, models.toArray, isUsingVoting)

    //generate the regression model
    val nodeTypeId = this.getNode().getNodeConfigId
    val id = this.getNode().getId
    val model = new Model(nodeTypeId, id, modelPip._1)
    // Requires the sub-process to have returned at least one Model; with none, classifiers(0)
    // throws.
    model.setProducerNodeId(classifiers(0).getProducerNodeId())
    model.setProducerNodeLabel("vote回归算法")

    //generate the transform data after fit model
    val newData = new MineDataSet()
    newData.setData(vs.cleanDf(modelPip._2))
    var mcols = new util.ArrayList[String]()
    mcols.add(modelPip._3)
    newData.setMiddleColumns(mcols)
    newData.setMeta(mineDs.getMeta())
    insightdata = new VotingRegInsightData("model")
    insightdata.setInsightDataList(insightDataList)
    model.setInsightData(insightdata)
    // Ports whose code contains "model" receive the combined model; every other output port gets
    // the transformed dataset.
    outScopes.asScala.foreach(port => {
      if(port.contains("model"))
        setPortValue(port, model)
      else
        setPortValue(port, newData)
    })
  }

  /**
   * Only a port of type "model" gets the sub-model insights from the last execute; other ports get
   * an insight without that list.
   */
  override def generateModelInsight(execution: Execution, port: String): VotingRegInsightData = {
    insightdata = new VotingRegInsightData(port)
    val portType = getOutPortObjByCode(port).getType
    if (portType == "model") {
      insightdata.setInsightDataList(insightDataList)
    }
    insightdata
  }

  //生成Model的parma执行时用到
  def buildModel(subProcessXML: String, inScopes: util.List[String], outScopes: util.List[String]): Unit = {
    val inParam = new util.HashMap[String, Object]
    var outParam = new util.HashMap[String, Object]
    if (inScopes.size() > 0) {
      for (i <- 0 to inScopes.size() - 1) {
        val port = inScopes.get(i)
        val value = getInPortValue(port)
        value match {
          case c: MineDataSet => {
            // Each dataset input is passed on as a new MineDataSet with the same meta, built over
            // a fresh select("*") Dataset.
            val data = c.getData().asInstanceOf[Dataset[_]].select("*")
            val newData = new MineDataSet()
            newData.setData(data)
            newData.setMeta(c.getMeta())
            inParam.put(port, newData)
          }
          // Non-dataset inputs are not passed to the sub-process.
          case _ => {}
        }
      }
    }

    for (i <- 0 to outScopes.size() - 1) {
      val port = outScopes.get(i)
      // Each output port is put into outParam with a null value before the sub-process runs.
      outParam.put(port, null)
    }

    if (null != subProcessXML) {
      // parser without external entity or DTD loading
      val factory = SAXParserFactory.newInstance()
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
      val xml = XML.withSAXParser(factory.newSAXParser()).loadString(subProcessXML)
      val attrs = xml.attributes //could include subInsight
      // Gives every process element in the tree a subInsight attribute set to "off" before the XML
      // is serialized and executed.
      val rule = new RuleTransformer(new ProcessInsinght("insight"))
      val paramXml = rule.transform(xml)
      val subProcess: String = paramXml(0).toString()
      val result = Executor.excute(subProcess, inParam, outParam)
      if (null != result) {
        val keys = result.keySet()
        // Each result entry is sorted by type: Model values feed insightDataList, classifiers and
        // modelPorts, while anything else only records its key in dataPorts.
        for (i <- 0 to keys.size() - 1) {
          val key = keys.toArray.apply(i).asInstanceOf[String]
          val value = result.get(key)
          value match {
            case model: Model => {
              insightDataList.add(model.getInsightData())
              classifiers :+= model
              modelPorts :+= key
            }
            case _ => dataPorts :+= key
          }
        }
      }
    }
  }

}

/**
 * RuleTransformer applies this rule to each node; elements labeled "process" get subInsight set to
 * "off", replacing any existing value, and all other nodes are returned unchanged.
 */
class ProcessInsinght(name: String) extends RewriteRule {
  override def transform(n: Node): Seq[Node] = n match {
    case e: Elem if e.label == "process" => {
      val attrs = e.attributes
      val child = e.child
      val nattr = new UnprefixedAttribute("subInsight", "off", Null)
      e % nattr
    }
    case n => n
  }
}
