/*
 * Runs two-step clustering on the dataset from port "exa" and builds insight data from the result.
 * doExecute reads the node parameters, keeps only the requested features that exist as columns,
 * and calls TwoStepOperator.operate. It then writes the clustered data, the intermediate columns
 * and a model carrying per-cluster entries to the output ports. The resulting FeatureData,
 * importance map and show-importance flag are kept in fields that generateModelInsight reads, so
 * doExecute must run first.
 */
package com.valdarex.tempo.mine.cloud.clustering.twostep

import java.{lang, util}

import com.valdarex.tempo.mine.cloud.clustering.behavior.ClusteringBehavior
import com.valdarex.tempo.mine.cloud.clustering.insight.ClusteringInsightData
import com.valdarex.tempo.mine.cloud.clustering.utils.model.ClusterModelData
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, Model}
import com.valdarex.tempo.mine.operator.Execution
import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.clustering.{ClusterInsightUtil, FeatureData}
import org.apache.spark.ml.tempo.algorithm.clustering.twostep.{TwoStepClusterModel, TwoStepOperator}
import org.apache.spark.ml.tempo.algorithm.dataprocess.clustering.ClusterPreprocessModel
import org.apache.spark.sql.Dataset
import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer
import scala.collection.mutable.Map

class TwoStepBehavior extends ClusteringBehavior {

  /**
   * Stays null until doExecute assigns the third element of the operator result.
   */
  var featureData: FeatureData = null

  /**
   * Replaced by the fourth element of the operator result on each doExecute.
   */
  var var2Importance = Map[String, Double]()

  var isShowVarImportance: Boolean = false

  def doExecute(execution: Execution): Unit = {

    val mDset = getPortValue("exa").asInstanceOf[MineDataSet]
    val df = mDset.getData.asInstanceOf[Dataset[_]]
    val featuresTemp = extactParam(mDset)
    val features = ArrayBuffer[String]()
    // Keeps requested features in order but drops any not among the columns; for example,
    // requested a, b, z against columns a, b gives a, b.
    featuresTemp.map(x => {
      if (df.columns.contains(x)) {
        features.append(x)
      }
    })

    // Falls back to "None" when the parameter is null or the literal text "null".
    var standard_scaler: String = "None"
    if (getString("standard_scaler") != null && getString("standard_scaler") != "null") {
      standard_scaler = getString("standard_scaler")
    }
    var normalMinValue: String = getString("normalMinValue")
    var normalMaxValue: String = getString("normalMaxValue")

    val class2Num = new util.HashMap[String, String]();

    val isAutoClusterNum: lang.Boolean = getBoolean("isAuto")
    // Three is used when automatic cluster count is on; otherwise the numClusters parameter
    // applies.
    var numClusters: Int = 3
    if (!isAutoClusterNum) {
      numClusters = getInt("numClusters")
    }

    val distanceMode: String = getString("distanceMode")

    if (getBoolean("isShowVarImportance") != null && getBoolean("isShowVarImportance") != "null") {
      this.isShowVarImportance = getBoolean("isShowVarImportance")
    }

    // Every option goes to the operator as text; minValue and maxValue are passed as read, even if
    // null.
    val algParams = Map[String, String]("distanceMode" -> distanceMode.toString, "isAutoClusterNum" -> isAutoClusterNum.toString,
      "numClusters" -> numClusters.toString, "standard_scaler" -> standard_scaler, "minValue" -> normalMinValue, "maxValue" -> normalMaxValue)

    // From its use below, the tuple holds the pipeline model, the clustered data, the FeatureData
    // and the importance map.
    val modelPip = TwoStepOperator.operate(false, df, features.toArray, this.isShowVarImportance, algParams, true)

    this.var2Importance = modelPip._4

    val nodeId = getNode().getId

    //export the result of train to the port of data
    mDset.setData(modelPip._2)

    //保存results 到featureData
    this.featureData = modelPip._3.asInstanceOf[FeatureData]
    // Stores each pair from cluserNums with both sides converted to strings, for the model data.
    this.featureData.cluserNums().foreach(f => {
      class2Num.put(f._1.toString, f._2.toString)
    })

    //extract middleColumns from pipeline
    val deletCols: Array[java.io.Serializable] = extactFeatureVecCol(modelPip._1)

    // The model input columns plus the preprocessor feature vector are recorded as middle columns
    // on the dataset.
    val middleColumns = new util.ArrayList[String]
    deletCols.foreach(x => middleColumns.add(x.toString))
    mDset.setMiddleColumns(middleColumns)

    this.setOutPortValue("exa", mDset)
    val cModel = new Model(this.getNode.getNodeConfigId(), this.getNode.getId(), modelPip._1)
    val stages = modelPip._1.stages
    val cModeData = new ClusterModelData()
    cModeData.setClass2Num(class2Num)
    cModel.setModelData(cModeData)
    this.setModelPortValue(cModel)

  }

  /**
   * Expects the preprocess model at stage 0 and the TwoStepClusterModel second to last; with four
   * stages that is index 2. Any other layout fails the casts.
   */
  def extactFeatureVecCol(pipelineModel: PipelineModel): Array[java.io.Serializable] = {

    val pstages = pipelineModel.stages
    val twoStepClusterModel: TwoStepClusterModel = pipelineModel.stages(pstages.length - 2).asInstanceOf[TwoStepClusterModel]
    val processModel = pipelineModel.stages(0).asInstanceOf[ClusterPreprocessModel]
    // distinct drops repeated entries, so no column is
    // listed twice.
    val deletCols = (twoStepClusterModel.getInputCols.map(x => x: java.io.Serializable) :+ (processModel.getFeatureVec: java.io.Serializable)).distinct

    deletCols
  }

  override def generateModelInsight(execution: Execution, port: String): ClusteringInsightData = {

    val TwostepInsightData = new ClusteringInsightData(port)
    val (centerTable, distanceTable, classNum, clusterPicDataList,
    clusterPicType, xyTitles) = ClusterInsightUtil.extactInsightData(featureData, isShowVarImportance, var2Importance)

    // Ports of any other type get back an insight object holding only the port code.
    if (getOutPortObjByCode(port).getType == "model") {
      TwostepInsightData.setCenterTable(centerTable)
      TwostepInsightData.setDistanceTable(distanceTable)
      TwostepInsightData.setClassNum(classNum)
      TwostepInsightData.setClusterPicType(clusterPicType)
      TwostepInsightData.setClusterPicDataList(clusterPicDataList)
      TwostepInsightData.setXyTitles(xyTitles)
      // Importance is attached only when the flag was set during doExecute.
      if (this.isShowVarImportance) {
        TwostepInsightData.setVar2Importance(var2Importance)
      }
    }
    TwostepInsightData
  }

}
