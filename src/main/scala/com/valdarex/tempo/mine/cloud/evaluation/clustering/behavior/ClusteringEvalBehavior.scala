/*
 * Evaluates several clustering pipeline models against their paired datasets and picks the best
 * one. execute gathers models and datasets from the node's incoming ports in transition order and
 * pairs them by position. It runs ModelEvaluation on the pairs and publishes three outputs: the
 * best model, the first dataset now holding the evaluated frame, and a per-model metrics table
 * built by getEvalMineDataSet. The metric strings and labels are kept in fields, so
 * generateModelInsight, which only copies them, gives useful output only after execute has run.
 */
package com.valdarex.tempo.mine.cloud.evaluation.clustering.behavior

import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util

import com.valdarex.tempo.mine.cloud.evaluation.EvaluationBehavior
import com.valdarex.tempo.mine.cloud.evaluation.clustering.EvalclusteringInsightData
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{Attribute, Meta, MineDataSet, Model}
import com.valdarex.tempo.mine.operator.impl.NodeImpl
import com.valdarex.tempo.mine.operator.insight.InsightData
import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.tempo.model.evaluation.clustering.{ClusterData, ModelEvaluation}
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Row, SparkSession}

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer

class ClusteringEvalBehavior extends EvaluationBehavior {
  /**
   * Each entry is one model's full sum-of-squares row joined with commas.
   */
  var eachmodelEvalIndex: java.util.ArrayList[String] = new util.ArrayList[String]()
  /**
   * The same rows as eachmodelEvalIndex, minus their last three values.
   */
  var modelEvalTotalIndex: java.util.ArrayList[String] = new util.ArrayList[String]()
  var evalCoefficientSets: java.util.ArrayList[String] = new util.ArrayList[String]()
  /**
   * Comma-joined producer labels of the input models; execute appends to the existing value.
   */
  var modelSetsName: String = ""
  var curDf: DataFrame = null
  var bestModelLabel: String = ""
  /**
   * Producer node label of each input model in incoming-transition order; index i lines up with
   * the model, dataset and metric arrays.
   */
  var sourceModelNodeNames = new ArrayBuffer[String]()
  /**
   * Read from the execution variables in execute and written into every row of the metrics
   * dataset.
   */
  var pid = ""
  var pidName = ""

