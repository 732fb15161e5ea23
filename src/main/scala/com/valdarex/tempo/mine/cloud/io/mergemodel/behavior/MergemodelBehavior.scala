/*
 * Merges the text-mining models arriving on a node's "model" input ports into one model and
 * publishes it on the node's model output port. execute gathers each incoming model's insight data
 * and first pipeline stage into two shared buffers, then loads those stages into a TextModelMerge
 * and fits a one-stage pipeline. The fitted model is wrapped with an LdaInsightData built from the
 * buffers. generateModelInsight reads the same buffers later, so it reflects only what execute has
 * already collected.
 */
package com.valdarex.tempo.mine.cloud.io.mergemodel.behavior

import com.valdarex.tempo.mine.cloud.io.mergemodel.LdaInsightData
import com.valdarex.tempo.mine.operator.{Execution, Transition}
import com.valdarex.tempo.mine.operator.datameta.Model
import com.valdarex.tempo.mine.operator.impl.{AutoBehavior, NodeImpl}
import com.valdarex.tempo.mine.operator.insight.InsightData
import org.apache.spark.ml.{Pipeline, PipelineModel}
import org.apache.spark.ml.tempo.algorithm.textmining.model.{TextMinModel, TextModelMerge}
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.types.{DoubleType, StructField, StructType}

import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer

class MergemodelBehavior extends AutoBehavior{
  /**
   * Holds the first stage of each incoming model, index-aligned with insightDataList because both
   * are appended in the same step.
   */
  var modelDataList = ArrayBuffer[AnyRef]()
  var insightDataList = ArrayBuffer[AnyRef]()

  /**
    * 模型执行时调用方法
    *
    * @param execution 参数集合
    */
  override def execute(execution: Execution): Unit = {
    val incomingTransitions = getNode.getIncomingTransitions.toArray()
    incomingTransitions.foreach(x => {
      val transition = x.asInstanceOf[Transition]
      val port = transition.getTargetPort
      val nodeId = node.getId
      val source = transition.getSource.asInstanceOf[NodeImpl]

      // Strips the node id and one separator character from the target port name, e.g. node id
      // "n7" and port "n7_in1" give "in1".
      val portCode = port.substring(nodeId.length + 1)
      val portType = getInPortObjByCode(portCode).getType
      val portData = getInPortValue(portCode)
      // Only inputs whose port type is "model" contribute; other inputs are ignored.
      if (portType == "model"){
        insightDataList.append(portData.asInstanceOf[Model].getInsightData())
        modelDataList.append(portData.asInstanceOf[Model].getData().asInstanceOf[PipelineModel].stages.head)
      }
    })
    var obj = Array[TextMinModel]()
    modelDataList.map(x => {
      obj :+= x.asInstanceOf[TextMinModel]
    }
    )
    val tmm = new TextModelMerge("TextModelMerge")
    tmm.insertModel(obj)
    val spark = SparkSession.builder().getOrCreate()

    val TextModelPipeline : Array[org.apache.spark.ml.PipelineStage] = Array(tmm)

    val pipeline = new Pipeline().setStages(TextModelPipeline)
    // single-row placeholder dataset, only needed to fit the pipeline
    val dataset = spark.createDataFrame(seqAsJavaList(List(
      Row.fromSeq(Seq(1.0))
    )), StructType(Array(StructField("cols", DoubleType, false))))

    // Fitting yields a PipelineModel whose single stage comes from the TextModelMerge.
    val model = pipeline.fit(dataset)
    val nodeConfigId = getNode.getNodeConfigId
    val nodeId = getNode.getId

    val modelRs = new Model(nodeConfigId,nodeId, model)
    val insightData = new LdaInsightData
    insightData.setInsightDataList(bufferAsJavaList(insightDataList))
    insightData.setModelDataList(bufferAsJavaList(modelDataList))
    insightData.setProducerNodeTypeId("mergemodel")
    modelRs.setInsightData(insightData)
    setModelPortValue(modelRs)
  }


  /**
    * 模型ModelInsight点击获取时调用方法，返回InsightData的子类对象
    * 用于在UI上展示算法模型执行结果
    *
    * @param port      ModelInsight请求的端口号
    * @param execution 模型执行计划引用对象
    */
  override def generateModelInsight(execution: Execution, port: String): InsightData = {
    val insightData = new LdaInsightData(port)
    val portType = getOutPortObjByCode(port).getType
    // For ports of any other type the returned insight carries only the port code.
    if("model".equals(portType)) {
      insightData.setInsightDataList(bufferAsJavaList(insightDataList))
      insightData.setModelDataList(bufferAsJavaList(modelDataList))
    }
    insightData
  }

}
