/*
 * Runs k-means clustering as a workflow operator. doExecute reads the dataset on input port "exa",
 * keeps the schema columns picked as features, and passes them with the parsed parameters to
 * KMeansOperator. The fitted pipeline is published as a "kmeans" Model carrying a cluster-number
 * map, and the labelled rows go back out on "exa" with the pipeline's vector columns marked as
 * middle columns. Because doExecute stores the feature data and importance in fields,
 * generateModelInsight only returns filled insight after doExecute has run.
 */
package com.valdarex.tempo.mine.cloud.clustering.kmeans.behavior

import java.util

import com.valdarex.tempo.mine.cloud.clustering.behavior.ClusteringBehavior
import com.valdarex.tempo.mine.cloud.clustering.insight.ClusteringInsightData
import com.valdarex.tempo.mine.cloud.clustering.utils.model.ClusterModelData
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, Model}
import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.clustering.{ClusterInsightUtil, FeatureData, KMeansModel}
import org.apache.spark.ml.tempo.algorithm.clustering.kmeans.KMeansOperator
import org.apache.spark.ml.tempo.algorithm.dataprocess.clustering.ClusterPreprocessModel
import org.apache.spark.sql.{Dataset, Row}

import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer
import scala.collection.mutable.Map

/**
  * KMeans聚类算子
  */
class KMeansBehavivor extends ClusteringBehavior {

  val FEATURES = "features"
  val FEATURESSTD = "featuresstd"
  val PREDICTION = "prediction"
  val PREDICTIONLABLE = "predictedLabel"

  /**
   * Written by doExecute and read by generateModelInsight; null until the first execution.
   */
  var featureData: FeatureData = null
  var featuresCol: String = ""
  var var2Importance: Map[String, Double] = Map[String, Double]()
  /**
   * Set by getParam only when the parameter is present, so otherwise it keeps false or the value
   * from an earlier run.
   */
  var isShowVarImportance: Boolean = false
  /**
    * 执行抽象方法
    *
    * @param execution
    */
  def doExecute(execution: Execution): Unit = {

    //数据输入
    val mDset: MineDataSet = getInPortValue("exa").asInstanceOf[MineDataSet]
    val id = this.getNode().getId

    val df = mDset.getData().asInstanceOf[Dataset[Row]]

    val featuresExtact = extactParam(mDset)
    val features = new ArrayBuffer[String]()
    var class2Num = new util.HashMap[String, String]()
    // Features follow the schema's column order, not the extracted list's order; extracted names
    // missing from the schema are dropped without error.
    val featuresMach = df.schema.map(x => {
      if (featuresExtact.contains(x.name)) {
        features.append(x.name)
      }
    })
    val (numClusters, maxIterations, convergenceTol, initializationMethod, seed, standard_scaler, normalMinValue, normalMaxValue, isComputeFeatureSig) = getParam()
    val t1=System.currentTimeMillis()

    // Result tuple: _1 fitted PipelineModel, _2 rows with predictions, _3 FeatureData for insight,
    // _4 importance per variable.
    val modelPip = KMeansOperator.kMeansClusterOperator(features.toArray, df, numClusters, maxIterations, convergenceTol, initializationMethod, seed, standard_scaler, normalMinValue, normalMaxValue, isComputeFeatureSig,true)
    var2Importance = modelPip._4
    featureData = modelPip._3
    // 类目替换
    featureData.cluserNums().foreach(f=>{
      class2Num.put(f._1.toString,f._2.toString)
    })
    //抽取模型列
    val deletCols = extactFeatureVecCol(modelPip._1)
    val middleColumns = new util.ArrayList[String]()
    deletCols.foreach(x=>middleColumns.add(x))

    mDset.setMiddleColumns(middleColumns)

    val t2=System.currentTimeMillis()

    this.getNode.getNodeType

    val cModel = new Model("kmeans", id, modelPip._1)//cModel是一个Model
    val cModeData = new ClusterModelData()
    cModeData.setClass2Num(class2Num)
    cModel.setModelData(cModeData)

    this.setModelPortValue(cModel)
    //-----------------数据聚类结果标签输出--------------
    mDset.setData(vectorSupport.cleanDf(modelPip._2))

    this.setOutPortValue("exa", mDset)
  }

