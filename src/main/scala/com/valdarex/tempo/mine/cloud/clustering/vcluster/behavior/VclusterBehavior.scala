/*
 * Runs visual clustering on the data set arriving at port "exa", keeps the results in fields, and
 * later turns them into a front-end insight object. doExecute picks the feature columns, reads
 * parameters through getParam and trains through VisualOperator.vClusterOperator. It then copies
 * the returned tuple into Java collections: per-layer sigma data, center items, cluster counts and
 * variable importance. After that it registers a model, samples about 1200 rows for display and
 * writes the scored data back to the port. generateModelInsight reads those fields, so it needs
 * doExecute to have run on the same instance first.
 */
package com.valdarex.tempo.mine.cloud.clustering.vcluster.behavior

import java.util
import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.clustering.vcluster.VisualClusteringInsightData
import com.valdarex.tempo.mine.base.utils.MineBaseUtil
import com.valdarex.tempo.mine.cloud.clustering.behavior.ClusteringBehavior
import com.valdarex.tempo.mine.cloud.clustering.utils.model.ClusterModelData
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, Model}
import com.valdarex.tempo.mine.operator.Execution
import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.clustering.{ClusterInsightUtil, FeatureData}
import org.apache.spark.ml.tempo.algorithm.clustering.visualcluster.{MeritVisualClusteringModel, VisualOperator}
import org.apache.spark.ml.tempo.algorithm.dataprocess.clustering.ClusterPreprocessModel

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

class VclusterBehavior extends ClusteringBehavior {


  val FEATURES: String = "features"
  val FEATURESSTD: String = "featuresstd"
  val PREDICTION: String = "prediction"
  val PREDICTIONLABLE: String = "predictedLabel"

  /**
   * Stays null until doExecute stores the FeatureData returned by training.
   */
  var featureData: FeatureData = null
  /**
   * Holds one map per layer, with the keys sigma, downList, upList and sigmaIterLength.
   */
  var visual3DInfo: util.ArrayList[util.HashMap[String, Object]] = new util.ArrayList[util.HashMap[String, Object]]()
  var oriDataSet: util.ArrayList[util.ArrayList[String]] = new util.ArrayList[util.ArrayList[String]]()
  /**
   * Holds only the key "node", which maps to one {"item": vector} entry per center.
   */
  var centers: util.HashMap[String, util.ArrayList[util.HashMap[String, util.ArrayList[java.lang.Double]]]] = new util.HashMap[String, util.ArrayList[util.HashMap[String, util.ArrayList[java.lang.Double]]]]()
  /**
   * doExecute adds to this list but never clears it; names appear in the data frame's column
   * order.
   */
  var featureNames = new util.ArrayList[String]()
  var var2Importance: mutable.Map[String, Double] = mutable.Map[String, Double]()
  /**
   * getParam sets this, and generateModelInsight reads it to decide whether importance is shown.
   */
  var isShowVarImportance = false

