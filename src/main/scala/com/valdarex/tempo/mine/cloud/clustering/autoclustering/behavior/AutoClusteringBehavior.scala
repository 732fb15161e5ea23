/*
 * Runs automatic clustering on the dataset from port "exa". It keeps the requested features that
 * exist as columns, turns each algorithm's tuning settings into a parameter tuple, and hands both
 * to AutoClustering, which returns every candidate result and the index of the best one. doExecute
 * must run first, because it fills the shared fields (params, bestModelName, featureData,
 * var2Importance, class2Num) that generateModelInsight and createModelInsightData read later. It
 * then publishes the best fitted pipeline on the model port and the transformed data on "exa",
 * with the feature-vector columns recorded as middle columns.
 */
package com.valdarex.tempo.mine.cloud.clustering.autoclustering.behavior

import java.util

import com.alibaba.fastjson.JSON
import com.valdarex.tempo.mine.cloud.clustering.autoclustering.AutoClusteringInsightData
import com.valdarex.tempo.mine.cloud.clustering.behavior.ClusteringBehavior
import com.valdarex.tempo.mine.cloud.clustering.utils.model.ClusterModelData
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{Meta, MineDataSet, Model}
import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.clustering.{ClusterInsightUtil, FeatureData, GaussianMixtureModel1, KMeansModel}
import org.apache.spark.ml.tempo.algorithm.clustering.autoclustering.AutoClustering
import org.apache.spark.ml.tempo.algorithm.clustering.canopy.MeritCanopyModel
import org.apache.spark.ml.tempo.algorithm.clustering.fuzzycmeans.MeritFuzzyCMeansModel
import org.apache.spark.ml.tempo.algorithm.clustering.hierarchy.HierarchyClusterModel
import org.apache.spark.ml.tempo.algorithm.clustering.kohonen.KohonenNetModel
import org.apache.spark.ml.tempo.algorithm.clustering.pic.MeritPicUDFModel
import org.apache.spark.ml.tempo.algorithm.clustering.twostep.TwoStepClusterModel
import org.apache.spark.ml.tempo.algorithm.dataprocess.clustering.ClusterPreprocessModel
import org.apache.spark.sql.DataFrame

import scala.collection.JavaConversions._
import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

class AutoClusteringBehavior extends ClusteringBehavior {
  /**
   * Maps the transform names in grid settings to the integer codes given to AutoClustering, so
   * ["linear","log"] becomes [0, 2]; any other name throws NoSuchElementException while parsing.
   */
  val mapping: mutable.Map[String, Int] = mutable.Map("linear" -> 0, "square" -> 1, "log" -> 2)
  var bestModelName: String = ""
  var params: mutable.Map[String, String] = mutable.Map()
  var modelPorts: ArrayBuffer[String] = _
  var dataPorts: ArrayBuffer[String] = _
  var inputMeta: Meta = _
  var inputCols: Array[String] = _
  var outputCols: Array[String] = _
  var outputDf: DataFrame = _
  var intputDf: DataFrame = _

  /**
   * When true, variable importance is attached to both kinds of insight data.
   */
  var isGetImportance: Boolean = false
  var var2Importance: mutable.Map[String, Double] = mutable.Map()

  var featureData: FeatureData = _
  var class2Num = new util.HashMap[String, String]()

