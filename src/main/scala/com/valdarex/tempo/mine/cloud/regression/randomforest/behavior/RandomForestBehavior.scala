/*
 * Trains a random forest regressor on the dataset from the "exa" input port. It publishes the
 * fitted pipeline as a model and sends the transformed data back out on "exa", recording the
 * feature-vector column as a middle column. doExecute has to run before generateModelInsight,
 * because it fills the three fields that the insight reads.
 */
package com.valdarex.tempo.mine.cloud.regression.randomforest.behavior

import java.util

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.cloud.regression.behavior.RegressionBehavior
import com.valdarex.tempo.mine.cloud.regression.randomforest.RandomForestRegressionInsightData
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, Model}
import com.valdarex.tempo.mine.operator.insight.InsightData
import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.tempo.algorithm.dataprocess.regression.{RegressionPreprocessModel}
import org.apache.spark.ml.tempo.algorithm.regression.randomforest.{RandomForestRegressorOperator}
import org.apache.spark.sql.{DataFrame}

import scala.collection.JavaConversions._
import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

/**
  * @Description 随机森林behavior实现
  */
class RandomForestBehavior extends RegressionBehavior {

  /**
   * These fields are shared with generateModelInsight and stay empty or false until doExecute sets
   * them.
   */
  var treeString :String= ""
  var isShowVarImportance:Boolean=false
  var var2Importance: mutable.Map[String, Double]= mutable.Map()

  def doExecute(execution: Execution): Unit = {
    val mDset = this.getInPortValue("exa").asInstanceOf[MineDataSet]
    val id = this.getNode.getId
    val df = mDset.getData.asInstanceOf[DataFrame]
    val label = this.getLabel(mDset)
    val featuresTemp = this.getFeature(mDset)

    // Features are kept in the DataFrame's schema order, and any selected name that has no
    // matching column is dropped.
    val features = new ArrayBuffer[String]
    df.schema.map { x =>
      if (featuresTemp.contains(x.name)) {
        features.append(x.name)
      }
    }
    // A missing label aborts with code ALG-E112 before any parameter is read or training starts.
    if (label == null) {
      val e = new MineException()
      e.setCode("ALG-E112")
      throw e
    }


    val maxBins = this.getInt("maxBins")
    val numTrees = this.getInt("numTrees")
    val maxDepth = this.getInt("maxDepth")
    val featureSubsetStrategy = this.getString("featureSubsetStrategy")
    val impurity = this.getString("impurity")
    isShowVarImportance = this.getBoolean("isShowVarImportance")
    val seed = this.getLong("seed")

    // From the tuple, _1 is used as the fitted PipelineModel, _2 as the transformed DataFrame, _3
    // as the tree text and _4 as the importance map.
    val modelPip = new RandomForestRegressorOperator()
      .randomForestRegressorOperator(features.toArray, label, df, maxBins, numTrees, maxDepth, featureSubsetStrategy, impurity, seed,isShowVarImportance)

    treeString = modelPip._3.asInstanceOf[String]
    var2Importance = modelPip._4.asInstanceOf[mutable.Map[String, Double]]
    val nodeTypeId = this.getNode.getNodeConfigId
    this.setModelPortValue(new Model(nodeTypeId, id, modelPip._1))

    val middleColumns: util.ArrayList[String] = new util.ArrayList[String]
    val middleCols: Array[String] = extactMiddleCols(modelPip._1.asInstanceOf[PipelineModel])
    middleCols.foreach(x => middleColumns.add(x))

    // The incoming dataset object is changed in place and then emitted again.
    mDset.setMiddleColumns(middleColumns)
    mDset.setData(modelPip._2)

    this.setOutPortValueBySCode("exa", mDset)

  }

  /**
   * This expects the pipeline's first stage to be a RegressionPreprocessModel, and the cast fails
   * otherwise; it returns a one-element array holding that stage's feature-vector column name.
   */
  def extactMiddleCols(pipelineModel: PipelineModel): Array[String] = {
        val stages = pipelineModel.stages
        val processModel = pipelineModel.stages(0).asInstanceOf[RegressionPreprocessModel]
        Array(processModel.getFeatureVec)
      }


  override def generateModelInsight(execution: Execution, port: String): InsightData = {
    val insightdata: RandomForestRegressionInsightData = new RandomForestRegressionInsightData(port)
    val portType = this.getOutPortObjByCode(port).getType
    // Only ports of type "model" get content, so other ports return an empty insight; importances
    // are attached only when the flag was set.
    portType match {
      case "model" => {
          insightdata.setTreeString(treeString)
          if(isShowVarImportance){
            insightdata.setVar2Importance(mutableMapAsJavaMap(var2Importance))
          }
        }
      case _=>
    }
    insightdata
  }

}
