/*
 * Runs PIC clustering on a Spark DataFrame as a step in a node-based mining workflow, and keeps
 * what the fitted pipeline produced so that insight views can be built later. doExecute reads the
 * "exa" input dataset and keeps the schema columns that extactParam selected. It reads settings
 * through getParam, then passes both to PicOperator.picClusterOperator. That call's feature data
 * and variable importance are stored in fields, and generateModelInsight reads them afterwards, so
 * it needs doExecute to have run first on the same instance. The pipeline model and the
 * transformed data go out on the model and "exa" ports.
 */
package com.valdarex.tempo.mine.cloud.clustering.pic.behavior

import com.valdarex.tempo.mine.cloud.clustering.behavior.ClusteringBehavior
import com.valdarex.tempo.mine.cloud.clustering.insight.ClusteringInsightData
import com.valdarex.tempo.mine.cloud.clustering.utils.model.ClusterModelData
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, Model}
import java.util.{ArrayList, HashMap}

import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.clustering.ClusterInsightUtil
import org.apache.spark.sql.types.StructField
import org.apache.spark.sql.DataFrame

import scala.collection.mutable.{ArrayBuffer, Map}
import scala.collection.JavaConversions._
import org.apache.spark.ml.tempo.algorithm.clustering.pic.{MeritPicUDFModel, PicOperator}
import org.apache.spark.ml.tempo.algorithm.dataprocess.clustering.ClusterPreprocessModel

class PicBehavior extends ClusteringBehavior {

  val FEATURES: String = "features"
  val FEATURESSTD = "featuresstd"
  val PREDICTION: String = "prediction"
  val PREDICTIONLABLE: String = "predictedLabel"

  /**
   * Stays null, and var2Importance stays empty, until doExecute assigns them.
   */
  var featureData: org.apache.spark.ml.clustering.FeatureData = null
  var var2Importance = Map[String, Double]()
  var isShowVarImportance = false

  def doExecute(execution: Execution): Unit = {
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    val id = getNode().getId
    val df = mDset.getData.asInstanceOf[DataFrame]

    val featuresExtact = extactParam(mDset)
    var features = new ArrayBuffer[String]()
    val class2Num=new HashMap[String,String]()
    // collect the schema columns that were selected as features, keeping schema order
    val featuresMach = for (x:StructField <- df.schema) yield {
      // Features follow schema order, not the order extactParam returned, and selected names that
      // are missing from the schema are dropped.
      if (featuresExtact.contains(x.name)) {
        features.append(x.name)
      }
    }

    ///输入参数设置
    val (numClusters, maxIterations,standard_scaler, normalMinValue, normalMaxValue,isComputeFeatureSig) = getParam()

    val stime = System.currentTimeMillis()

    //模型构建
    val modelPip = PicOperator.picClusterOperator(features.toArray,df, numClusters,maxIterations,standard_scaler,
      normalMinValue,normalMaxValue, isComputeFeatureSig,isTransForm = true)

    // The result tuple holds the pipeline model, the transformed DataFrame, the feature data and
    // the importance map, in that order. The flag passed as isComputeFeatureSig is the
    // isShowVarImportance value that getParam also stored.
    var2Importance = modelPip._4

    featureData = modelPip._3

    // Cluster ids and counts are both stored as strings, so cluster 0 with 42 rows becomes "0" ->
    // "42".
    featureData.cluserNums.foreach(f=>class2Num.put(f._1.toString,f._2.toString))

    // Records the pipeline's feature-vector columns as the dataset's middle columns.
    val deletCols=extactFeatureVecCol(modelPip._1)
    val middleColumns=new ArrayList[String]()
    deletCols.foreach(x=>middleColumns.add(x))

    mDset.setMiddleColumns(middleColumns)

    val etime = System.currentTimeMillis()

    //模型设置
    getNode.getNodeType
    val cModel = new Model("pic", id, modelPip._1)
    val cModeData = new ClusterModelData
    cModeData.setClass2Num(class2Num)
    cModel.setModelData(cModeData)
    setModelPortValue(cModel)
    // Reuses the input dataset object, replacing its data with the transformed DataFrame before
    // sending it on.
    mDset.setData(modelPip._2)
    setOutPortValue("exa", mDset)
  }

