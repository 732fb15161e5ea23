/*
 * Runs hierarchical clustering on a dataset node and makes the result available to insight views.
 * doExecute reads the input dataset and keeps the configured feature columns. It reads settings
 * through getParam and passes them to HierachyOperator, whose result tuple supplies the fitted
 * pipeline, the predicted DataFrame, feature data and variable importance. The last two are stored
 * in fields, so generateModelInsight only has data after doExecute has run on the same instance.
 * extactFeatureVecCol names the intermediate vector columns that are recorded on the dataset.
 */
package com.valdarex.tempo.mine.cloud.clustering.hierarchy.behavior

import java.util

import com.valdarex.tempo.mine.cloud.clustering.behavior.ClusteringBehavior
import com.valdarex.tempo.mine.cloud.clustering.insight.ClusteringInsightData
import com.valdarex.tempo.mine.cloud.clustering.utils.model.ClusterModelData
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, Model}
import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.clustering.{ClusterInsightUtil, FeatureData}
import org.apache.spark.ml.tempo.algorithm.clustering.hierarchy.{HierachyOperator, HierarchyClusterModel}
import org.apache.spark.ml.tempo.algorithm.dataprocess.clustering.ClusterPreprocessModel
import org.apache.spark.sql.DataFrame

import scala.collection.{JavaConversions, mutable}
import scala.collection.mutable.ArrayBuffer

class HierarchyBehavior extends ClusteringBehavior {
  val FEATURES = "features"
  val FEATURESSTD = "featuresstd"
  val PREDICTION = "prediction"
  val PREDICTIONLABLE = "predictedLabel"
  /**
   * Null until doExecute runs; generateModelInsight passes it on without a check.
   */
  var featureData:FeatureData = null
  var var2Importance: mutable.Map[String, Double] = mutable.Map[String, Double]()
  /**
   * Set only in getParam, and keeps its previous value when the parameter check there does not
   * pass.
   */
  var isShowVarImportance = false

  /**
    * hierarchy cluster
    */
  def doExecute(execution: Execution): Unit = {
    // 获取输入参数
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    val id = this.getNode().getId

    val df = mDset.getData.asInstanceOf[DataFrame]
    val featuresExtact = extactParam(mDset)
    val features = new ArrayBuffer[String]()
    // The map is used for its side effect. Columns are kept in schema order, not parameter order,
    // and a configured name absent from the schema is dropped without error.
    val featuresMach = df.schema.map(x => {
      if (featuresExtact.contains(x.name)) features.append(x.name)
    })
    val class2Num = new util.HashMap[String,String]()
    //设置参数
    val (numClusters, standard_scaler, normalMinValue, normalMaxValue, isComputeFeatureSig) = getParam()

    val begin = System.currentTimeMillis()

    // 构建模型
    val modelPip = HierachyOperator.hierarchyClusterOperator(features.toArray,df, numClusters, standard_scaler, normalMinValue, normalMaxValue, isComputeFeatureSig, true)

    // The operator returns a tuple of pipeline model, predicted DataFrame, FeatureData and
    // importance map. The last two are kept in fields for generateModelInsight.
    var2Importance = modelPip._4.asInstanceOf[mutable.Map[String,Double]]
    featureData = modelPip._3.asInstanceOf[FeatureData]
    // Each pair from cluserNums becomes a string entry, e.g. (0, 120) becomes "0" -> "120".
    featureData.cluserNums().foreach(f => class2Num.put(f._1.toString,f._2.toString))
    val nodeTypeId = this.getNode.getNodeConfigId

    //提取中间列
    val middleColumns = new util.ArrayList[String]
    val deletCols = extactFeatureVecCol(modelPip._1.asInstanceOf[PipelineModel])
    deletCols.foreach(x => {
      middleColumns.add(x)
    })
    mDset.setMiddleColumns(middleColumns)
    val cModel = new Model(nodeTypeId, id, modelPip._1)
    val cModeData = new ClusterModelData
    cModeData.setClass2Num(class2Num)
    cModel.setModelData(cModeData)
    this.setModelPortValue(cModel)
    // The same MineDataSet object is sent out, now holding the operator's DataFrame in place of
    // the input one.
    mDset.setData(modelPip._2)
    this.setOutPortValue("exa", mDset)
  }

  override def generateModelInsight(execution: Execution, port: String): ClusteringInsightData = {
    val hierarchyInsightData = new ClusteringInsightData(port)
    val portType = getOutPortObjByCode(port).getType
    // Any other port type gets back an insight object holding only the port.
    if (portType == "model") {
      val (centerTable, distanceTable, classNum, clusterPicDataList, clusterPicType, xyTitles) = ClusterInsightUtil.extactInsightData(featureData, isShowVarImportance, var2Importance)
      hierarchyInsightData.setCenterTable(centerTable)
      hierarchyInsightData.setDistanceTable(distanceTable)
      hierarchyInsightData.setClassNum(classNum)
      hierarchyInsightData.setClusterPicType(clusterPicType)
      hierarchyInsightData.setClusterPicDataList(clusterPicDataList)
      hierarchyInsightData.setXyTitles(xyTitles)
      if(isShowVarImportance){
        // Importance is attached only when getParam turned the flag on.
        hierarchyInsightData.setVar2Importance(JavaConversions.mutableMapAsJavaMap(var2Importance).asInstanceOf[java.util.Map[String,Double]])
      }
    }
    hierarchyInsightData
  }


  /**
    * 获取参数
    * @return
    */
  def getParam()
  :( Int,String,String,String,Boolean) = {
    //  聚类个数
    var numClusters = 3
    // A missing value and the literal text "null" both fall back to 3 clusters.
    if (this.getString("numClusters") != null && !"null".equals(this.getString("numClusters"))) {
      numClusters = this.getInt("numClusters")
    }

    // 是否标准化
    var standard_scaler = "None"
    if (this.getString("standard_scaler") != null && !"null".equals(this.getString("standard_scaler"))) {
      standard_scaler = this.getString("standard_scaler")
    }

    // 标准化最小值
    val normalMinValue = this.getString("normalMinValue")
    // 标准化最大值
    val normalMaxValue = this.getString("normalMaxValue")

    // 是否计算特征重要性
    if (this.getBoolean("isComputeFeatureSig") != null && !"null".equals(this.getBoolean("isShowVarImportance"))) {
      // The field read here is also what the tuple returns as isComputeFeatureSig.
      isShowVarImportance = this.getBoolean("isShowVarImportance")
    }
    Tuple5[ Int,String ,String, String,Boolean ](numClusters, standard_scaler, normalMinValue, normalMaxValue,isShowVarImportance)
  }

  /**
    * 提取中间列名
    *
    * @param pipelineModel 管道模型
    * @return
    */
  def extactFeatureVecCol(pipelineModel: PipelineModel): Array[String] = {
    //倒数第二个
    val pstages = pipelineModel.stages
    // Assumes at least two stages, with the cluster model second from last. With four stages it
    // reads index 2, and any other stage type there fails the cast.
    val hierarchyClusterModel = pipelineModel.stages(pstages.length - 2).asInstanceOf[HierarchyClusterModel]
    val processModel = pipelineModel.stages(0).asInstanceOf[ClusterPreprocessModel]
    // distinct keeps a single name when both stages use the same column.
    val deletCols = Array(hierarchyClusterModel.getFeaturesCol, processModel.getFeatureVec).distinct
    deletCols
  }
}