  /**
    * 功能描述: 输入算子参数，返回一个数据结果，并添加到算子输出端口上
    *
    * @param execution 输入算子参数
    * @return void
    */
  def doExecute(execution: Execution): Unit = {


    //数据集
    val mDset: MineDataSet = getInPortValue("exa").asInstanceOf[MineDataSet];

    /**********************获取参数**********************/
    val id = getNode.getId
    val df = mDset.getData
    val featuresExtact = extactParam(mDset)
    val features = new ArrayBuffer[String]()
    // Walks the schema, so feature order follows the data frame columns; requested names missing
    // from the schema are dropped.
    val featuresMach = df.schema.map(x => {
      if (featuresExtact.contains(x.name)) {
        features.append(x.name)
      }
    })
    features.foreach(x => featureNames.add(x))
    df.show()
    // The tuple is positional, so its order must match the parameter order vClusterOperator takes
    // below.
    val (numClusters, sigma, sigmaIterLength, isAutoClustring, standard_scaler, normalMinValue, normalMaxValue, isComputeFeatureSig) = getParam()

    /**********************模型训练**********************/
    val ts = System.currentTimeMillis()
    // Elements of the result as used here: _1 pipeline model, _2 scored data frame, _3
    // FeatureData, _4 per-layer info, _5 center vectors, _6 variable importance.
    val modelPip = VisualOperator.vClusterOperator(features.toArray, df, numClusters, sigma, sigmaIterLength, isAutoClustring, standard_scaler, normalMinValue, normalMaxValue, isComputeFeatureSig, true)
    var2Importance = modelPip._6
    featureData = modelPip._3
    val class2Num = new util.HashMap[String, String]()
    // Cluster id and count are both stored as strings, e.g. (0, 250) becomes "0" -> "250".
    featureData.cluserNums.foreach(f => {
      class2Num.put(f._1.toString, f._2.toString)
    })
    val layerInfoArr = modelPip._4

    //循环的次数也就是层数
    layerInfoArr.foreach(f => {
      val childrenInfo: util.HashMap[String, Object] = new util.HashMap[String, Object]()
      val downList: util.ArrayList[util.ArrayList[Double]] = new util.ArrayList[util.ArrayList[Double]]()
      val upList: util.ArrayList[util.ArrayList[Double]] = new util.ArrayList[util.ArrayList[Double]]()
      f._2.foreach(x => {
        val downListChild = new util.ArrayList[Double]
        x.foreach(y => {
          downListChild.add(y)
        })
        downList.add(downListChild)
      })
      f._3.foreach(x => {
        val upListChild = new util.ArrayList[Double]()
        x.foreach(y => {
          upListChild.add(y)
        })
        upList.add(upListChild)
      })
      childrenInfo.put("sigma", f._1)
      childrenInfo.put("downList", downList)
      childrenInfo.put("upList", upList)
      childrenInfo.put("sigmaIterLength", f._4)
      visual3DInfo.add(childrenInfo)
    })

    val node = new util.ArrayList[util.HashMap[String, util.ArrayList[java.lang.Double]]]()
    modelPip._5.foreach(x => {
      val nodeChild = new util.HashMap[String, util.ArrayList[java.lang.Double]]()
      val item = new util.ArrayList[java.lang.Double]()
      x.foreach(y => {
        item.add(y)
      })
      nodeChild.put("item", item)
      node.add(nodeChild)
    })
    centers.put("node", node)
    /**********************模型保存**********************/
    //保存中间列
    val t1 = System.currentTimeMillis()
    // Wraps the trained pipeline as a model named "Vcluster", keyed by this node's id.
    val cModel = new Model("Vcluster", id, modelPip._1)

    //中间列
    val deletCols = extactFeatureVecCol(modelPip._1)
    val middleColumns = new util.ArrayList[String]()
    deletCols.foreach(x => middleColumns.add(x))
    mDset.setMiddleColumns(middleColumns)

    //类个数
    val cModeData = new ClusterModelData
    cModeData.setClass2Num(class2Num)
    cModel.setModelData(cModeData)
    val modelType = getNode.getNodeType

    /**********************数据处理结果输出**********************/

    val rsize = modelPip._2.count()
    // A full projection, kept as is when the result has 1200 rows or fewer.
    var insightDf = modelPip._2.select("*")
    //结果行数超过1200时按类别抽样
    if (rsize > 1200) {
      //按类抽取属于自己类别的数据
      val pstages = modelPip._1.stages
      // Takes the clustering model from the second-to-last pipeline stage; the cast throws if that
      // stage is a different type.
      val meritVisualClusteringModel = pstages(pstages.length - 2).asInstanceOf[MeritVisualClusteringModel]
      val cols = modelPip._2.columns
      var predIdx = -1
      // predIdx keeps the last matching column and stays -1 if the prediction column is absent.
      for (i <- 0 until cols.length) {
        val s = cols(i)
        if (s == meritVisualClusteringModel.getPredictionCol) {
          predIdx = i
        }
      }
      val resCols = cols.filter(x => x != meritVisualClusteringModel.getPredictionCol)
      // Keys every row by its prediction read as a String, so sampling can be done per cluster.
      val resultRdd = modelPip._2.rdd.map(x => {
        (x.getAs[String](predIdx), x)
      })
      val clusterVal = modelPip._2.select(meritVisualClusteringModel.getPredictionCol).distinct().rdd.map(x => {
        x.getAs[String](0)
      }).collect()
      // Each cluster is sampled at the same rate. For example, 6000 rows give 1200 / 6000 = 0.2,
      // so each cluster keeps about 20% of its own rows.
      val fraction = 1200.0 / rsize
      val sMap = clusterVal.map((_, fraction)).toMap
      // Samples without replacement using fixed seed 1, so reruns pick the same rows; the kept
      // count is only near 1200.
      val insightRDD = resultRdd.sampleByKey(false, sMap, 1L).map(x => x._2)
      // Rebuilds a data frame from the sampled rows, using the scored output's schema.
      insightDf = df.sparkSession.createDataFrame(insightRDD, modelPip._2.schema)
    }
    // Passing the sampled row count makes the conversion include every sampled row.
    oriDataSet = MineBaseUtil.convertDfToJavaList(insightDf, insightDf.count().toInt, false)

    setModelPortValue(cModel)
    // The port receives the full scored data; only the insight view uses the sample.
    mDset.setData(modelPip._2)
    setOutPortValueBySCode("exa", mDset)
  }