  /**
    * 生成模型洞察数据，交个前端展示
    *
    * @param execution
    * @param port
    * @return
    */
  override def generateModelInsight(execution: Execution, port: String): ClusteringInsightData = {
    //------------------------聚类结果——模型洞察--------------
    val KmeansInsightData = new ClusteringInsightData(port)
    val (centerTable1, distanceTable1, classNum1, clusterPicDataList1, clusterPicType1, xyTitles1) =
      ClusterInsightUtil.extactInsightData(featureData,isShowVarImportance,var2Importance)

    val portType = getOutPortObjByCode(port).getType
    // Only an output port of type "model" gets the tables and chart data; for other types the null
    // from the fallback case is discarded and the object comes back holding only the port code.
    portType match {
      case "model" => {
        KmeansInsightData.setCenterTable(centerTable1)
        KmeansInsightData.setDistanceTable(distanceTable1)
        KmeansInsightData.setClassNum(classNum1)
        KmeansInsightData.setClusterPicType(clusterPicType1)
        KmeansInsightData.setClusterPicDataList(clusterPicDataList1)
        KmeansInsightData.setXyTitles(xyTitles1)
        if(isShowVarImportance)  KmeansInsightData.setVar2Importance(var2Importance)

      }
      case _ => null
    }

    KmeansInsightData
  }

  /**
    * 抽取中间结果列
    *
    * @param pipelineModel
    * @return
    */
  def extactFeatureVecCol(pipelineModel: PipelineModel): Array[String] = {
    val pstages = pipelineModel.stages
    val kmeansModel = pipelineModel.stages(pstages.length - 2).asInstanceOf[KMeansModel]

    val processModel = pipelineModel.stages(0).asInstanceOf[ClusterPreprocessModel]

    val deletCols = Array(kmeansModel.getFeaturesCol, processModel.getFeatureVec).distinct
    deletCols
  }


  /**
   * Each parameter falls back to its default (3, 100, 0.01, "random", 123456, "None") when null or
   * the literal string "null"; Scala's != compares string contents. Normalize bounds are returned
   * raw and may be null.
   */
  def getParam(): (Int, Int, Double, String, Long, String, String, String, Boolean) = {
    var numClusters = 3
    if (getString("numClusters") != null && getString("numClusters")!="null") {
      numClusters = getInt("numClusters")
    }
    var maxIterations = 100
    if (getString("maxIterations") != null && getString("maxIterations")!="null") {
      maxIterations = getInt("maxIterations")
    }
    var convergenceTol = 0.01
    if (getString("convergenceTol") != null && getString("convergenceTol")!="null") {
      convergenceTol = getDouble("convergenceTol")
    }
    var initializationMethod = "random"
    if (getString("initializationMethod") != null && getString("initializationMethod")!="null") {
      initializationMethod = getString("initializationMethod")
    }
    var seed: Long = 123456
    if (getString("seed") != null && getString("seed")!="null") {
      seed = getLong("seed")
    }
    var standard_scaler = "None"
    if (getString("standard_scaler") != null && getString("standard_scaler")!="null") {
      standard_scaler = getString("standard_scaler")
    }
    val normalMinValue =  getString("normalMinValue")
    val normalMaxValue =  getString("normalMaxValue")

    //是否计算特征显著性
    if (getBoolean("isShowVarImportance") != null && getBoolean("isShowVarImportance") != "null") {
      isShowVarImportance = getBoolean("isShowVarImportance")
    }

    (numClusters, maxIterations, convergenceTol, initializationMethod, seed, standard_scaler, normalMinValue, normalMaxValue, isShowVarImportance)
  }



}
