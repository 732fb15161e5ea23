/*
 * Trains a logistic regression classifier on the dataset from the "exa" port and keeps what it
 * returns for the insight view. doExecute filters the features, reads the tuning parameters, calls
 * the classifier operator and copies its equations, coefficient tables and importance map into the
 * mutable fields. generateModelInsight only reads those fields, so it has content only after
 * doExecute has run.
 */
package com.valdarex.tempo.mine.cloud.classification.logisticregression.behavior

import java.util.{ArrayList => jArrayList}

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.cloud.classification.behavior.ClassificationBehavior
import com.valdarex.tempo.mine.cloud.classification.logisticregression.LogisticregressionInsightData
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, Model}
import com.valdarex.tempo.mine.operator.insight.InsightData
import org.apache.spark.ml.tempo.algorithm.classification.logisicregression.LogisticRegressionClassifierOperator
import org.apache.spark.sql.DataFrame

import scala.collection.JavaConversions._
import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

/**
  * Logistic regression classification behavior: trains the model and keeps
  * the equations, coefficient tables and variable importance for the insight.
  */
class LogisticBehavior extends ClassificationBehavior {
  var equationList = new jArrayList[String]()
  var var2Importance = mutable.Map[String, Double]()
  var coefsTable = new jArrayList[jArrayList[String]]()
  var coefsTable2 = new jArrayList[jArrayList[String]]()

  var isShowVarImportance=false

  def doExecute(execution: Execution): Unit = {
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    val id = getNode.getId
    val df = mDset.getData.asInstanceOf[DataFrame]
    val label = getLabel(mDset)
    val featuresTemp = getFeature(mDset)
    // keep only the features that are columns of the input data
    var features = ArrayBuffer[String]()
    // Features absent from the DataFrame are dropped and order is kept, e.g. features [a, b, c]
    // with columns [a, c] give [a, c].
    featuresTemp.map(x => {
      if (df.columns.contains(x)) features.append(x)
    })
    // A missing label aborts with code ALG-E112 before any parameter is read or training starts.
    if (label == null) {
      val e = new MineException
      e.setCode("ALG-E112")
      throw e
    }
    val standardization = getString("standard_scaler")
    val normalMinValue = getDouble("normalMinValue")
    val normalMaxValue = getDouble("normalMaxValue")
    val maxIter = getInt("maxIter")
    val regParam: Double = getDouble("regParamter")
    val penaltyParam = getDouble("penaltyFun")
    val tol = getDouble("tolerance")
    isShowVarImportance = getBoolean("isShowVarImportance")

    // The tuple holds, in order: fitted model, transformed data, equations, coefficient table,
    // full coefficient table, importance map.
    val modelPip = new LogisticRegressionClassifierOperator().logisticRegressionClassifierOperator(features.toArray,
      label, df, standardization, normalMinValue, normalMaxValue, maxIter, regParam, penaltyParam, tol
      ,isShowVarImportance)

    val equations = modelPip._3
    val table = modelPip._4
    val tableAll = modelPip._5

    // Rows are copied into Java lists so the insight setters get nested Java lists.
    tableAll.foreach(x => {
      var row = new jArrayList[String]()
      x.foreach(i => row.add(i))
      coefsTable2.add(row)
    })


    equations.foreach(x => equationList.add(x))
    table.foreach(x => {
      var row = new jArrayList[String]()
      x.foreach(i => row.add(i))
      coefsTable.add(row)
    })
    var2Importance = modelPip._6
    val nodeTypeId = getNode.getNodeConfigId
    val model = new Model(nodeTypeId, id, modelPip._1)
    setModelPortValue(model)
    // The input dataset object is reused: its data becomes the operator's output and it goes out
    // on "exa".
    mDset.setData(modelPip._2)
    setOutPortValueBySCode("exa", mDset)
  }

  override def generateModelInsight(execution: Execution, port: String): InsightData = {
    val portType = getOutPortObjByCode(port).getType
    val insightdata = new LogisticregressionInsightData(port)
    val modelType = "model"
    portType match {
      // The backticks compare against the value "model" instead of binding a new name, so other
      // port types get an empty insight.
      case `modelType` =>
        insightdata.setEquationList(equationList)
        insightdata.setCoefsTable(coefsTable)
        insightdata.setCoefsTable2(coefsTable2)
        // The flag is false until doExecute reads it.
        if(isShowVarImportance){
          insightdata.setVar2Importance(mutableMapAsJavaMap(var2Importance))
        }
      case _ =>
    }
    insightdata
  }
}
