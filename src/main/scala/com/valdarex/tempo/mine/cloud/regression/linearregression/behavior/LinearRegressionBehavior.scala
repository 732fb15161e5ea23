/*
 * Trains a linear regression pipeline on the data set from the "exa" input port and keeps the
 * results that the model insight shows later. doExecute keeps only the requested features that
 * exist in the data frame, reads the algorithm parameters and calls the operator. The operator
 * returns a tuple holding the fitted pipeline, the transformed data, the values to show, the
 * categorical expansions and the variable importances. The mutable fields are filled in doExecute
 * and read by generateModelInsight, so the insight has content only after an execution. The
 * pipeline goes to the model port, and the data set, with its intermediate columns recorded, goes
 * back out on "exa".
 */
package com.valdarex.tempo.mine.cloud.regression.linearregression.behavior

import java.util

import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.regression.linearregression.LinearRegressionInsightData
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.base.utils.MineBaseUtil
import com.valdarex.tempo.mine.cloud.regression.behavior.RegressionBehavior
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, Model}
import com.valdarex.tempo.mine.operator.insight.InsightData
import org.apache.spark.ml.feature.{MinMaxScalerModel, StandardScalerModel}
import org.apache.spark.ml.tempo.algorithm.dataprocess.regression.RegressionPreprocessModel
import org.apache.spark.ml.tempo.algorithm.regression.linearregression.LinearRegressionOperator
import org.apache.spark.ml.PipelineModel
import org.apache.spark.sql.DataFrame

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer
import scala.collection.JavaConversions._

class LinearRegressionBehavior extends RegressionBehavior {

  var infoToShow = new util.ArrayList[Double]()
  var columnNames = new util.ArrayList[String]()
  var dependentVariable = ""
  var isShowVarImportance = false
  var var2Importance = mutable.Map[String,Double]()

  def doExecute(execution: Execution): Unit = {
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    val id = getNode.getId
    val df = mDset.getData.asInstanceOf[DataFrame]
    val label = getLabel(mDset)
    val featuresTemp: java.util.List[String] = getFeature(mDset)
    val features = ArrayBuffer[String]()
    // Features missing from the data frame are dropped without error, and columnNames gets the
    // same kept names in the same order.
    featuresTemp.map(x =>{
      if(df.columns.contains(x)){
        features.append(x)
        columnNames.add(x)
      }
    })
    val size = df.count
    MineBaseUtil.checkMinSize(size, 2)
    // A missing label throws MineException with code ALG-E112 before any parameter is read or
    // training starts.
    if (label == null) {
      val e = new MineException
      e.setCode("ALG-E112")
      throw e
    }
    dependentVariable = label
    val standardization = getString("standardization")
    val normalMinValue = getDouble("normalMinValue")
    val normalMaxValue = getDouble("normalMaxValue")
    val regParam = getDouble("regParam")
    val maxIter = getInt("maxIter")
    val tolerance=getDouble("tolerance")
    val solver=getString("solver").toLowerCase
    val penaltyType = getDouble("penaltyType")
    isShowVarImportance = getBoolean("isShowVarImportance")
    val modelPip = new LinearRegressionOperator().linearRegressionOperator(features.toArray, label, df, standardization,
      normalMinValue, normalMaxValue, regParam, maxIter, tolerance, solver, penaltyType, isShowVarImportance)
    // infoToShow and columnNames are only appended to here, so repeated runs of one instance add
    // to what earlier runs left.
    modelPip._3.foreach(x =>infoToShow.add(x))
    // replace each encoded categorical column by its "[column=value]" entries
    modelPip._4.foreach(item =>{
      val label = item._1
      // For example, a column "city" with entries keyed "A" and "B" is removed and "[city=A]" and
      // "[city=B]" are appended at the end of columnNames.
      columnNames.remove(label)
      item._2.foreach(kv =>columnNames.add("["+label+"="+kv._1+"]"))
    })
    var2Importance = modelPip._5
    val nodeTypeId = getNode.getNodeConfigId
    setModelPortValue(new Model(nodeTypeId, id, modelPip._1))
    val middleCols = extactMiddleCols(modelPip._1,standardization)
    val middleColumns = new util.ArrayList[String]()
    for(x <- middleCols){
      middleColumns.add(x)
    }
    mDset.setMiddleColumns(middleColumns)
    mDset.setData(modelPip._2)
    setOutPortValue("exa", mDset)
  }

  /**
   * Stage 0 must be the preprocess model. Stage 1 is read as a scaler only when standardization is
   * exactly "StandardScaler" or "Normalizer", compared case-sensitively. Any other value returns
   * only the feature vector column.
   */
  def extactMiddleCols(pipelineModel:PipelineModel,standardization:String):Array[String] ={
    val stages = pipelineModel.stages
    val processModel = pipelineModel.stages(0).asInstanceOf[RegressionPreprocessModel]
    val middleCols = if(standardization == "StandardScaler"){
      val standardScalerModel =  pipelineModel.stages(1).asInstanceOf[StandardScalerModel]
      Array(processModel.getFeatureVec,standardScalerModel.getOutputCol)
    }else if(standardization == "Normalizer"){
      val minMaxScalerModel =  pipelineModel.stages(1).asInstanceOf[MinMaxScalerModel]
      Array(processModel.getFeatureVec,minMaxScalerModel.getOutputCol)
    }else{
      Array(processModel.getFeatureVec)
    }
    middleCols
  }

  override def generateModelInsight(execution: Execution, port: String): InsightData = {
    val insightdata = new LinearRegressionInsightData(port)
    val portType = getOutPortObjByCode(port).getType
    // Only a port of type "model" gets data; any other port type returns the insight object
    // unfilled.
    portType match {
      case "model" =>
        //set输出数据
        insightdata.setShowInfo(infoToShow)
        insightdata.setColNames(columnNames)
        insightdata.setDependentVariable(dependentVariable)
        // Importances are attached only when that option was set during doExecute.
        if(isShowVarImportance)
          insightdata.setVar2Importance(var2Importance)
      case _ =>
    }
    insightdata
  }
}
