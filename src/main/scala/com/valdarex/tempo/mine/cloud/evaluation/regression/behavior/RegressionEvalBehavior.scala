/*
 * Evaluates one or more regression models, each paired with a dataset, and publishes the best
 * model, its scored data and a table of error metrics. execute gathers models and datasets from
 * incoming transitions, pairs them by arrival order, and hands the (model, DataFrame) pairs to
 * RegressionEvaluation. It then flattens the results into comma- and semicolon-joined strings kept
 * in the instance fields. generateModelInsight later reads those fields, so it only has content
 * after execute has run. getEvalMineDataSet builds the metrics table from the same result and from
 * sourceModelNodeNames.
 */
package com.valdarex.tempo.mine.cloud.evaluation.regression.behavior

import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util
import java.util.{Date, HashMap}

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.base.abordable.AbortCheckable
import com.valdarex.tempo.mine.cloud.evaluation.regression.RegressionEvalInsightData
import com.valdarex.tempo.mine.operator.datameta.{Attribute, Meta, MineDataSet, Model}
import com.valdarex.tempo.mine.operator.impl.AutoBehavior
import com.valdarex.tempo.mine.operator.{Execution, Transition}
import org.apache.spark.ml.{Pipeline, PipelineModel}
import org.apache.spark.ml.tempo.algorithm.meta.bagging.BaggingModel
import org.apache.spark.ml.tempo.algorithm.meta.voting.VotingModel
import org.apache.spark.ml.tempo.model.evaluation.regression.RegressionEvaluation
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, SparkSession}

import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer

class RegressionEvalBehavior extends AutoBehavior {



  /**
   * These string lists are filled by execute and read back by generateModelInsight; execute
   * appends to them without clearing them, and their entries follow model order.
   */
  var totalInfoList: util.ArrayList[String] = new util.ArrayList[String]()
  var errorEvaluationList: util.ArrayList[String] = new util.ArrayList[String]()
  var varAnalysisList: util.ArrayList[String] = new util.ArrayList[String]()
  var errorScatterDiaList: util.ArrayList[String] = new util.ArrayList[String]()
  var qqCheckDiaList: util.ArrayList[String] = new util.ArrayList[String]()
  var modelNameList: util.ArrayList[String] = new util.ArrayList[String]()
  var predictionDiagramList: util.ArrayList[String] = new java.util.ArrayList[String]()
  /**
   * Maps each source model's producer label to element 6 of its errorEvaluation row, the same
   * value that lands in the mre column of the output table.
   */
  var algName2relativeError : HashMap[String, java.lang.Double] = new util.HashMap[String, java.lang.Double]()
  var curDf: DataFrame = null
  var modelSetsName: String = ""
  var bestModelLabel: String = ""
  /**
   * Producer labels in the order the models arrive; index i names model i in every list and in
   * every output table row.
   */
  var sourceModelNodeNames : ArrayBuffer[String] = new ArrayBuffer[String]()
  var pid : String = ""
  var pidName : String = ""

