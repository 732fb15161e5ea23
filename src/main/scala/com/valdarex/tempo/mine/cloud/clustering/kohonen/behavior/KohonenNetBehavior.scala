/*
 * Runs Kohonen-net clustering on the dataset from port "exa", keeping only configured feature
 * columns that exist in the data, and trains through KohonenClusterOperator. The transformed data
 * goes back to "exa", and a Model wrapping the pipeline, with per-cluster counts, goes to the
 * model port. doExecute stores featureData and var2Importance in fields that generateModelInsight
 * later reads, so insight must be generated after execution. The pipeline's intermediate vector
 * columns are recorded as middle columns of the output dataset.
 */
package com.valdarex.tempo.mine.cloud.clustering.kohonen.behavior

import java.util

import com.valdarex.tempo.mine.cloud.clustering.behavior.ClusteringBehavior
import com.valdarex.tempo.mine.cloud.clustering.insight.ClusteringInsightData
import com.valdarex.tempo.mine.cloud.clustering.utils.model.ClusterModelData
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.MineDataSet
import com.valdarex.tempo.mine.operator.datameta.Model
import org.apache.spark.ml.{PipelineModel, Transformer}
import org.apache.spark.ml.clustering.{ClusterInsightUtil, FeatureData}
import org.apache.spark.ml.tempo.algorithm.clustering.kohonen.{KohonenClusterOperator, KohonenNetModel}
import org.apache.spark.ml.tempo.algorithm.dataprocess.clustering.ClusterPreprocessModel
import org.apache.spark.sql.Dataset

/**
  * kohonenNet聚类算子--行为
  *
  * @title: KohonenNetBehavior
  */
class KohonenNetBehavior extends ClusteringBehavior {
  /**
   * Set from the operator's third result in doExecute; it stays null until an execution has run.
   */
  var featureData:FeatureData=null

  /**
   * Replaced on each execution and handed to the insight only when isShowVarImportance is true.
   */
  var var2Importance=scala.collection.mutable.Map[String,Double]()
  /**
   * Stays false unless the "isShowVarImportance" parameter is supplied.
   */
  var isShowVarImportance=false

  def doExecute(execution: Execution): Unit = {
    val mDset: MineDataSet = getPortValue("exa").asInstanceOf[MineDataSet]
    val df: Dataset[_] = mDset.getData.asInstanceOf[Dataset[_]]

    val featuresTemp = extactParam(mDset)
    val features=new scala.collection.mutable.ArrayBuffer[String]()
    import scala.collection.JavaConversions.asScalaBuffer
    // Keeps the configured order but drops names absent from df.columns, e.g. configured [a, x]
    // with columns [a, b] gives [a].
    featuresTemp.map(x=>{
      if(df.columns.contains(x)){
        features.append(x)
      }
    })

    val class2Num= new util.HashMap[String,String]()

    val standardization:String = getString("standardization")
    val normalMinValue:Double = getDouble("normalMinValue")
    val normalMaxValue:Double = getDouble("normalMaxValue")


    val numClusters = getInt("numClusters")
    val maxIterations = getInt("maxIterations")
    val seed = getLong("seed")

    val updateNeighborhood: Boolean = getBoolean("updateNeighborhood")
    if( getBoolean("isShowVarImportance")  != null && !("null").equals(getBoolean("isShowVarImportance"))){
      isShowVarImportance=getBoolean("isShowVarImportance")
    }

    // The result tuple holds the pipeline model, transformed data, feature data with cluster
    // counts, and variable importance, read below as _1 to _4.
    val modelPip=KohonenClusterOperator.KohonenNetOperator(

      features.toArray,df,standardization,normalMinValue,normalMaxValue,
      numClusters,
      maxIterations,
      seed, updateNeighborhood,isShowVarImportance, weightCol = true
    )

    var2Importance=modelPip._4

    val port: String = getNode().getId()
    mDset.setData(modelPip._2)

    featureData =modelPip._3
    // Both cluster id and count are stored as strings, keyed by the id.
    featureData.cluserNums.foreach(f=>class2Num.put(f._1.toString,f._2.toString))

    // These vector columns are marked as middle columns on the dataset instead of being removed.
    val  deletCols=extactFeatureVecCol(modelPip._1.asInstanceOf[PipelineModel])
    val middleColumns=new util.ArrayList[String]()
    deletCols.foreach(x=>{
      middleColumns.add(x)
    })

    mDset.setMiddleColumns(middleColumns)
    setOutPortValue("exa", mDset)

    val cModel: Model = new Model(getNode().getNodeConfigId(), getNode().getId(), modelPip._1)
    val transformers: Array[Transformer] = modelPip._1.asInstanceOf[PipelineModel].stages
    val cModeData: ClusterModelData = new ClusterModelData

    cModeData.setClass2Num(class2Num)
    cModel.setModelData(cModeData)
    setModelPortValue(cModel)
  }

  /**
   * A different stage layout makes the casts throw ClassCastException; distinct leaves one entry
   * when both stages use the same column name.
   */
  def  extactFeatureVecCol(pipelineModel:PipelineModel): Array[String] ={
    val pstages=pipelineModel.stages
    // the Kohonen model is the second-to-last stage, the preprocessing model the first
    val kmeansModel = pipelineModel.stages.apply(pstages.length-2).asInstanceOf[KohonenNetModel]
    val processModel = pipelineModel.stages.apply(0).asInstanceOf[ClusterPreprocessModel]
    val deletCols=Array(kmeansModel.getFeaturesCol,processModel.getFeatureVec).distinct
    deletCols
  }

  override def generateModelInsight(execution: Execution, port: String):  ClusteringInsightData = {
    val kohonenNetInsightData = new ClusteringInsightData(port)

    val (centerTable, distanceTable, classNum, clusterPicDataList, clusterPicType,xyTitles)=ClusterInsightUtil.extactInsightData(featureData,isShowVarImportance, var2Importance)
    // Only ports of type "model" get filled insight; any other port receives an empty object.
    if (getOutPortObjByCode(port).getType == "model") {

      kohonenNetInsightData.setCenterTable(centerTable)
      kohonenNetInsightData.setDistanceTable(distanceTable)
      kohonenNetInsightData.setClassNum(classNum)
      kohonenNetInsightData.setClusterPicType(clusterPicType)
      kohonenNetInsightData.setClusterPicDataList(clusterPicDataList)
      kohonenNetInsightData.setXyTitles(xyTitles)

      if (isShowVarImportance) {

        import scala.collection.JavaConversions.mutableMapAsJavaMap
        // The imported mutableMapAsJavaMap converts this map implicitly to a java.util.Map at the
        // setter call.
        val  javavar2Importance=var2Importance
        kohonenNetInsightData.setVar2Importance(javavar2Importance)
      }
    }
    kohonenNetInsightData
  }

}