  /**
    * 业务逻辑执行
    */
  override def execute(execution: Execution): Unit = {
    pid = execution.getVariable("pId").toString
    pidName = execution.getVariable("appName").toString

    val pipelineModelcode2Model = new util.HashMap[Int, Model]()
    val pipelineModelcode2ModelLabel = new util.HashMap[Int, String]()
    val modeldata = new ArrayBuffer[(PipelineModel, DataFrame)]()
    val incomingTransitions = this.getNode.getIncomingTransitions.toArray()
    val modelDataList: ArrayBuffer[Any] = new ArrayBuffer[Any]()
    val datasetDataList: ArrayBuffer[Any] = new ArrayBuffer[Any]()
    // Reset on each run; getEvalMineDataSet uses its size as the number of rows.
    sourceModelNodeNames = new ArrayBuffer[String]()

    incomingTransitions.foreach(t => {
      val transition = t.asInstanceOf[com.valdarex.tempo.mine.operator.Transition]
      val port = transition.getTargetPort //拿到当前节点端口
      val nodeId = node.getId
      val source = transition.getSource.asInstanceOf[NodeImpl] //拿到上游节点
      // The target port id is the node id, one separator character, then the port code: node n1
      // with port n1_model2 yields model2.
      val portCode = port.substring(nodeId.length + 1) //拿到当前端口id
      val portType = this.getInPortObjByCode(portCode).getType()
      val portData = this.getInPortValue(portCode)

      // Ports of any other type are ignored; models and datasets are collected separately so the
      // i-th of each form a pair.
      if (portType == "model") {
        modelDataList.append(portData)
        val model = portData.asInstanceOf[Model]
        sourceModelNodeNames.append(model.getProducerNodeLabel)
      }
      else if (portType == "dataset")
        datasetDataList.append(portData)
    })

    var modelNameSet = new util.HashSet[java.lang.String]()
    var modelNameList = new util.ArrayList[java.lang.String]()

    // Pairing is by position, so two models with one dataset are rejected before any evaluation.
    if (modelDataList.size != datasetDataList.size) {
      throw new com.valdarex.tempo.exception.MineException("模型缺少对应的数据集，评估无法进行，建议增加聚类评估节点的数据集的输入连接。")
    } else {
      // The first dataset carries the result: its data is later replaced by the evaluated frame
      // and sent out on the exa port.
      val mDataset = datasetDataList(0).asInstanceOf[MineDataSet]
      (0 to datasetDataList.size - 1).foreach(i => {
        val mDset = datasetDataList(i).asInstanceOf[MineDataSet]
        val df = mDset.getData.asInstanceOf[org.apache.spark.sql.Dataset[org.apache.spark.sql.Row]]

        val modelMeta = modelDataList(i).asInstanceOf[Model]
        this.modelSetsName = modelSetsName + sourceModelNodeNames(i)
        if (i < modelDataList.size - 1)
          this.modelSetsName = modelSetsName + ","
        val model = modelMeta.getData.asInstanceOf[org.apache.spark.ml.PipelineModel]
        // Hash-code keys let the best model returned by ModelEvaluation be mapped back to its
        // Model wrapper and label; inputs with equal hash codes overwrite each other's entries.
        val modelHashCode = model.hashCode()
        pipelineModelcode2Model.put(modelHashCode, modelMeta)
        pipelineModelcode2ModelLabel.put(modelHashCode, sourceModelNodeNames(i))
        modeldata.append((model, df))
        modelNameSet.add(modelMeta.getProducerNodeTypeId())
        modelNameList.add(modelMeta.getProducerNodeTypeId())

      })

      val assess: ModelEvaluation = new ModelEvaluation().setmodelType("clustering").setmodeldata(modeldata.toArray)
      var result: (Any, ClusterData, DataFrame) = null
      try {
        result = assess.transform.asInstanceOf[(Any, ClusterData, DataFrame)]
      }
      catch {
        case e: Exception => {
          // Any evaluation failure is rethrown as a MineException with code ALG-E150 and the
          // original exception as its cause.
          val e1 = new com.valdarex.tempo.exception.MineException("", e)
          e1.setCode("ALG-E150")
          throw e1
        }
      }

      val bestDf = result._3
      curDf = bestDf
      mDataset.setData(bestDf)

      result._2.llAndljAndzSquaredSumAndpreArr.map(x => eachmodelEvalIndex.add(x.mkString(",")))
      // dropRight(3) keeps all but the last three values, so a row of six values contributes its
      // first three.
      result._2.llAndljAndzSquaredSumAndpreArr.map(x => modelEvalTotalIndex.add(x.dropRight(3).mkString(",")))
      result._2.luncAnddbAndDunCoefArr.map(x => evalCoefficientSets.add(x.mkString(",")))

      val len = result._2.luncAnddbAndDunCoefArr.length
      (0 to len - 1).foreach(i => {
        val modelMeta = modelDataList(i).asInstanceOf[Model]
        val modeName = sourceModelNodeNames(i)
        val profileCoef = result._2.luncAnddbAndDunCoefArr(i)(0)
      })

      //set output
      val bestModelCode = result._1.hashCode()
      // The lookup uses result._1's hash code, so the best model is found only if it hashes like
      // one of the input PipelineModels; otherwise bestModel and bestModelLabel are null.
      val bestModel = pipelineModelcode2Model.get(bestModelCode)
      bestModelLabel = pipelineModelcode2ModelLabel.get(bestModelCode)

      val sparkSession = bestDf.sparkSession
      val evalMineDataSet = getEvalMineDataSet(result._2, sparkSession)
      // The model port gets the best Model, exa gets the first input dataset, and out gets the
      // metrics table.
      this.setOutPortValue("model", bestModel)
      this.setOutPortValue("exa", mDataset)
      this.setOutPortValue("out", evalMineDataSet)
    }
  }


