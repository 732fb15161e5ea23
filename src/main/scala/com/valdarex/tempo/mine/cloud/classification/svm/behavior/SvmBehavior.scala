/*
 * Trains a multi-class SVM on the dataset read from the exa port and exposes the fitted model for
 * insight views. doExecute keeps only configured features that exist in the data, passes them with
 * the scaling, iteration, regularisation and kernel settings to the SVM operator, and stores the
 * pipeline, SVM model, importances, weights and intercepts in fields. generateModelInsight reads
 * pipe and rsModel back through getInsightData, so doExecute must run first on the same instance.
 */
package com.valdarex.tempo.mine.cloud.classification.svm.behavior

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.cloud.classification.behavior.ClassificationBehavior
import com.valdarex.tempo.mine.cloud.classification.svm.SvmClassificationInsightData
import com.valdarex.tempo.mine.operator.datameta.Model
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.insight.InsightData
import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.tempo.algorithm.classification.svm.{SVMMutilClassClassifierOperator, SVMMutilClassModel}
import org.apache.spark.ml.tempo.algorithm.dataprocess.classification.ClassificationPreprocessModel
import java.util.{ArrayList, HashMap}

import org.apache.spark.mllib.linalg.Vector

import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer

class SvmBehavior extends ClassificationBehavior {
  /**
   * Appended to by doExecute and never cleared, so a second run adds to the earlier contents.
   */
  var weightsArray = new ArrayList[ArrayList[ArrayList[Double]]]()
  var interceptArray = new ArrayList[ArrayList[Double]]()
  var var2Importance = scala.collection.mutable.Map[String, Double]()
  var isShowVarImportance: Boolean = false
  /**
   * Both stay null until doExecute runs; generateModelInsight dereferences them for a model port.
   */
  var pipe: PipelineModel = null
  var rsModel: SVMMutilClassModel = null

  /**
   * Builds one entry per class pair in one-vs-one order, keyed by an "a vs b" title and holding
   * the pair's sample strings, weight vector and intercept. index advances once per pair, so with
   * 3 classes the pairs (0,1), (0,2), (1,2) read model slots 0, 1 and 2.
   */
  def getInsightData(pipe: PipelineModel, rsModel: SVMMutilClassModel) = {
    // 获取标签处理的stage
    val map = pipe.stages(0).asInstanceOf[ClassificationPreprocessModel].labelMap.map(x => (x._2, x._1))
    val label = map.toArray.sortBy(_._2).map(x => x._1)
    var res = scala.collection.mutable.Map[String, (Array[String], Vector, Double)]()
    var index = 0
    for (i <- 0 until map.size) {
      for (j <- i + 1 until map.size) {
        val samples = rsModel.sampled(index)
        // Keeps the distinct text before the first comma of each sample in first-seen order; a
        // sample without a comma makes substring throw.
        val localLabels = samples.map(x => x.substring(0, x.indexOf(","))).foldLeft(List[String]())((coll, curr) =>
          if (coll.contains(curr)) coll else coll :+ curr)

        if (localLabels.size >= 2)
          res += (localLabels(0) + " vs " + localLabels(1)) -> (rsModel.sampled(index),
            rsModel.getWeights()(0)(index), rsModel.getIntercepts()(0)(index))
        else
          // With fewer than two distinct labels, the title falls back to the first two sorted
          // labels, so several pairs can share one key and the last written wins.
          res += (label(0) + " vs " + label(1)) -> (rsModel.sampled(index),
            rsModel.getWeights()(0)(index), rsModel.getIntercepts()(0)(index))
        index = index + 1
      }
    }
    res
  }

  def doExecute(execution: Execution): Unit = {
    val mDset = getInPortValue("exa").asInstanceOf[com.valdarex.tempo.mine.operator.datameta.MineDataSet]
    var id = this.getNode.getId
    val df = mDset.getData.asInstanceOf[org.apache.spark.sql.DataFrame]
    val label = getLabel((mDset))
    val featuresTemp = getFeature((mDset))
    val features = ArrayBuffer[String]()
    featuresTemp.map(x => {
      if (df.columns.contains(x)) {
        features.append(x)
      }
    })
    // A missing label stops the run with code ALG-E112 before any training.
    if (label == null) {
      val e: MineException = new MineException
      e.setCode("ALG-E112")
      throw e
    }
    //特征数据标准化
    val standard_scaler = getString("standard_scaler")
    val normalMinValue = getDouble("normalMinValue").toDouble // 区间最小值
    val normalMaxValue = getDouble("normalMaxValue").toDouble // 区间最大值
    val numIterations = getInt("maxIter") // 迭代次数
    val regParam = getDouble("regParam") // 正则化参数
    val kernelFunction = getString("kernelFunction") // 核函数
    val kernelParam = getDouble("kernelParam") // 核函数参数
    isShowVarImportance = getBoolean("isShowVarImportance")
    val modelPip = new SVMMutilClassClassifierOperator().svmMutilClassClassifierOperator(features.toArray,
      label, df, standard_scaler, normalMinValue, normalMaxValue, numIterations, regParam,
      kernelFunction, kernelParam, isShowVarImportance)
    pipe = modelPip._1.asInstanceOf[PipelineModel]
    rsModel = modelPip._6.asInstanceOf[SVMMutilClassModel]
    val infoToShow = modelPip._3.asInstanceOf[Array[Array[Vector]]]
    var2Importance = modelPip._5.asInstanceOf[scala.collection.mutable.Map[String, Double]]
    // The returned map is not kept; generateModelInsight rebuilds it from the stored fields.
    getInsightData(modelPip._1, modelPip._6)
    infoToShow.foreach(x => {
      val arry = new ArrayList[ArrayList[Double]]()
      x.foreach(y => {
        val arrx = new ArrayList[Double]()
        for (z <- y.toArray) {
          arrx.add(z)
        }
        arry.add(arrx)
        // This add runs once per vector of x, each time adding the same arry list.
        weightsArray.add(arry)
      })
    })
    modelPip._4.asInstanceOf[Array[Array[Double]]].foreach(x => {
      val tempArray = new ArrayList[Double]()
      x.foreach(y => {
        tempArray.add(y)
      })
      interceptArray.add(tempArray)
    })
    val nodeTypeId = getNode.getNodeConfigId
    // The model port carries the fitted pipeline tagged with the node's config id and id, while
    // exa passes on the dataset with its data replaced by the operator's second result.
    setModelPortValue(new Model(nodeTypeId, id, modelPip._1))
    mDset.setData(modelPip._2)
    setOutPortValueBySCode("exa", mDset)
  }

  override def generateModelInsight(execution: Execution, port: String): InsightData = {
    val insightdata = new SvmClassificationInsightData(port)
    val portType = getOutPortObjByCode(port).getType()
    // Ports of any other type return the insight object without weights or importances.
    if (portType == "model") {
      val modelInsightData = getInsightData(pipe, rsModel)
      if (isShowVarImportance) {
        insightdata.setVar2Importance(var2Importance)
      }
      val weightMap = new HashMap[String, ArrayList[Any]]()
      // Each title maps to a three-item list: sample strings, weight vector as an array, and
      // intercept.
      modelInsightData.map(x => {
        val temp = x._2
        val strList = new ArrayList[Any]()
        val t1List = new ArrayList[String]()
        for (s <- temp._1) {
          t1List.add(s)
        }
        strList.add(t1List)
        strList.add(temp._2.toArray)
        strList.add(temp._3)
        weightMap.put(x._1, strList)
      })
      insightdata.setWeightMap(weightMap)
    }
    insightdata
  }
}
