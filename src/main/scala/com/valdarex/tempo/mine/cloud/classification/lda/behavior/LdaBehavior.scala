/*
 * Trains a Linear Discriminant Analysis classifier on the dataset from the "exa" input port and
 * publishes both the fitted model and the transformed data. doExecute fills the three result
 * fields, and generateModelInsight later reads them to build an LdaInsightData, so doExecute must
 * run first. Variable importance is computed and reported only when the isShowVarImportance
 * parameter is set.
 */
package com.valdarex.tempo.mine.cloud.classification.lda.behavior

import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.classification.lda.LdaInsightData
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.base.utils.MineBaseUtil
import com.valdarex.tempo.mine.cloud.classification.behavior.ClassificationBehavior
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, Model}
import com.valdarex.tempo.mine.operator.insight.InsightData
import org.apache.spark.ml.tempo.algorithm.classification.lda.LdaOperator
import org.apache.spark.sql.Dataset

import scala.collection.JavaConversions._
import scala.collection.mutable

/**
  * Linear Discriminant Analysis
  */
class LdaBehavior extends ClassificationBehavior {

  /**
   * These fields hold results from the last doExecute for generateModelInsight; the two vector
   * maps stay null until a run completes.
   */
  var var2Importance:scala.collection.mutable.Map[String, Double] = mutable.Map[String, Double]()
  var bestProjectionVectorM:java.util.Map[String, java.util.List[Double]] = null
  var centerVectorM:java.util.Map[String, java.util.List[Double]] = null
  var isShowVarImportance = false

  override def doExecute(execution: Execution): Unit = {
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    val df = mDset.getData.asInstanceOf[Dataset[_]]
    val size = df.count()
    // The row count is checked against a limit of 1,000,000 before any training starts.
    MineBaseUtil.checkMaxSize(size, 1000000)
    val label = this.getLabel(mDset)
    val id = this.getNode.getId
    val featuresTemp = this.getFeature(mDset)
    val features:mutable.ArrayBuffer[String] = mutable.ArrayBuffer[String]()
    // Keeps only the feature names that exist as columns in the data, in their original order; for
    // features a, b, z and columns a, b, label, it keeps a and b.
    featuresTemp.map{x =>
      if(df.columns.contains(x)){
        features.append(x)
      }
    }

    // A missing label stops the run with code ALG-E112 before any parameters are read.
    if (null == label) {
      val e = new MineException
      e.setCode("ALG-E112")
      throw e
    } else {
      val standardization = this.getString("standard_scaler")
      val normalMinValue = this.getDouble("normalMinValue")
      val normalMaxValue = this.getDouble("normalMaxValue")
      isShowVarImportance = this.getBoolean("isShowVarImportance")
      val modelPip = LdaOperator.ldaOperator(features.toArray, label, df, standardization, normalMinValue, normalMaxValue,
                      isShowVarImportance)
      // Tuple elements three and four become Java maps of Double lists so the insight object can
      // take them.
      bestProjectionVectorM = mutableMapAsJavaMap(modelPip._3.map(f => (f._1, seqAsJavaList(f._2.toList.map(_.toDouble)))))
      centerVectorM = mutableMapAsJavaMap(modelPip._4.map(f => (f._1, seqAsJavaList(f._2.toList.map(_.toDouble)))))
      var2Importance = modelPip._5
      val nodeTypeId = this.getNode.getNodeConfigId
      this.setModelPortValue(new Model(nodeTypeId, id, modelPip._1))
      // The input dataset object is reused with its data replaced by the operator's output, then
      // sent out on "exa".
      mDset.setData(modelPip._2)
      this.setOutPortValueBySCode("exa", mDset)
    }
  }

  override def generateModelInsight(execution: Execution, port: String): InsightData = {
    val insightdata = new LdaInsightData(port)
    val portType = this.getOutPortObjByCode(port).getType
    // Only model ports get the vectors; any other port returns an empty insight.
    if (portType == "model") {
      insightdata.setBestProjectionVectorM(this.bestProjectionVectorM)
      insightdata.setCenterVectorM(this.centerVectorM)
      if (isShowVarImportance) {
        insightdata.setVar2Importance(mutableMapAsJavaMap(var2Importance))
      }
    }
    insightdata
  }

}
