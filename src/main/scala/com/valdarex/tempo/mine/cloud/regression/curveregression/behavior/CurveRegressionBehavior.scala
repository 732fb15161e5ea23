/*
 * Fits a one-feature curve regression on the "exa" input data set and keeps the fitted scaler's
 * parameters for later model insight. doExecute checks the feature and label columns and passes
 * them to CurveRegressionOperator. It stores the returned coefficients and pipeline, then reads
 * the scaler stage to fill either the mean/std fields or the min/max fields. generateModelInsight
 * only reports these fields, so it reflects the latest doExecute on this instance, or zeros and an
 * empty list before any run.
 */
package com.valdarex.tempo.mine.cloud.regression.curveregression.behavior

import java.util

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.exception.mine.algorithm.{DataSetException, ValueException}
import com.valdarex.tempo.mine.cloud.regression.behavior.RegressionBehavior
import com.valdarex.tempo.mine.cloud.regression.curveregression.CurveregressionInsightData
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, Model}
import com.valdarex.tempo.mine.operator.insight.InsightData
import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.feature.{MinMaxScalerModel, StandardScalerModel}
import org.apache.spark.ml.tempo.algorithm.dataprocess.regression.RegressionPreprocessModel
import org.apache.spark.ml.tempo.algorithm.regression.curveregression.CurveRegressionOperator
import org.apache.spark.sql.DataFrame

import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer

class CurveRegressionBehavior extends RegressionBehavior {
  /**
   * Holds the third element of the operator's result, rebuilt as a fresh list on every run.
   */
  var coefficientList: util.ArrayList[Double] = new util.ArrayList[Double]()
  var mean: Double = 0.0
  var std: Double = 0.0
  var min = 0.0
  var max: Double = 0.0
  var originalMin: Double = 0.0
  var originalMax: Double = 0.0
  /**
   * "StandardScaler" fills mean and std, and "Normalizer" fills the four min/max fields; any other
   * value leaves all six as they were.
   */
  var standardization: String = ""
  def doExecute(execution: Execution): Unit = {
    val mDset = this.getInPortValue("exa").asInstanceOf[MineDataSet]
    val id = this.getNode().getId
    val df = mDset.getData.asInstanceOf[DataFrame]

    val label: String = getLabel(mDset)
    val featuresTemp: util.List[String] = getFeature(mDset)
    val features = new ArrayBuffer[String]()
    // Requested features that the DataFrame lacks are dropped before the count check, so a single
    // requested but missing column leaves zero features and raises ALG-C004.
    featuresTemp.map(x => {
      if (df.columns.contains(x))
        features.append(x)
    })

    // Curve regression takes exactly one input column, so any count other than one is rejected here.
    if (features.length != 1) {
      val ex = new DataSetException("", if (features.length > 1) "ALG-C003" else "ALG-C004")
      ex.putCustomMessage("colNum", features.length.toString())
      throw ex
    }

    val xArr = df.select(features.mkString(","), Seq(): _*).rdd.map(row => {
      row.get(0).toString.toDouble
    })

    // A constant column, for example all 3.0, has max equal to min and is rejected with ALG-V005;
    // max and min each scan the column separately.
    if (xArr.max() == xArr.min()) {
      val ex = new ValueException("", "ALG-V005")
      ex.putCustomMessage("colName", features.toArray.mkString(","))
      throw ex
    }

    // The label is checked only after both column scans, so a missing label is reported after
    // those passes have run.
    if (label == null) {
      val e = new MineException
      e.setCode("ALG-E112")
      throw e
    }

    standardization = this.getString("standardization")
    val normalMinValue = this.getDouble("normalMinValue")
    val normalMaxValue = this.getDouble("normalMaxValue")
    val degree = this.getInt("degree")

    val modelPip = new CurveRegressionOperator().curveRegressionOperator(features.toArray, label, df, standardization, normalMinValue, normalMaxValue, degree)
    coefficientList = new util.ArrayList[Double]()
    modelPip._3.foreach(x => coefficientList.add(x))
    val nodeTypeId = this.getNode.getNodeConfigId
    this.setModelPortValue(new Model(nodeTypeId, id, modelPip._1))
    val pipeLineModel = modelPip._1.asInstanceOf[PipelineModel]
    // the scaler is the second stage of the fitted pipeline
    if ("StandardScaler".equals(standardization)) {
      val stdModel = pipeLineModel.stages(1).asInstanceOf[StandardScalerModel]
      // Only index 0 is kept, because the scaled vector holds the one feature.
      mean = stdModel.mean.toArray(0)
      std = stdModel.std.toArray(0)
    } else if ("Normalizer".equals(standardization)) {
      val minmaxrModel = pipeLineModel.stages(1).asInstanceOf[MinMaxScalerModel]
      min = minmaxrModel.getMin
      max = minmaxrModel.getMax
      originalMin = minmaxrModel.originalMin.toArray(0)
      originalMax = minmaxrModel.originalMax.toArray(0)
    }

    val middleColumns = new util.ArrayList[String]()
    // Stage 0 supplies the feature-vector column name, which is recorded as the data set's middle
    // column.
    val middleCols = extactMiddleCols(modelPip._1.asInstanceOf[PipelineModel])
    middleCols.foreach(x => middleColumns.add(x))
    mDset.setMiddleColumns(middleColumns)
    // The same MineDataSet object is sent to the output port, now carrying the transformed
    // DataFrame.
    mDset.setData(modelPip._2)
    this.setOutPortValue("exa", mDset)
  }

  def extactMiddleCols(pipelineModel: PipelineModel): Array[String] = {
    val stages = pipelineModel.stages
    val processModel = pipelineModel.stages(0).asInstanceOf[RegressionPreprocessModel]
    return Array(processModel.getFeatureVec)
  }

  override def generateModelInsight(execution: Execution, port: String): InsightData = {
    val insightdata: CurveregressionInsightData = new CurveregressionInsightData(port)
    // Fields are copied only for a port of type "model"; any other port gets an insight with none
    // of them set.
    if (this.getOutPortObjByCode(port).getType == "model") {
      insightdata.setCoefficientList(coefficientList)
      insightdata.setMax(max)
      insightdata.setStd(std)
      insightdata.setMean(mean)
      insightdata.setMin(min)
      insightdata.setOriginalMax(originalMax)
      insightdata.setOriginalMin(originalMin)
      insightdata.setStandardization(standardization)
    }
    return insightdata
  }
}
