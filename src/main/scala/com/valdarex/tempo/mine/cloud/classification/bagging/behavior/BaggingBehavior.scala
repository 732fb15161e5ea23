/*
 * Trains a nested sub-process several times on bootstrap samples of its inputs, then combines the
 * models it returns with BaggingOperator into one model and a scored dataset. execute reads the
 * parameters and resets the shared buffers, and buildModel calls train once per iteration. Each
 * train run fills classifiers, modelPorts, dataPorts and insightDataList from the sub-process
 * result, which execute then reads to set the output ports. ProcessInsinght marks every process
 * element with subInsight="on" before each run, and generateModelInsight reads insightDataList, so
 * it depends on execute having run first.
 */
package com.valdarex.tempo.mine.cloud.classification.bagging.behavior

import java.util

import com.valdarex.tempo.mine.cloud.classification.bagging.BaggingInsightData
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, Model}
import com.valdarex.tempo.mine.operator.impl.{ControlBehavior, ControlNodeImpl}
import com.valdarex.tempo.mine.operator.insight.InsightData
import com.valdarex.tempo.mine.operator.utils.FlowUtil
import com.valdarex.tempo.mine.operator.vectorutils.VectorSupport
import com.valdarex.tempo.mine.server.executor.Executor
import org.apache.spark.ml.tempo.algorithm.meta.bagging.BaggingOperator
import org.apache.spark.sql.Dataset

import scala.collection.mutable.ArrayBuffer
import scala.xml.{Elem, Node, Null, UnprefixedAttribute}
import java.util.{HashMap => JavaHashMap}
import scala.xml.transform.{RewriteRule, RuleTransformer}

class BaggingBehavior extends ControlBehavior{

  //BaggingModel聚合insight
  //将子流程model的insight数据进行累加
  var insightDataList = new util.ArrayList[InsightData]()

  /**
   * Every Model returned by any run is appended here, and the matching result key goes to
   * modelPorts, so a port returned by several runs appears once per run.
   */
  var classifiers: ArrayBuffer[Model] = null

  var modelPorts:ArrayBuffer[String] = null
  var dataPorts: ArrayBuffer[String] = null

  def execute(execution: Execution): Unit ={
    // sampleRatio is a percentage, so 80 becomes 0.8, the fraction passed to sample.
    val ratio = this.getDouble("sampleRatio")/100
    val seed = this.getLong("seed")
    val num = this.getInt("iter")

    // Reset before each execution so models and ports from an earlier call are not reused.
    insightDataList = new util.ArrayList[InsightData]()
    classifiers = new ArrayBuffer[Model]()
    modelPorts = new ArrayBuffer[String]()
    dataPorts = new ArrayBuffer[String]()

    //获取子流程的内容
    val currentNode = this.getNode.asInstanceOf[ControlNodeImpl]
    val inScopes = currentNode.getInScope
    val outScopes = currentNode.getOutScope
    val subProcessXML = currentNode.getContentXML
    buildModel(subProcessXML, inScopes, outScopes, num, ratio, seed, execution)

    // The first in-scope port must hold a MineDataSet; it is the data the combined model is
    // applied to.
    val port = inScopes.get(0)
    val mineDs = this.getInPortValue(port).asInstanceOf[MineDataSet]
    val vs = new VectorSupport(mineDs.getMeta)
    val data = mineDs.getData.asInstanceOf[Dataset[_]]
    val df = vs.getDf(data)

    //get the array[pipelinemodel]
    if(classifiers ==null || classifiers.length==0){
      // When no run produced a model, the input is passed through unchanged to every data port.
      val newData = new MineDataSet()
      newData.setData(mineDs.getData)
      newData.setMeta(mineDs.getMeta)

      for(port <- dataPorts){
        this.setPortValue(port, newData)
      }
    }
    else {
      // Each collected model's data must be a PipelineModel, or this cast throws.
      val models = classifiers.map(_.getData.asInstanceOf[org.apache.spark.ml.PipelineModel])

      // The first tuple element is the combined model and the second is the output data.
      val modelPip = BaggingOperator.baggingOperator(df, num, ratio, seed, models.toArray)

      //model
      val nodeTypeId = this.getNode.getNodeConfigId
      val id = this.getNode.getId
      val model = new Model(nodeTypeId, id, modelPip._1)
      // Producer and insight metadata are copied from the first collected classifier.
      model.setProducerNodeId(classifiers(0).getProducerNodeId)
      model.setInsightData(classifiers(0).getInsightData)
      model.setProducerNodeLabel(classifiers(0).getProducerNodeLabel)

      for (port <- modelPorts) {
        this.setPortValue(port, model)
      }

      //output data
      val newData = new MineDataSet()
      newData.setData(vs.cleanDf(modelPip._2))
      newData.setMeta(mineDs.getMeta)

      for (port <- dataPorts) {
        this.setPortValue(port, newData)
      }
    }
  }