  override def generateModelInsight(execution: Execution, port: String): ClusteringInsightData = {

    val insightData = new ClusteringInsightData(port)

    val(centerTable, distanceTable, classNum, clusterPicDataList, clusterPicType, xyTitles)
    = ClusterInsightUtil.extactInsightData(featureData,isShowVarImportance, var2Importance)

    val portType = getOutPortObjByCode(port).getType

    // Only "model" ports are filled. Any other port type gets an insight carrying just the port
    // code.
    portType match {
      case "model" => {

        // The casts assume extactInsightData yields ArrayList and HashMap instances. Any other
        // runtime type throws ClassCastException.
        insightData.setCenterTable(centerTable.asInstanceOf[ArrayList[java.util.Map[String, AnyRef]]])
        insightData.setDistanceTable(distanceTable.asInstanceOf[ArrayList[java.util.Map[String, AnyRef]]])
        insightData.setClassNum(classNum.asInstanceOf[ArrayList[java.util.Map[String, AnyRef]]])
        insightData.setClusterPicType(clusterPicType.asInstanceOf[String])
        insightData.setClusterPicDataList(clusterPicDataList.asInstanceOf[ArrayList[java.util.Map[String, AnyRef]]])
        insightData.setXyTitles(xyTitles.asInstanceOf[HashMap[String, String]])

        // The flag is set by getParam during doExecute.
        if(isShowVarImportance) {
          insightData.setVar2Importance(var2Importance)
        }
      }
      case _ =>
    }
    insightData
  }

  def extactFeatureVecCol(pipelineModel:PipelineModel): Array[String] ={

    val pstages=pipelineModel.stages

    // Relies on the stage layout: the preprocess model at index 0 and the PIC model second to
    // last. A pipeline with fewer than two stages fails here.
    val picModel=pipelineModel.stages(pstages.length-2).asInstanceOf[MeritPicUDFModel]

    val processModel=pipelineModel.stages(0).asInstanceOf[ClusterPreprocessModel]

    // If both stages use the same column name, distinct leaves one entry, e.g. "features" twice
    // becomes one "features".
    val deletCols=Array(picModel.getFeaturesCol,processModel.getFeatureVec).distinct

    deletCols

  }

  //获得参数值
  def getParam(): (Int, Int, String, String, String, Boolean) = {

    // Each setting keeps its default when its string value is null or the literal text "null".
    var numClusters: Int = 3
    if ((getString("numClusters") != null) && (!("null".equals(getString("numClusters"))))) {
      numClusters = getInt("numClusters")
    }

    var maxIterations: Int = 100
    if ((getString("maxIterations") != null) && (!("null".equals(getString("maxIterations"))))) {
      maxIterations = getInt("maxIterations")
    }

    var convergenceTol: Double = 0.01
    if ((getString("convergenceTol") != null) && (!("null".equals(getString("convergenceTol"))))) {
      convergenceTol = getDouble("convergenceTol")
    }
    var initializationMethod = "random"
    if ((getString("initializationMethod") != null) && (!("null".equals(getString("initializationMethod"))))) {
      initializationMethod = getString("initializationMethod")
    }

    var seed: Long = 123456
    if ((getString("seed") != null) && (!("null".equals(getString("seed"))))) {
      seed = getLong("seed")
    }

    var standard_scaler: String = "None"
    if ((getString("standard_scaler") != null) && (!("null".equals(getString("standard_scaler"))))) {
      standard_scaler = getString("standard_scaler")
    }

    // Min and max have no default and are passed on as read, possibly null.
    var normalMinValue: String = getString("normalMinValue")
    var normalMaxValue: String = getString("normalMaxValue")

    // Also updates the isShowVarImportance field, which is returned as the last tuple element.
    if ((getBoolean("isShowVarImportance") != null) && (!("null".equals(getBoolean("isShowVarImportance"))))) {
      isShowVarImportance = getBoolean("isShowVarImportance")
    }

    (numClusters, maxIterations, standard_scaler, normalMinValue, normalMaxValue,isShowVarImportance)
  }
}