  def execute(execution: Execution): Unit = {
    pid = execution.getVariable("pId").toString
    pidName = execution.getVariable("appName").toString
    val pipelineModelcode2Model = new HashMap[Int, Model]()
    val pipelineModelcode2ModelLabel = new util.HashMap[Int, String]()
    val pipelineModelcode2Dataset = new HashMap[Int, MineDataSet]()
    val modelData = new ArrayBuffer[(PipelineModel, DataFrame)]
    val incomingTransitions = this.getNode.getIncomingTransitions.toArray
    val modelDataList = new ArrayBuffer[Model]()
    val datasetDataList = new ArrayBuffer[MineDataSet]()
    incomingTransitions.foreach(x => {
      val transition = x.asInstanceOf[Transition]
      val port = transition.getTargetPort
      val nodeId = node.getId
      val source = transition.getSource
      // The target port id is the node id, one separator character, then the port code; for
      // example node "n7" with port "n7_model" gives "model".
      val portCode = port.substring(nodeId.length + 1)
      val portType = getInPortObjByCode(portCode).getType
      val portData = getInPortValue(portCode)
      // Transitions of other port types are ignored; models and datasets are collected in arrival
      // order, so the i-th model is later paired with the i-th dataset.
      if (portType == "model") {
        modelDataList += portData.asInstanceOf[Model]
        val model = portData.asInstanceOf[Model]
        sourceModelNodeNames += model.getProducerNodeLabel
      } else if (portType == "dataset") {
        datasetDataList += portData.asInstanceOf[MineDataSet]
      }
    })
    // A model without a matching dataset, or the reverse, stops the evaluation; with zero inputs
    // of both kinds the counts match and datasetDataList(0) below throws instead.
    if (modelDataList.size != datasetDataList.size) {
      throw new MineException("模型缺少对应的数据集，评估无法进行，建议增加回归评估节点的数据集的输入连接。")
    }
    // The returned label name is discarded here.
    extactParam(datasetDataList(0));
    var mDset : MineDataSet = null;
    for (i <- 0 until modelDataList.size) {
      mDset = datasetDataList(i)
      val modelMeta = modelDataList(i)
      modelNameList.add(sourceModelNodeNames(i));
      val df = mDset.getData.asInstanceOf[DataFrame]
      curDf = df
      var model = modelMeta.getData.asInstanceOf[PipelineModel]
      //兼容bagging: the whole ensemble is measured, the preprocess of its first model put in front
      // to give the label and the predictors
      if (model.stages(0).uid.startsWith("Bagging")) {
        // The first stage of the first inner model is prepended and the pipeline is fitted again
        // on df; for example stages [BaggingModel] become [innerFirstStage, BaggingModel].
        model = new Pipeline().setStages(model.stages(0).asInstanceOf[BaggingModel].models(0).stages.take(1) ++ model.stages).fit(df)
      }
      //兼容voting
      if (model.stages(0).uid.startsWith("Voting")) {
        model = new Pipeline().setStages(model.stages(0).asInstanceOf[VotingModel].models(0).stages.take(1) ++ model.stages).fit(df)
      }
      // Hash codes key the three maps so that the PipelineModel the evaluator returns as bestModel
      // can be traced back to its Model, label and dataset; lookups only hit if that object has
      // the same hash code.
      val modelHashCode = model.hashCode()
      pipelineModelcode2ModelLabel.put(modelHashCode, sourceModelNodeNames(i))
      pipelineModelcode2Model.put(modelHashCode, modelMeta)
      pipelineModelcode2Dataset.put(modelHashCode, mDset)
      modelData += ((model, df))
    }
    // Taken from the first pair's DataFrame and used only to build the metrics table.
    val sparkSession = modelData.head._2.sparkSession

    val checker: AbortCheckable = this
    var result: org.apache.spark.ml.tempo.model.evaluation.regression.RegressionData = null
    val regressionAssess = new RegressionEvaluation()
      .setmodeldata(modelData.toArray)
      .setAbortCheck(checker)
    // Any exception from the evaluation is rethrown as a MineException with code ALG-E150 and the
    // original exception as its cause.
    try {
      result = regressionAssess.getEvaluation()
    } catch {
      case e: Exception => {
        val e1 = new MineException("", e);
        e1.setCode("ALG-E150");
        throw e1;
      }
    }

    var errorEvaluationStr : String = ""
    var varAnalysisStr : String = ""
    var totalInfoStr : String = ""

    result.totalInfo.foreach(
      x => {
        totalInfoList.add(x.mkString(","));
      }
    )

    // Row i is credited to sourceModelNodeNames(i), which relies on the rows coming back in model
    // order.
    for (i <- 0 to result.errorEvaluation.length - 1) {
      var x = result.errorEvaluation(i)
      algName2relativeError.put(sourceModelNodeNames(i), x(6))
      errorEvaluationList.add(x.mkString(","));
    }

    result.varAnalysis.foreach(
      x => {
        varAnalysisList.add(x.mkString(","));
      }
    )

    result.errorScatterDiagram.foreach(
      x => {
        // Points become "x,y;" pairs; for example (1.0,2.0),(3.0,4.0) give "1.0,2.0;3.0,4.0;".
        var errorScatterDiagramStr = "";
        x.foreach(y => {
          errorScatterDiagramStr += y._1 + "," + y._2 + ";"
        })
        errorScatterDiaList.add(errorScatterDiagramStr);
      }
    )

    result.QQCheckDiagram.foreach(
      x => {
        var QQCheckDiagramStr = "";

        // A null QQ series still adds an empty string, which keeps the list index aligned with the
        // models.
        if(x != null) {
          x.foreach(y => {
            QQCheckDiagramStr += y._1 + "," + y._2 + ";"
          })
        }
        qqCheckDiaList.add(QQCheckDiagramStr);
      }
    )

    val mNames = ""
    // A new dataset carries the best model's DataFrame with the meta of the dataset paired with
    // that model.
    val bestDset = Option(pipelineModelcode2Dataset.get(result.bestModel._1.hashCode())).getOrElse(mDset)
    val exaDset = new MineDataSet
    exaDset.setMeta(bestDset.getMeta)
    exaDset.setMiddleColumns(bestDset.getMiddleColumns)
    exaDset.setData(result.bestModel._2)
    result.predictionDiagram.foreach(
      x => {
        predictionDiagramList.add(x.mkString(","))
      }
    )
    val bestModelCode = result.bestModel._1.hashCode()
    val bestModel = pipelineModelcode2Model.get(bestModelCode)
    bestModelLabel = pipelineModelcode2ModelLabel.get(bestModelCode)

    val evalMineDataSet: MineDataSet = getEvalMineDataSet(result, sparkSession)
    this.setOutPortValue("model", bestModel)
    this.setOutPortValue("exa", exaDset)
    this.setOutPortValue("out", evalMineDataSet)
  }