  def doExecute(execution: Execution): Unit = {
    //获取传入值
    val mDset: MineDataSet = getInPortValue("exa").asInstanceOf[MineDataSet]
    //获取算子id
    val id = this.getNode().getId
    //获取当前输入数据
    var df = mDset.getData().asInstanceOf[DataFrame]

    //获取输入特征features
    val featuresTemp: util.List[String] = extactParam(mDset)
    var features = new ArrayBuffer[String]()
    // map is used only for its side effect; names absent from df are dropped silently and the
    // order returned by extactParam is kept.
    featuresTemp.map(x => if (df.columns.contains(x)) features.append(x))

    //初始化输出端口列表
    modelPorts = new ArrayBuffer[String]()
    dataPorts = new ArrayBuffer[String]()

    //获取传入的参数
    val algIdList = getList("algIdList").toList.map(a => a.toInt)
    val algNameList = getList("algNameList").toList.map(b => b.toString)
    val paramMethodList = getList("paramMethodList").toList.map(d => d.toString)
    val autoParamSetList: util.Map[String, util.List[String]] = getMapList("autoParamSet")

    this.isGetImportance = getBoolean("isGetImportance")

    // 将autoParamSetList转换成autoParamSet
    var autoParamSet = List[(Array[String], Array[Array[String]], Array[Double], Array[Double], Array[Double], Array[Int])]()

    // Entry i of paramMethodList reads its settings from autoParamSet under the key i.toString,
    // such as "0". A method other than default, grid or list adds no tuple, so autoParamSet then
    // has fewer elements than paramMethodList.
    for (i <- 0 until paramMethodList.length) {
      var istr = i.toString
      val methodStr = paramMethodList.apply(i)
      if (methodStr.equals("default")) {
        // "default" passes an all-null tuple, so no parameter values are supplied for that
        // algorithm.
        autoParamSet :+= (null, null, null, null, null, null)
      } else if (methodStr.equals("grid")) {
        // Grid settings: element 0 holds strings, elements 1 to 3 are parsed as doubles, and
        // element 4 holds transform names converted through mapping; slot two of the tuple is left
        // null.
        val v0 = JSON.parseArray(autoParamSetList.get(istr).get(0)).toArray().map(x => x.toString)
        val v1 = JSON.parseArray(autoParamSetList.get(istr).get(1)).toArray().map(_.toString.toDouble)
        val v2 = JSON.parseArray(autoParamSetList.get(istr).get(2)).toArray().map(_.toString.toDouble)
        val v3 = JSON.parseArray(autoParamSetList.get(istr).get(3)).toArray().map(_.toString.toDouble)
        val v4 = JSON.parseArray(autoParamSetList.get(istr).get(4)).toArray().map(x => mapping(x.toString))
        autoParamSet :+= (v0, null, v1, v2, v3, v4)
      } else if (methodStr.equals("list")) {
        val v0 = JSON.parseArray(autoParamSetList.get(istr).get(0)).toArray().map(_.toString)
        // List settings: element 1 is an array of comma-separated strings, each split into its own
        // array, so ["2,3","5"] becomes [[2,3],[5]].
        val v1 = JSON.parseArray(autoParamSetList.get(istr).get(1)).toArray().map(_.toString.split(",").map(_.toString))
        autoParamSet :+= (v0, v1, null, null, null, null)
      }
    }

    // Each result tuple holds a name, parameters, fitted pipeline, transformed data, cluster
    // feature data, variable importance, a Double and an Int id; the second element is the index
    // of the best tuple.
    val resDataAndModel: (Array[(String, mutable.Map[String, String], PipelineModel, DataFrame, FeatureData, mutable.Map[String, Double], Double, Int)], Int) = new AutoClustering().autoClusteringProcess(df, features.toArray, algIdList, algNameList,
      paramMethodList, isGetImportance, autoParamSet)

    // 获取最佳模型对应etl后的数据
    val bestInd = resDataAndModel._2
    val bestRes = resDataAndModel._1(bestInd)
    val bestModel = bestRes._3
    val bestData = bestRes._4
    // 获取最佳模型的对应的参数
    val bestParameter = bestRes._2
    // 获取最佳模型的变量重要性参数
    var2Importance = bestRes._6
    //获取最佳模型的分群数据
    featureData = bestRes._5
    // Cluster counts are stored with string keys and values for ClusterModelData.
    featureData.cluserNums.foreach(f => class2Num.put(f._1.toString, f._2.toString))

    this.params = bestParameter

    val nodeTypeId = this.getNode().getNodeConfigId

    // 最佳模型名称
    bestModelName = bestRes._1.substring(0, bestRes._1.lastIndexOf('_'))

    val model = new Model(nodeTypeId, id, bestModel)
    model.setProducerNodeId(getBestAlgId(resDataAndModel).bestAlgId)
    model.setProducerNodeLabel(bestModelName)

    // These are the feature-vector columns made by the best pipeline; they are recorded as middle
    // columns before the dataset's data is replaced with the best transformed output.
    val deletCols: Array[String] = extactFeatureVecCol(bestModel, bestModelName)

    var middleColumns = new util.ArrayList[String]()
    deletCols.foreach(middleColumns.add(_))
    mDset.setMiddleColumns(middleColumns)
    mDset.setData(bestData)

    // createModelInsightData reads featureData, params, bestModelName and var2Importance, so it
    // must come after all of them are assigned above.
    model.setInsightData(createModelInsightData())
    val cModeData: ClusterModelData = new ClusterModelData
    cModeData.setClass2Num(this.class2Num)
    model.setModelData(cModeData)

    //设置模型输出
    this.setModelPortValue(model)
    //设置输出数据
    this.setOutPortValueBySCode("exa", (mDset))
  }