  /**
   * Only copies fields filled by execute; called before execute, it returns empty lists and names.
   */
  override def generateModelInsight(execution: Execution, port: String): EvalclusteringInsightData = {
    val evalclusteringInsightData: EvalclusteringInsightData = new EvalclusteringInsightData(port)
    evalclusteringInsightData.setEachmodelEvalIndex(eachmodelEvalIndex)
    evalclusteringInsightData.setModelEvalTotalIndex(modelEvalTotalIndex)
    evalclusteringInsightData.setEvalCoefficientSets(evalCoefficientSets)
    evalclusteringInsightData.setModelSetsName(modelSetsName)
    evalclusteringInsightData.setEvalType("CLUSTER_EVAL")
    evalclusteringInsightData.setBestModelLabel(bestModelLabel)
    evalclusteringInsightData
  }

  override def generateResultInsightSummay(execution: Execution, nodeInsight: InsightData, port: String): Unit = {
    // Does nothing when there is no node insight; otherwise it passes a fresh empty map and the
    // process insight data to the inherited helper.
    if (nodeInsight != null) {
      val readData = nodeInsight.asInstanceOf[EvalclusteringInsightData]
      var data = new util.HashMap[String, Object]()

      generateClusteringEvaluationResultProcessInsightData(data, execution.getProcessInsightData)
    }
  }

  /**
    * 生成数据集
    */
  def getEvalMineDataSet(result: ClusterData, sparkSession: SparkSession): MineDataSet = {
    val evalMeta = new Meta()
    // Position decides the type below: 0–2 are strings, 3 is a timestamp, and 4–9 are doubles,
    // matching the row layout built later.
    val colNames = Array("pid", "pidName", "modelName", "createTime", "sse", "ssb", "sst", "simsilt", "db", "dun")
    var fields = Seq[StructField]()
    var idx = 0
    for (x <- colNames) {
      if (idx < 3) {
        evalMeta.addAttribute(new Attribute(x, x, "STRING", "regular", idx))
        fields = fields :+ new StructField(x, StringType, true)
      }
      else if (idx == 3) {
        evalMeta.addAttribute(new Attribute(x, x, "TIMESTAMP", "regular", idx))
        fields = fields :+ new StructField(x, TimestampType, true)
      }
      else {
        evalMeta.addAttribute(new Attribute(x, x, "DOUBLE", "regular", idx))
        fields = fields :+ new StructField(x, DoubleType, true)
      }
      idx = idx + 1
    }

    val ssEBT = result.llAndljAndzSquaredSumAndpreArr
    val dbDunSimSilt = result.luncAnddbAndDunCoefArr
    // Concatenates each model's sum-of-squares array with its coefficient array; zip stops at the
    // shorter of the two outer arrays.
    val data = ssEBT.zip(dbDunSimSilt).map(f => f._1 ++ f._2)
    val curDate = new java.util.Date
    val dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    // Formatting and parsing back drops the milliseconds, so all rows of one run share a timestamp
    // at whole-second precision.
    val curTime = Timestamp.valueOf(dateFormat.format(curDate))

    val sc = sparkSession.sparkContext
    val rows = new ArrayBuffer[Row]()
    // Builds one row per input model; data needs at least as many entries as sourceModelNodeNames,
    // or data(i) throws.
    for (i <- 0 until sourceModelNodeNames.size) {
      var seq = Seq[Any](pid, pidName, sourceModelNodeNames(i), curTime)
      val dataItem = data(i)
      // Positions 0–2 and 6–8 of the concatenated array fill sse, ssb, sst, simsilt, db and dun in
      // that order; positions 3–5 are not written.
      val tempSeq = Seq[Double](dataItem(0), dataItem(1), dataItem(2), dataItem(6), dataItem(7), dataItem(8))
      // ++: keeps seq's four values in front, giving pid, pidName, modelName and createTime
      // followed by the six doubles.
      seq = seq ++: tempSeq
      rows.append(Row.fromSeq(seq))
    }
    // Rows are untyped, so their value order and types must match the schema built above, or Spark
    // fails when the data is used.
    val df = sparkSession.createDataFrame(rows.asJava, StructType(fields))
    val evalMineDataset = new MineDataSet
    evalMineDataset.setData(df)
    evalMineDataset.setMeta(evalMeta)
    evalMineDataset
  }

}
