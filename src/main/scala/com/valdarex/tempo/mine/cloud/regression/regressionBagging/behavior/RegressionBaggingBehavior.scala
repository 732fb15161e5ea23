/*
 * Trains a regression bagging ensemble by running an embedded sub-process once per round. Each
 * round bootstraps the input datasets with its own seed, runs the sub-process XML through
 * Executor, and records the returned models and their output port names. execute resets that
 * shared state, then calls buildModel, which calls train once per round. It then hands the
 * collected PipelineModels to BaggingOperator over the first input port's data. The combined model
 * goes to every model port and the scored data to every data port, while generateModelInsight
 * later reads the insight list filled during training.
 */
package com.valdarex.tempo.mine.cloud.regression.regressionBagging.behavior

import java.util
import java.util.{ArrayList, Set}

import com.valdarex.tempo.mine.cloud.regression.regressionBagging.RegressionBaggingInsightData
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, Model}
import com.valdarex.tempo.mine.operator.impl.{ControlBehavior, ControlNodeImpl}
import com.valdarex.tempo.mine.operator.insight.InsightData
import com.valdarex.tempo.mine.operator.utils.FlowUtil
import com.valdarex.tempo.mine.operator.vectorutils.VectorSupport
import com.valdarex.tempo.mine.server.executor.Executor
import org.apache.spark.ml.feature.{MinMaxScalerModel, StandardScalerModel}
import org.apache.spark.ml.tempo.algorithm.dataprocess.regression.RegressionPreprocessModel
import org.apache.spark.ml.tempo.algorithm.meta.bagging.{BaggingModel, BaggingOperator}
import org.apache.spark.ml.PipelineModel
import org.apache.spark.sql.Dataset

import scala.collection.mutable.ArrayBuffer
import scala.xml.transform.{RewriteRule, RuleTransformer}
import scala.xml.{Elem, MetaData, Node, Null, UnprefixedAttribute, XML}

class RegressionBaggingBehavior extends ControlBehavior{
  /**
   * Shared between train, which appends to these, and execute, which reads them; execute replaces
   * all four at its start so a rerun does not keep an earlier run's rounds.
   */
  var insightDataList = new ArrayList[InsightData]
  var classifiers: ArrayBuffer[Model] = null
  var modelPorts:ArrayBuffer[String] = null
  var dataPorts:ArrayBuffer[String] = null
  def execute(execution: Execution): Unit = {
    // sampleRatio is a percentage, so 80 becomes 0.8 and is used as the expected sampling
    // fraction.
    val ratio = getDouble("sampleRatio")/100
    val seed = getLong("seed")
    val num = getInt("iter")

    insightDataList = new ArrayList[InsightData]
    classifiers = new ArrayBuffer[Model]()
    modelPorts = new ArrayBuffer[String]()
    dataPorts = new ArrayBuffer[String]()

    println(getNode.getClass.toString)

    val currentNode = getNode.asInstanceOf[ControlNodeImpl]
    val inScopes = currentNode.getInScope
    val outScopes = currentNode.getOutScope
    val subProcessXML = currentNode.getContentXML

    // Must run before the reads below, since it fills classifiers, modelPorts and dataPorts.
    buildModel(subProcessXML, inScopes, outScopes,num, ratio,seed,execution)

    // Only the first input port's dataset is scored by the ensemble, even when the sub-process
    // received several.
    val port = inScopes.get(0)
    val mineDs = getInPortValue(port).asInstanceOf[MineDataSet]
    val vs = new VectorSupport(mineDs.getMeta)
    val data = mineDs.getData.asInstanceOf[Dataset[_]]
    val df = vs.getDf(data)

    val models = classifiers.map(_.getData.asInstanceOf[PipelineModel]).toArray
    // The result pairs the fitted ensemble (_1) with the dataset it produced (_2).
    val modelPip = BaggingOperator.baggingOperator(df,num,ratio,seed,models)
    val nodeTypeId = this.getNode.getNodeConfigId
    val id = this.getNode.getId()

    val model = new Model(nodeTypeId,id,modelPip._1)
    // Producer and insight details come from the first round's model; with no collected model,
    // classifiers(0) throws.
    model.setProducerNodeId(classifiers(0).getProducerNodeId())
    model.setInsightData(classifiers(0).getInsightData())
    model.setProducerNodeLabel(classifiers(0).getProducerNodeLabel())
    // modelPorts gets one entry per model per round, so the same port can repeat and receives the
    // same model each time.
    modelPorts.foreach(port => this.setPortValue(port, model))

    val newData = new MineDataSet
    newData.setData(vs.cleanDf(modelPip._2))

    val model1 = modelPip._1.asInstanceOf[PipelineModel].stages(0).asInstanceOf[BaggingModel].models(0)
    newData.setMiddleColumns(getDsMiddleCols(model1))
    newData.setMeta(mineDs.getMeta)
    dataPorts.foreach(port => this.setPortValue(port, newData))
  }