  /**
    * 功能描述: 获取算法所有参数
    *
    * @return (numClusters, sigma, sigmaIterLength, isAutoClustring, standard_scaler, normalMinValue, normalMaxValue, isShowVarImportance)
    */
  def getParam(): (Int, Double, Double, Boolean, String, String, String, Boolean) = {
    // Each setting falls back to its default when absent or given as the text "null"; e.g.
    // numClusters stays 3 unless set.
    var numClusters = 3
    if (getString("numClusters") != null && getString("numClusters") != "null") {
      numClusters = getInt("numClusters")
    }

    var sigma = 0.01
    if (getString("sigma") != null && getString("sigma") != "null") {
      sigma = getDouble("sigma")
    }

    var sigmaIterLength = 0.01
    if (getString("sigmaIterLength") != null && getString("sigmaIterLength") != "null") {
      sigmaIterLength = getDouble("sigmaIterLength")
    }

    var isAutoClustring = false
    if (getString("isAutoClustring") != null && getString("isAutoClustring") != "null") {
      isAutoClustring = getBoolean("isAutoClustring")
    }

    var standard_scaler = "None"
    if (getString("standard_scaler") != null && getString("standard_scaler") != "null") {
      standard_scaler = getString("standard_scaler")
    }

    // The normalization bounds are passed on as raw strings with no default, so they may be null.
    val normalMinValue = getString("normalMinValue")

    val normalMaxValue = getString("normalMaxValue")

    if (getBoolean("isShowVarImportance") != null && getBoolean("isShowVarImportance") != "null") {
      // Writes the field as well as the returned value, so generateModelInsight sees the same
      // flag.
      isShowVarImportance = getBoolean("isShowVarImportance")
    }

    (numClusters, sigma, sigmaIterLength, isAutoClustring, standard_scaler, normalMinValue, normalMaxValue, isShowVarImportance)

  }

  /**
    * 功能描述: 设置算法输出结果展示的基本信息
    *
    * @param execution
    * @param port
    * @return com.valdarex.tempo.com.valdarex.tempo.mine.cloud.clustering.vcluster.VisualClusteringInsightData
    */
  override def generateModelInsight(execution: Execution, port: String): VisualClusteringInsightData = {

    //创建Insight展示对象
    val insightData: VisualClusteringInsightData = new VisualClusteringInsightData(port)

    // Built from the featureData and importance fields that doExecute filled in.
    val (centerTable, distanceTable, classNum, clusterPicDataList, clusterPicType, xyTitles) = ClusterInsightUtil.extactInsightData(featureData, isShowVarImportance, var2Importance)

    /**
      * 获取前台模型insight
      */
    if (getOutPortObjByCode(port).getType == "model") {
      insightData.setCenterTable(centerTable)
      insightData.setDistanceTable(distanceTable)
      insightData.setClassNum(classNum)
      insightData.setClusterPicType(clusterPicType)
      insightData.setClusterPicDataList(clusterPicDataList)
      insightData.setVisual3dInfo(visual3DInfo)
      insightData.setOriDataSet(oriDataSet)
      insightData.setCenters(centers)
      insightData.setFeatureNames(featureNames)
      insightData.setXyTitles(xyTitles)
      if (isShowVarImportance) {
        import scala.collection.JavaConversions._
        insightData.setVar2Importance(var2Importance)
      }
    }

    // Runs for every port, whether or not the fields were filled.
    insightData.checkInsightInfoSize()
    insightData

  }

  /**
    * 功能描述: 抽取来自pipelineModel特征向量列
    */
  def extactFeatureVecCol(pipelineModel: PipelineModel): Array[String] = {
    val pstages = pipelineModel.stages
    val visualClusterModel = pstages(pstages.length - 2).asInstanceOf[MeritVisualClusteringModel]
    // Expects the first pipeline stage to be the preprocessing model; the cast throws otherwise.
    val processModel = pstages(0).asInstanceOf[ClusterPreprocessModel]
    // distinct leaves a single name when the features column and the vector column are the same.
    val deletCols = Array(visualClusterModel.getFeaturesCol, processModel.getFeatureVec).distinct
    deletCols
  }
}
