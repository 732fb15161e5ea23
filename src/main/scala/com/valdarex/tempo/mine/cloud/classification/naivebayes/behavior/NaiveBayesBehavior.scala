/*
 * Trains a naive Bayes classifier on the dataset from the "exa" in-port and keeps display state
 * for a later model insight. doExecute filters the chosen features, requires a label, passes the
 * smoothing, model type and importance flag to NaiveBayesOperator, then unpacks its result tuple
 * into the fields, the model port and the "exa" out-port. generateModelInsight reads only those
 * fields, so it shows data only after doExecute has run.
 */
package com.valdarex.tempo.mine.cloud.classification.naivebayes.behavior

import java.util

import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.classification.naivebayes.NativeBayesClassificationInsightData
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.cloud.classification.behavior.ClassificationBehavior
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, Model}
import com.valdarex.tempo.mine.operator.insight.InsightData
import com.valdarex.tempo.mine.operator.Execution
import org.apache.spark.ml.tempo.algorithm.classification.naivebayes.NaiveBayesOperator
import org.apache.spark.sql.DataFrame
import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer

class NaiveBayesBehavior extends ClassificationBehavior {
  /**
   * Rows of the summary table, with every cell turned into a string.
   */
  var tableInfo = new util.ArrayList[util.ArrayList[String]]()
  var isShowVarImportance: Boolean = false
  /**
   * Sent to the insight only when isShowVarImportance is true.
   */
  var var2Importance = scala.collection.mutable.Map[String, Double]()
  var classesArray = new util.ArrayList[String]()

  def doExecute(execution: Execution): Unit = {
    val mDset = this.getInPortValue("exa").asInstanceOf[MineDataSet]
    val id = this.getNode.getId
    val df = mDset.getData.asInstanceOf[DataFrame]
    val label = this.getLabel(mDset)
    val featuresTemp = this.getFeature(mDset)
    // keep only the selected features that exist as columns of the input data
    val features = ArrayBuffer[String]()
    featuresTemp.map(x => {
      if (df.columns.contains(x)) {
        features.append(x)
      }
    })
    // A missing label stops the run with a MineException carrying an error code before any
    // training.
    if (label == null) {
      var e = new MineException
      e.setCode("ALG-E112")
      throw e
    }
    val smoothing = this.getDouble("smoothing")
    val modelType = getString("modelType")
    isShowVarImportance = getBoolean("isShowVarImportance")

    new NaiveBayesOperator()
    val modelPip
    = new NaiveBayesOperator().naiveBayesClassifierOperator(features.toArray, label, df, smoothing, modelType,isShowVarImportance)
    // Tuple positions used: _1 model, _2 output data, _5 classes, _6 table rows, _7 importance
    // map.
    var2Importance = modelPip._7

    val showInfoTab = modelPip._6
    showInfoTab.foreach(x => {
      var rowInfo = new util.ArrayList[String]()
      x.foreach(y => rowInfo.add(y.toString))
      tableInfo.add(rowInfo)
    })
    modelPip._5.foreach(x => {
      classesArray.add(x)
    })

    val nodeTypeId = this.getNode.getNodeConfigId()

    this.setModelPortValue(new Model(nodeTypeId, id, modelPip._1))

    // The input MineDataSet object is reused, with its data replaced by the operator's output
    // data.
    mDset.setData(modelPip._2)
    this.setOutPortValue("exa", mDset)
  }

  override def generateModelInsight(execution: Execution, port: String): InsightData = {
    val insightdata = new NativeBayesClassificationInsightData(port)
    val portType = this.getOutPortObjByCode(port).getType
    // For any other port type the insight is returned with none of the stored fields set.
    if ("model" == portType) {
      insightdata.setTableInfo(tableInfo)
      insightdata.setClassesArray(classesArray)
      insightdata.setNewNativeVersion("1")
      if (isShowVarImportance) {
        insightdata.setVar2Importance(var2Importance)
      }
    }
    return insightdata
  }
}
