/*
 * Trains a gradient-boosted tree classifier on the dataset from the "exa" in-port and publishes
 * the fitted model and the operator's output data. doExecute gathers label, features and
 * parameters, runs GBDTClassifierOperator, and keeps its tree strings and importances in fields.
 * generateModelInsight reads those fields, so it reports only what the last doExecute stored.
 */
package com.valdarex.tempo.mine.cloud.classification.gbtclassification.behavior

import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.classification.gbtclassification.GBDTClassificationInsightData
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.cloud.classification.behavior.ClassificationBehavior
import com.valdarex.tempo.mine.operator.insight.InsightData
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, Model}
import com.valdarex.tempo.mine.operator.Execution
import org.apache.spark.ml.tempo.algorithm.classification.gbdt.GBDTClassifierOperator

import scala.collection.mutable.Map
import scala.collection.JavaConversions._

class GBDTBehavior extends ClassificationBehavior {

  /**
   * Filled from the third element of the operator result; stays empty until doExecute runs.
   */
  var treeStringMap: Map[String, String] = Map()
  var var2Importance: Map[String, Double] = Map()
  /**
   * Taken from the "isShowVarImportance" parameter; it is passed to the operator and decides
   * whether importances reach the insight.
   */
  var isShowVarImportance = false
  def doExecute(execution: Execution): Unit = {

    val mDset: MineDataSet = getInPortValue("exa").asInstanceOf[MineDataSet]
    val id = getNode().getId
    var df = mDset.getData

    println("=" *20)
    df.show(false)
    val label: String = getLabel(mDset)
    val featuresTemp = getFeature(mDset)
    //移除在训练集中不存在的特征
    var features = scala.collection.mutable.ArrayBuffer[String]()
    // Keeps feature order; for features a, b, c and columns a, c the result is [a, c].
    featuresTemp.map(x => if (df.columns.contains(x)) features.append(x))
    //若不存在label，则抛出异常，提示必须要有label
    if (label == null) {
      val e = new MineException()
      e.setCode("ALG-E005")
      throw e
    }

    val lossFunc = getString("lossFunction")

    val learnRate = getDouble("stepSize")
    val maxIterNum = getInt("maxIter")
    val impurity = getString("impurity")
    val maxDepth = getInt("maxDepth")
    val maxBins = getInt("maxBins")
    val threshold = getDouble("tolerance")
    getBoolean("getImportance")
    isShowVarImportance = getBoolean("isShowVarImportance")

    val gbdtOper:GBDTClassifierOperator = new GBDTClassifierOperator
    // The result tuple holds the model, the output data, the tree strings and the importances, in
    // that order.
    val modelPip = gbdtOper.gbdtClassifierOperator(features.toArray,label,df,
      lossFunc,learnRate,maxIterNum,impurity,maxDepth,maxBins,threshold,isShowVarImportance)
    treeStringMap = modelPip._3
    var2Importance = modelPip._4
    val nodeTypeId: String = getNode().getNodeConfigId
    setModelPortValue(new Model(nodeTypeId, id, modelPip._1))
    // The same dataset object gets its data replaced before going out on "exa".
    mDset.setData(modelPip._2)
    setOutPortValueBySCode("exa", mDset)
  }

  override def generateModelInsight(execution: Execution, port: String): InsightData = {

    val insightdata = new GBDTClassificationInsightData(port)
    val portType = this.getOutPortObjByCode(port).getType
    // For ports of any other type the insight is returned without content.
    if (portType == "model") {
      if (isShowVarImportance) {
        insightdata.setVar2Importance(var2Importance)
        }
      insightdata.setTreeString(treeStringMap)
    }
    insightdata
  }

}