  /**
   * Column list starts with stage 0's feature vector column; with exactly four stages, a stage-1
   * StandardScalerModel or MinMaxScalerModel adds its output column. Example: preprocess, scaler,
   * two more stages gives [featureVec, scalerOutput]; three stages gives only [featureVec].
   */
  def getDsMiddleCols(model: PipelineModel):util.ArrayList[String] = {
    val cols = new util.ArrayList[String]
    val stages = model.stages
    val procModel = stages(0).asInstanceOf[RegressionPreprocessModel]
    cols.add(procModel.getFeatureVec)
    if(stages.length==4){
      val tran = stages(1)
      if (tran.isInstanceOf[StandardScalerModel]) {
        val stdModel = tran.asInstanceOf[StandardScalerModel]
        cols.add(stdModel.getOutputCol)
      }
      else if (tran.isInstanceOf[MinMaxScalerModel]) {
        val stdModel = tran.asInstanceOf[MinMaxScalerModel]
        cols.add(stdModel.getOutputCol)
      }
    }
    cols
  }

  def buildModel(subProcessXML: String, inScopes: util.List[String], outScopes: util.List[String], num: Int,ratio:Double,seed:Long,execution: Execution): Unit = {
    val nodeLabel: String = FlowUtil.getSubProcessChildNodeLabel(subProcessXML)
    // Each round uses seed+i, so seed 7 with iter 3 samples with seeds 7, 8 and 9, giving
    // different but repeatable bootstraps.
    for (i <- 0 until num) {
      val showLogs = new util.HashMap[String, String]
      showLogs.put("times", (i + 1).toString)
      showLogs.put("nodeName", this.getNode.getNodeLabel)
      showLogs.put("childNodeLabel", nodeLabel)
      execution.log(this.getNode.getId, "", "RUN-L010", "RUNNING", showLogs)
      train(subProcessXML, inScopes, outScopes,ratio,seed+i)
    }
  }

  def train(subProcessXML: String, inScopes: util.List[String], outScopes: util.List[String],ratio:Double,seed:Long): Unit = {
    val inParam: util.HashMap[String, Object] = new util.HashMap[String, Object]
    val outParam: util.HashMap[String, Object] = new util.HashMap[String, Object]
    // 输入端口赋值
    if (inScopes.size > 0) {
      for (i <- 0 to inScopes.size() - 1) {
        val port: String = inScopes.get(i)
        val value: Object = this.getInPortValue(port).asInstanceOf[Object]
        // Inputs that are not MineDataSet are left out of inParam entirely.
        if (value.isInstanceOf[MineDataSet]) {
          val data = value.asInstanceOf[MineDataSet]
          // Sampling with replacement draws a bootstrap; the row count varies around ratio times
          // the input size.
          val sdata = data.getData.asInstanceOf[Dataset[_]].sample(true, ratio, seed)
          val newData = new MineDataSet
          newData.setData(sdata)
          newData.setMeta(data.getMeta)
          inParam.put(port, newData)
        }
      }
    }
    // 输出端口赋值
    for (i <- 0 to outScopes.size() - 1) {
      val port: String = outScopes.get(i)
      // Each output port is declared with a null value for Executor to fill.
      outParam.put(port, null)
    }
    if (subProcessXML != null) {
      val xml = XML.loadString(subProcessXML)
      // Marks every process element with subInsight="on" before execution.
      val rule = new RuleTransformer(new ProcessInsinght("insight"))
      val paramXml = rule.transform(xml)
      val subProcess = paramXml(0).toString()
      println("BaggingSubXML: "+subProcess)
      val result: util.Map[String, Object] = Executor.excute(subProcess, inParam, outParam)
      if (result != null) {
        val keys: Set[String] = result.keySet
        // Limits insightDataList to the first model found in each round's result, so it holds at
        // most one entry per round.
        var flag = false
        for (i <- 0 to keys.size() - 1) {
          val key: String = keys.toArray.apply(i).asInstanceOf[String]
          val value = result.get(key)
          if (value.isInstanceOf[Model]) {
            if(!flag){
              insightDataList.add(value.asInstanceOf[Model].getInsightData())
              flag = true
            }
            classifiers:+=value.asInstanceOf[Model]
            modelPorts:+=key
          }else{
            // Any non-Model value, including null, counts as a data port.
            dataPorts:+=key
          }
        }
      }
    }
  }

  override def generateModelInsight(execution: Execution, port: String): RegressionBaggingInsightData = {
    val insightdata = new RegressionBaggingInsightData(port)
    val portType: String = this.getOutPortObjByCode(port).getType
    // The insight list is attached only for ports of type "model"; other ports get an insight
    // object without it.
    if (portType.==("model")) insightdata.setInsightDataList(insightDataList)
    return insightdata
  }
}

// Adds subInsight="on" to every <process> element of the sub-process XML
class ProcessInsinght(name: String) extends RewriteRule {
  override def transform(n:Node): Seq[Node] = n match {
    case e: Elem if e.label =="process" =>
      val n:MetaData = e.attributes
      val child = e.child
      val nattr = new UnprefixedAttribute("subInsight", "on", Null)
      // Adds subInsight="on", or replaces an existing subInsight, while keeping the element's
      // children.
      e % nattr
    case n => n
  }
}