  /**
   * Wraps the lists filled by execute, so the insight reflects whatever the last execute left in
   * the fields.
   */
  override def generateModelInsight(execution: Execution, port: String) = {
    var insightDataModel : RegressionEvalInsightData = new RegressionEvalInsightData(port)

    insightDataModel.setType(this.getNode.getNodeType)
    insightDataModel.setNodeConfigId(this.getNode.getNodeConfigId)
    insightDataModel.setErrorEvaluationList(errorEvaluationList)
    insightDataModel.setErrorScatterDiaList(errorScatterDiaList)
    insightDataModel.setModelNameList(modelNameList)
    insightDataModel.setPredictionDiagramList(predictionDiagramList)
    insightDataModel.setQqCheckDiaList(qqCheckDiaList)
    insightDataModel.setTotalInfoList(totalInfoList)
    insightDataModel.setVarAnalysisList(varAnalysisList)
    insightDataModel.setAlgName2relativeError(algName2relativeError)

    insightDataModel.setEvalType("REGRESSION_EVAL")
    insightDataModel.setBestModelLabel(bestModelLabel)
    insightDataModel
  }

  /**
   * Returns the key of the attribute whose role is "label"; if several attributes have that role
   * the last one visited wins, and if none does it returns null.
   */
  def extactParam(mDset: MineDataSet): String = {
    val metas = mDset.getMeta.getAttributes
    var labelAttr: String = null
    metas.map(f => {
      f._2.getRole match {
        case "label" => {
          labelAttr = f._1
        }
        case _ => {
        }
      }
    })
    labelAttr
  }

  /**
   * Builds an eleven-column table with one row per source model: three strings, a timestamp, then
   * seven doubles.
   */
  def getEvalMineDataSet(result: org.apache.spark.ml.tempo.model.evaluation.regression.RegressionData, sparkSession: SparkSession) = {
    val evalMeta: Meta = new Meta
    val colNames = Array("pid", "pidName", "modelName", "createTime", "mse", "mae", "maxMae", "mre", "maxMre", "rSquare", "adjust_RSquare")
    var fields = Seq[StructField]()
    var idx = 0;
    colNames.foreach(x => {
      // Positions 0–2 are strings, position 3 is the timestamp and positions 4–10 are doubles,
      // matching the row layout built below.
      if(idx < 3) {
        evalMeta.addAttribute(new Attribute(x, x, "STRING", "regular", idx))
        fields = fields :+ StructField(x, StringType, true)
      } else if(idx == 3) {
        evalMeta.addAttribute(new Attribute(x, x, "TIMESTAMP", "regular", idx))
        fields = fields :+ StructField(x, TimestampType, true)
      } else {
        evalMeta.addAttribute(new Attribute(x, x, "DOUBLE", "regular", idx))
        fields = fields :+ StructField(x, DoubleType, true)
      }
      idx = idx + 1;
    })

    val errorEvaluation = result.errorEvaluation.map(
      x => {
        // Elements 1, 3, 4, 6 and 7 fill mse, mae, maxMae, mre and maxMre by position.
        Array(x(1), x(3), x(4), x(6), x(7))
      }
    )
    val totalInfo = result.totalInfo.map(
      x => {
        // The last two totalInfo values fill rSquare and adjust_RSquare.
        Array(x(x.length - 2), x.last)
      }
    )
    // zip stops at the shorter array, so data has as many entries as the shorter of the two result
    // lists.
    val data = errorEvaluation.zip(totalInfo).map(f => {
      f._1 ++ f._2
    }).toSeq

    val curDate = new Date();

    //设置要获取到什么样的时间
    val dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // Formatting and parsing again drops the milliseconds; for example 10:15:30.482 becomes
    // 10:15:30.
    val curTime = Timestamp.valueOf(dateFormat.format(curDate));

    val sc = sparkSession.sparkContext
    var rows = new ArrayBuffer[org.apache.spark.sql.Row]()

    // One row is built per source model, so data(i) must exist for each of them; indexing past its
    // end throws.
    for ( i <- 0 until sourceModelNodeNames.size) {
      var seq: Seq[Any] = Seq(pid, pidName, sourceModelNodeNames(i), curTime)
      // ++: keeps seq first, so a row reads pid, pidName, label and time, then the seven metrics.
      seq = seq ++: data(i)
      rows += org.apache.spark.sql.Row.fromSeq(seq)
    }

    val df = sparkSession.createDataFrame(rows, StructType(fields))
    val evalMineDataset = new MineDataSet
    evalMineDataset.setData(df)
    evalMineDataset.setMeta(evalMeta)
    evalMineDataset
  }
}