  /**
    * 提取最佳模型算法名称及参数
    */
  def getBestAlgId(resDataAndModel: (Array[(String, mutable.Map[String, String], PipelineModel, DataFrame, FeatureData, mutable.Map[String, Double], Double, Int)], Int)): BestModel = {
    // Looks up the same best tuple by index; the id comes from its eighth field, so 3 gives
    // "AutoClustering_3".
    val bestIndex = resDataAndModel._2
    val bestRes: (String, mutable.Map[String, String], PipelineModel, DataFrame, FeatureData, mutable.Map[String, Double], Double, Int) = resDataAndModel._1(bestIndex)

    val bestAlgName = bestRes._1
    val bestParams = bestRes._2
    val bestAlgId = "AutoClustering_" + bestRes._8
    BestModel(bestAlgName, bestParams, bestAlgId)
  }

  /**
   * Fills the insight fields only when the port's type is "model"; for any other port it returns
   * an object that carries only the port code. It relies on featureData set by doExecute.
   */
  override def generateModelInsight(execution: Execution, port: String): AutoClusteringInsightData = {
    val autoClusteringInsightData = new AutoClusteringInsightData(port)
    val (centerTable, distanceTable, classNum, clusterPicDataList, clusterPicType, xyTitles) = ClusterInsightUtil.extactInsightData(featureData, isGetImportance, var2Importance)
    // 获取当前输出端的对象类型，根据输出端对象类型创建相应的模型
    val portType = this.getOutPortObjByCode(port).getType

    // 若输出桩的类型为模型，则模型桩用该方式创建
    if (portType == "model") {
      // The Scala map is converted to a java.util.Map before it is stored.
      autoClusteringInsightData.setParams(mutableMapAsJavaMap(this.params))
      autoClusteringInsightData.setBestModelName(this.bestModelName)
      autoClusteringInsightData.setCenterTable(centerTable)
      autoClusteringInsightData.setDistanceTable(distanceTable)
      autoClusteringInsightData.setClassNum(classNum)
      autoClusteringInsightData.setClusterPicType(clusterPicType)
      autoClusteringInsightData.setClusterPicDataList(clusterPicDataList)
      autoClusteringInsightData.setXyTitles(xyTitles)

      if (isGetImportance)
        autoClusteringInsightData.setVar2Importance(var2Importance)
    }

    autoClusteringInsightData

  }

