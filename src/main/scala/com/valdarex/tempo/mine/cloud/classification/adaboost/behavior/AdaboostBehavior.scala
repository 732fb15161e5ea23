/*
 * Trains an AdaBoost classifier on the dataset from the exa input port and keeps its per-round
 * statistics for model insight. doExecute reads the label, features and hyperparameters and passes
 * them to AdaboostOperator. It then copies the returned model weights, errors and optional
 * variable importances into instance fields before publishing the model and transformed data.
 * generateModelInsight reads those fields, so it only has content after doExecute has run on the
 * same instance.
 */
package com.valdarex.tempo.mine.cloud.classification.adaboost.behavior

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.cloud.classification.adaboost.AdaboostInsightData
import com.valdarex.tempo.mine.cloud.classification.behavior.ClassificationBehavior
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, Model}
import org.apache.spark.ml.tempo.algorithm.classification.adaboost.AdaboostOperator
import org.apache.spark.sql.DataFrame
import scala.collection.JavaConversions._

class AdaboostBehavior extends ClassificationBehavior {
  /**
   * Set from the node's isShowVarImportance parameter in doExecute; decides whether
   * generateModelInsight attaches var2Importance.
   */
  var isShowVarImportance = false
  var var2Importance = mutable.Map[String,Double]()
  var modelWeightList = new java.util.ArrayList[Double]()
  var errorList = new java.util.ArrayList[Double]()

  def doExecute(execution: Execution): Unit = {
    val mDset = this.getInPortValue("exa").asInstanceOf[MineDataSet]
    val id = this.getNode().getId()
    val df = mDset.getData().asInstanceOf[DataFrame]
    val label = this.getLabel(mDset)
    val featuresTemp = this.getFeature(mDset)
    // keep only the selected features that exist as columns in the input data
    val features = new ArrayBuffer[String]()
    // Selected features with no matching column are dropped without error, e.g. selected [a, b, z]
    // with columns [a, b, y] gives [a, b].
    featuresTemp.map(x => {
      if(df.columns.contains(x)){
        features.append(x)
      }
    })
    // A missing label stops execution with code ALG-E112 before any training.
    if (label == null) {
      val e = new MineException
      e.setCode("ALG-E112")
      throw e
    }

    val standardization = this.getString("standard_scaler")
    val normalMinValue = this.getDouble("normalMinValue")
    val normalMaxValue = this.getDouble("normalMaxValue")
    val iterNum = this.getInt("classifiers")
    val maxIter = this.getInt("maxIter")
    val regParam = this.getDouble("regParam")
    val tol = this.getDouble("tolerance")
    isShowVarImportance = this.getBoolean("isShowVarImportance")
    // The result tuple is read by position: the model, the output data, the model weights, the
    // errors, then the importances.
    val modelPip = new AdaboostOperator().adaboostOperate(features.toArray, label, df,
      standardization, normalMinValue, normalMaxValue, iterNum, maxIter, regParam, tol, isShowVarImportance)
    val modelWeights = modelPip._3
    modelWeights.foreach(x => modelWeightList.add(x))

    val errorArr = modelPip._4
    errorArr.foreach(x => errorList.add(x))

    // The importance element may be null, in which case var2Importance is left unchanged.
    if (modelPip._5 != null) {
      modelPip._5.foreach(f => {
        var2Importance.put(f._1, f._2)
      })
    }

    val nodeTypeId = this.getNode.getNodeConfigId
    val model = new Model(nodeTypeId, id, modelPip._1)
    this.setModelPortValue(model)
    // The incoming MineDataSet object is reused: its data is replaced and the same object goes to
    // the exa output port.
    mDset.setData(modelPip._2)
    this.setOutPortValue("exa", mDset)
  }

  override def generateModelInsight(execution: Execution, port: String): AdaboostInsightData = {
    val insightdata = new AdaboostInsightData(port)
    // Statistics are attached only for a model-type port; any other port gets an insight carrying
    // just its port code.
    if (this.getOutPortObjByCode(port).getType == "model") {
      insightdata.setErrorArr(errorList)
      insightdata.setModelWeights(modelWeightList)
      if (isShowVarImportance) {
        insightdata.setVar2Importance(var2Importance)
      }
    }
    insightdata
  }
}
