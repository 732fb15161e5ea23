/*
 * Runs Gaussian-mixture (EM) clustering on the dataset from input port "exa" and exposes the
 * fitted pipeline as a model plus the transformed data on "exa". doExecute reads the selected
 * feature columns and the form parameters, then calls EMOperator.emClusterOperator, whose result
 * tuple holds the pipeline, the transformed data, the FeatureData and the variable-importance map.
 * doExecute keeps the FeatureData, importance map and importance flag in fields so that
 * generateModelInsight can build the insight tables later. generateModelInsight therefore depends
 * on doExecute having run first on the same instance; until then featureData is null.
 */
package com.valdarex.tempo.mine.cloud.clustering.em.behavior

import java.util

import com.valdarex.tempo.mine.cloud.clustering.behavior.ClusteringBehavior
import com.valdarex.tempo.mine.cloud.clustering.insight.ClusteringInsightData
import com.valdarex.tempo.mine.cloud.clustering.utils.model.ClusterModelData
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, Model}
import com.valdarex.tempo.mine.operator.Execution
import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.clustering.{ClusterInsightUtil, FeatureData, GaussianMixtureModel1}
import org.apache.spark.ml.tempo.algorithm.clustering.em.EMOperator
import org.apache.spark.sql.Dataset

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

/**
  * em算子业务实现类
  */
class EmBehavior extends ClusteringBehavior {
  /**
   * Filled from the third element of the EM result and read only by generateModelInsight.
   */
  var featureData: FeatureData = null
  var featuresCol: String = ""
  /**
   * Replaced by the fourth element of the EM result; it reaches the insight only when
   * isShowVarImportance is true.
   */
  var var2Importance: mutable.Map[String, Double] = mutable.Map()
  /**
   * Stays false unless the "isShowVarImportance" parameter is present and passes the check in
   * doExecute.
   */
  var isShowVarImportance : Boolean = false

  def doExecute(execution: Execution): Unit = {
    val mDset: MineDataSet = getInPortValue("exa").asInstanceOf[MineDataSet]
    val id: String = this.getNode.getId
    val df: Dataset[_] = mDset.getData()
    /*获取当前选择的特征列*/
    val featuresExtact: util.List[String] = extactParam(mDset)
    var features = new ArrayBuffer[String]
    var class2Num = new util.HashMap[String, String];
    // Features are collected in schema order, not selection order: with schema (a, b, c) and
    // selection [c, a], features becomes [a, c].
    val featuresMach = df.schema map {
      x => if (featuresExtact contains x.name) {
        features.append(x.name)
      }
    }
    //获取界面输入的参数值
    val K = getInt("numClusters")
    val maxIterations = getInt("maxIterations")
    val convergenceTol = getDouble("convergenceTol")
    val standardization = getString("standardization")
    val normalMinValue = getDouble("normalMinValue")
    val normalMaxValue = getDouble("normalMaxValue")
    val seed = getLong("seed")
    // The flag is overwritten only when the parameter is set, so otherwise the default false is
    // kept.
    if (getBoolean("isShowVarImportance")!=null && getBoolean("isShowVarImportance")!="null")
    {isShowVarImportance = getBoolean("isShowVarImportance")}
    //进行模型计算
    val modelPip = EMOperator.emClusterOperator(features.toArray, df, K, maxIterations, convergenceTol, seed, standardization,normalMinValue,normalMaxValue,isShowVarImportance,true)
    //整合var2Importance
    var2Importance = modelPip._4
    val var2Importance1: util.HashMap[String, Double] = new util.HashMap[String, Double]()
     var2Importance1.asScala.foreach {
      f => {
      } }

    //整合featureData
    featureData = modelPip._3
    //整合class2Num
    featureData.cluserNums().foreach { f => class2Num.put(f._1.toString, f._2.toString) }
    //获取特征向量列和概率列
    val (featureVecCol, probabilityCol) = extactFeatureVecCol(modelPip._1)
    //中间结果集增加特征向量列和概率列
    val middleColumns = new util.ArrayList[String]
    // The vector column and the probability column are registered as intermediate columns of the
    // dataset.
    middleColumns.add(featureVecCol)
    middleColumns.add(probabilityCol)
    mDset.setMiddleColumns(middleColumns)
    /*添加模型输出端口*/
    val nodeConfigId: String = this.getNode.getNodeConfigId
    val cModel = new Model("em", id, modelPip._1)
    val cModeData = new ClusterModelData
    cModeData.setClass2Num(class2Num)
    cModel.setModelData(cModeData)
    this.setModelPortValue(cModel)
    // The output port carries the transformed data rather than the input data.
    mDset.setData(modelPip._2)
    this.setOutPortValueBySCode("exa", mDset)
  }

  override def generateModelInsight(execution: Execution, port: String): ClusteringInsightData = {
    val insightData = new ClusteringInsightData(port)
    val (centerTable, distanceTable, classNum,clusterPicDataList,clusterPicType,xyTitles)= ClusterInsightUtil.extactInsightData(featureData,isShowVarImportance, var2Importance)
    val portType: String = this.getOutPortObjByCode(port).getType

    // Ports of any other type get an insight with only the port code set.
    if (portType == "model") {
        insightData.setCenterTable(centerTable)
        insightData.setDistanceTable(distanceTable)
        insightData.setClassNum(classNum)
        insightData.setClusterPicType(clusterPicType)
        insightData.setClusterPicDataList(clusterPicDataList)
        insightData.setXyTitles(xyTitles)
       if (isShowVarImportance) insightData.setVar2Importance (var2Importance.asJava)
    }
    insightData
  }

  def extactFeatureVecCol(pipelineModel: PipelineModel): (String, String) = {
    val pstages = pipelineModel.stages
    // Takes the second-to-last stage, so a pipeline of three stages yields stages(1).
    val emModel = pipelineModel.stages(pstages.length - 2).asInstanceOf[GaussianMixtureModel1]
    (emModel.getFeaturesCol, emModel.getProbabilityCol)
  }


}