  /**
   * Fills the same fields as generateModelInsight for a model port, but always does so and also
   * tags the producer type as "autoclustering"; doExecute attaches the result to the model it
   * outputs.
   */
  def createModelInsightData(): AutoClusteringInsightData = {
    val autoClusteringInsightData = new AutoClusteringInsightData("model")
    val (centerTable, distanceTable, classNum, clusterPicDataList, clusterPicType, xyTitles) = ClusterInsightUtil.extactInsightData(featureData, isGetImportance, var2Importance)
    autoClusteringInsightData.setProducerNodeTypeId("autoclustering")
    autoClusteringInsightData.setParams(params)
    autoClusteringInsightData.setBestModelName(bestModelName)
    autoClusteringInsightData.setCenterTable(centerTable)
    autoClusteringInsightData.setDistanceTable(distanceTable)
    autoClusteringInsightData.setClassNum(classNum)
    autoClusteringInsightData.setClusterPicType(clusterPicType)
    autoClusteringInsightData.setClusterPicDataList(clusterPicDataList)
    autoClusteringInsightData.setXyTitles(xyTitles)

    if (isGetImportance)
      autoClusteringInsightData.setVar2Importance(var2Importance)

    autoClusteringInsightData
  }

  // 提取模型中不同训练的特征向量字段
  def extactFeatureVecCol(pipelineModel: PipelineModel, bestModelName: String): Array[String] = {
    // Stage 0 is cast to ClusterPreprocessModel and the second-to-last stage to the named
    // algorithm's model; a different stage layout throws ClassCastException. Each branch pairs the
    // model's features column with the preprocessing feature-vector column, and distinct keeps one
    // copy when the two names are equal.
    val pstages = pipelineModel.stages
    val processModel: ClusterPreprocessModel = pipelineModel.stages(0).asInstanceOf[ClusterPreprocessModel]
    var deletCols: Array[String] = null

    if (bestModelName == "canopy") {
      val commonModel: MeritCanopyModel = pipelineModel.stages(pstages.length - 2).asInstanceOf[MeritCanopyModel]
      deletCols = Array(commonModel.getFeaturesCol, processModel.getFeatureVec).distinct
    } else if (bestModelName == "em") {
      val commonModel: GaussianMixtureModel1 = pipelineModel.stages(pstages.length - 2).asInstanceOf[GaussianMixtureModel1]
      deletCols = Array(commonModel.getFeaturesCol, processModel.getFeatureVec).distinct
    } else if (bestModelName == "fuzzycmeans") {
      val commonModel: MeritFuzzyCMeansModel = pipelineModel.stages(pstages.length - 2).asInstanceOf[MeritFuzzyCMeansModel]
      deletCols = Array(commonModel.getFeaturesCol, processModel.getFeatureVec).distinct
    } else if (bestModelName == "hierarchy") {
      val commonModel: HierarchyClusterModel = pipelineModel.stages(pstages.length - 2).asInstanceOf[HierarchyClusterModel]
      deletCols = Array(commonModel.getFeaturesCol, processModel.getFeatureVec).distinct
    } else if (bestModelName == "kmeans") {
      val commonModel: KMeansModel = pipelineModel.stages(pstages.length - 2).asInstanceOf[KMeansModel]
      deletCols = Array(commonModel.getFeaturesCol, processModel.getFeatureVec).distinct
    } else if (bestModelName == "kohonen") {
      val commonModel: KohonenNetModel = pipelineModel.stages(pstages.length - 2).asInstanceOf[KohonenNetModel]
      deletCols = Array(commonModel.getFeaturesCol, processModel.getFeatureVec).distinct
    } else if (bestModelName == "pic") {
      val commonModel: MeritPicUDFModel = pipelineModel.stages(pstages.length - 2).asInstanceOf[MeritPicUDFModel]
      deletCols = Array(commonModel.getFeaturesCol, processModel.getFeatureVec).distinct
    } else if (bestModelName == "twostep") {
      val commonModel: TwoStepClusterModel = pipelineModel.stages(pstages.length - 2).asInstanceOf[TwoStepClusterModel]
      // twostep uses the fixed column name "feaVec" and does not read it from the model.
      deletCols = Array("feaVec", processModel.getFeatureVec).distinct
    } else {
      // For any other name nothing is assigned, so null is returned.
      println("??")
    }
    deletCols
  }

}
