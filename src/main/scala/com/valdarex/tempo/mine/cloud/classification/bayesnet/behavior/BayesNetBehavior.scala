/*
 * Trains a Bayes net classifier on the dataset from input port "exa" and keeps the fitted model's
 * description for insight reporting. doExecute keeps only the configured features that exist as
 * columns, reads the search settings and passes them to BayesNetClfOperator. It then stores the
 * returned XML, importance map and feature count in fields, and publishes the model and the
 * returned data. generateModelInsight reads those fields, so it shows the last run, or empty
 * defaults before any run.
 */
package com.valdarex.tempo.mine.cloud.classification.bayesnet.behavior

import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.classification.bayesnet.BayesNetClassificationInsightData
import com.valdarex.tempo.mine.cloud.classification.behavior.ClassificationBehavior
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, Model}
import com.valdarex.tempo.mine.operator.insight.InsightData
import org.apache.spark.ml.tempo.algorithm.classification.bayesnet.BayesNetClfOperator
import org.apache.spark.sql.Dataset
import scala.collection.mutable.{ArrayBuffer, Map}

import scala.collection.JavaConversions._

class BayesNetBehavior extends ClassificationBehavior {

  var modelInfoXml=""

  var isShowVarImportance=false

  /**
   * Filled from the operator's fourth result; reported only when isShowVarImportance was true.
   */
  var var2Importance: Map[String, Double] = Map()

  var columnCount =0

  def doExecute(execution: Execution): Unit = {
      val mDset = this.getInPortValue("exa").asInstanceOf[MineDataSet]
      val id = this.getNode.getId
      val df = mDset.getData.asInstanceOf[Dataset[_]]
      val featuresTemp = this.getFeature(mDset)
      val label =  this.getLabel(mDset)

      // keep only the features that exist as columns in the input data
      val features = new ArrayBuffer[String]()
      // Keeps the configured feature order; duplicates stay in.
      featuresTemp.map(x=>{
        if(df.columns.contains(x)){
          features.+=(x)
        }
      })
      this.isShowVarImportance = this.getBoolean("isShowVarImportance")
      val isUseADTree = this.getBoolean("isUseADTree")
      val isUseRandomOrder = this.getBoolean("isUseRandomOrder")
      val isUseMarkovBlanket = this.getBoolean("isUseMarkovBlanket")
      val scoreType = this.getInt("scoreType")
      val maxNumOfParents = this.getInt("maxNumOfParents")
      // Counts only the kept features, not every column in df.
      columnCount = features.length
      // Result tuple: model, output data, model XML, importance map.
      val modelPip = BayesNetClfOperator.BayesNetOperator(features.toArray, label, df, isUseADTree, isUseRandomOrder, isUseMarkovBlanket, scoreType, maxNumOfParents,this.isShowVarImportance)
      val nodeTypeId = this.getNode.getNodeConfigId

    modelInfoXml = modelPip._3
      var2Importance = modelPip._4
      this.setModelPortValue(new Model(nodeTypeId, id, modelPip._1))
      // The input dataset object is changed in place and sent out again on "exa".
      mDset.setData(modelPip._2)
      this.setOutPortValue("exa", mDset)

  }
  override def generateModelInsight(execution: Execution, port: String): InsightData = {
    val insightdata = new BayesNetClassificationInsightData(port)
    val portType = getOutPortObjByCode(port).getType
    // Only model-type ports get the stored fields; any other port gets an empty insight.
    portType match {
      case "model" => {
        insightdata.setModelInfoXml(modelInfoXml)
        insightdata.setColumnCount(columnCount)
        if (isShowVarImportance)
        insightdata.setVar2Importance(var2Importance)
      }
      case _ =>
    }
    insightdata
  }
}