  //创建模型训练以及训练的过程
  def buildModel(subProcessXML: String, inScopes:util.List[String], outScopes:util.List[String], num: Int, ratio: Double, seed: Long, execution: Execution): Unit ={
    //多次训练模型
    val nodeLabel = FlowUtil.getSubProcessChildNodeLabel(subProcessXML)
    // Iteration i samples with seed+i, so seed 7 and iter 3 use seeds 7, 8 and 9: runs differ but
    // reruns repeat.
    for(i <- 0 until num){
      //调用log展示
      val showLogs = new JavaHashMap[String, String]()
      // The logged count is 1-based.
      showLogs.put("times", (i+1).toString)
      showLogs.put("nodeName", this.getNode.getNodeLabel)
      showLogs.put("childNodeLabel", nodeLabel)
      execution.log(this.getNode.getId, "", "RUN-L010", "RUNNING", showLogs)
      train(subProcessXML, inScopes, outScopes, ratio, seed+i)
    }
  }

  def train(subProcessXML: String, inScopes:util.List[String], outScopes:util.List[String], ratio: Double, seed: Long): Unit ={
    val inParam = new JavaHashMap[String, Object]
    var outParam = new JavaHashMap[String, Object]

    //按比例有放回抽样，作为一个弱分类器
    if ( inScopes.size > 0) {
      for (i <- 0 to (inScopes.size - 1)) {
        val port = inScopes.get(i)
        val value = this.getInPortValue(port)
        // Only MineDataSet inputs are sampled and passed on; any other value gets no entry in
        // inParam.
        value match {
          case data: MineDataSet => {
            // Sampling is with replacement, so a row can appear more than once and the sample size
            // only approximates ratio times the row count.
            val sdata = data.getData.asInstanceOf[Dataset[_]].sample(true, ratio, seed)

            val newData = new MineDataSet
            newData.setData(sdata)
            newData.setMeta(data.getMeta)
            inParam.put(port, newData)
          }
          case _ =>
        }

      }
    }

    // Every output port is registered with a null value before the run.
    for (i <- 0 to (outScopes.size - 1)) {
      val port = outScopes.get(i)
      outParam.put(port, null)
    }

    if ( subProcessXML != null ){
      //为process节点添加subInsight="on"属性
      //解析时不允许DOCTYPE声明，避免外部实体
      val parserFactory = javax.xml.parsers.SAXParserFactory.newInstance()
      // Rejects any DOCTYPE so the sub-process XML cannot declare entities.
      parserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
      val xml = scala.xml.XML.withSAXParser(parserFactory.newSAXParser()).loadString(subProcessXML)
      val rule = new RuleTransformer(new ProcessInsinght("insight"))
      val paramXml = rule.transform(xml)
      val subProcess = paramXml(0).toString()

      val result = Executor.excute(subProcess, inParam, outParam)
      if (result != null){
        //n*(model, data)
        val keys = result.keySet()
        // Only the first model found in a run adds its insight, so insightDataList gains at most
        // one entry per iteration.
        var flag = false
        for(i <- 0 to (keys.size()-1)){
          val key = keys.toArray.apply(i).asInstanceOf[String]
          result.get(key) match {
            case value: Model =>{
              //insightDataList添加一个insight数据
              if( !flag ) {
                insightDataList.add(value.getInsightData)
                flag = true
              }

              classifiers :+=  value.asInstanceOf[Model]
              modelPorts :+= key
            }
            // Any non-Model result value, null included, makes its key a data port.
            case _ => {
              dataPorts :+= key
            }
          }
        }
      }
    }
  }

  /**
   * Model ports receive the accumulated insight list, and other ports receive an empty
   * BaggingInsightData.
   */
  override def generateModelInsight(execution: Execution, port: String):BaggingInsightData = {
    val insightdata = new BaggingInsightData(port)

    val node = this.getOutPortObjByCode(port)
    val portType = node.getType
    if(portType == "model" ) {
      insightdata.setInsightDataList(insightDataList)
    }

    insightdata
  }

}

/**
 * Rewrites each element labelled process and leaves every other node unchanged.
 */
class ProcessInsinght(name: String) extends RewriteRule {
  override def transform(n: Node): Seq[Node] = n match {
    case e: Elem if e.label == "process" => {
      val a = n.attributes
      val ns = n.child

      val nattr = new UnprefixedAttribute("subInsight", "on", Null)
      // % replaces any existing subInsight attribute instead of adding a second one.
      val e1 = e % nattr

      e1
    }
    case n => n
  }
}
