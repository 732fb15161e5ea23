/*
 * Fits an L1/L2-regularized regression pipeline on the dataset from the "exa" input port. It
 * publishes the fitted pipeline on the model port and passes the same dataset, now carrying the
 * transformed data, out on "exa". doExecute also stores the intercept, coefficients, samples and
 * variable importance in fields, which generateModelInsight reads later, so doExecute must run
 * first. coefs and samples are only appended to and never cleared, so a second doExecute on the
 * same instance adds to the earlier values.
 */
package com.valdarex.tempo.mine.cloud.regression.l1l2regularization.behavior

import java.util

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.cloud.regression.behavior.RegressionBehavior
import com.valdarex.tempo.mine.cloud.regression.l1l2regularization.L1l2RegressionInsightData
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, Model}
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.insight.InsightData
import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.feature.{MinMaxScalerModel, StandardScalerModel}
import org.apache.spark.ml.tempo.algorithm.dataprocess.regression.RegressionPreprocessModel
import org.apache.spark.ml.tempo.algorithm.regression.l1l2regularization.L1L2RegularizationRegressionOperator
import org.apache.spark.sql.{Dataset, Row}

import collection.JavaConversions._
import collection.mutable.{ArrayBuffer, Map}

class L1L2RegularizationBehavior extends RegressionBehavior {
  var isShowVarImportance = false
  var var2Importance: Map[String, Double] = Map[String, Double]()
  var interp: Double = _
  var coefs: util.ArrayList[java.lang.Double] = new util.ArrayList[java.lang.Double]()
  var samples: util.ArrayList[util.List[java.lang.Double]] = new util.ArrayList[util.List[java.lang.Double]]()

  def doExecute(execution: Execution): Unit = {

    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    val id = getNode.getId
    val df = mDset.getData.asInstanceOf[Dataset[Row]]
    val label = getLabel(mDset)
    val featuresTemp = getFeature(mDset)
    val features = ArrayBuffer[String]()
    // Features follow the DataFrame's schema order, not the configured order, and configured names
    // missing from the schema are dropped; for schema (a, b, c) and configured (c, a), features is
    // (a, c).
    df.schema.map(x=>{
      if (featuresTemp.contains(x.name)) {
        features.append(x.name)
      }
    })

    // A missing label aborts with code ALG-E112 before any parameter is read or training starts.
    if (label == null) {
      val e = new MineException()
      e.setCode("ALG-E112")
      throw e
    }

    val standardization = this.getString("standardization")
    val normalMinValue = this.getDouble("normalMinValue")
    val normalMaxValue = this.getDouble("normalMaxValue")
    val isLambdaSetted = this.getBoolean("isLambdaSetted")
    val maxIter = this.getInt("maxIter")
    val sparseK = this.getInt("sparseK")
    val regParam = this.getDouble("regParam")
    val kernelFunction = this.getString("kernelFunction")
    val kernelParam = this.getDouble("kernelParam")
    val stepSize = this.getDouble("stepSize")
    isShowVarImportance = this.getBoolean("isShowVarImportance")

    // From the returned tuple, _1 is the fitted pipeline, _2 becomes the output data, _3 holds
    // optional samples, _4 the coefficients, _5 the intercept and _6 the importance map.
    val modelPip = new L1L2RegularizationRegressionOperator().l1l2RegularizationRegressionOperator(
      features.toArray,  //feature
      label,   //label
      df,
      standardization,
      normalMinValue,
      normalMaxValue,
      isLambdaSetted,
      kernelFunction,
      kernelParam,
      sparseK,
      regParam,
      maxIter,
      stepSize,
      isShowVarImportance
    )

    // _3 may be null, in which case samples stays as it was; otherwise each row is copied into a
    // Java list for the insight object.
    if (modelPip._3 != null) {
      modelPip._3.foreach(row => {
        val rowList = new util.ArrayList[java.lang.Double]
        row.foreach(x => rowList.add(x))
        samples.add(rowList)
      })
    }
    modelPip._4.foreach(x => {
      coefs.add(x)
    })
    interp = modelPip._5.asInstanceOf[Double]
    var2Importance = modelPip._6.asInstanceOf[Map[String, Double]]

    val nodeTypeId = this.getNode.getNodeConfigId
    this.setModelPortValue(new Model(nodeTypeId, id, modelPip._1))

    //中间列处理
    val middleCols = extactMiddleCols(modelPip._1, standardization)
    val middleColumns = new util.ArrayList[String]()
    middleCols.foreach(x => middleColumns.add(x))
    mDset.setMiddleColumns(middleColumns)
    mDset.setData(modelPip._2)
    //outprot
    this.setOutPortValue("exa", mDset)
  }

  /**
    * 提取中间过程生成的列名
    *
    * @param standardization
    * @return
    */
  def extactMiddleCols(pipelineModel: PipelineModel, standardization: String): Array[String] = {
    //中间过程生成的列名
    val stages = pipelineModel.stages
    // Stage 0 is assumed to be the preprocessing model, and stage 1 a scaler only for the two
    // named standardization values. "StandardScaler" yields the feature vector column and the
    // scaler output, and any other string yields only the feature vector column.
    val processModel = pipelineModel.stages(0).asInstanceOf[RegressionPreprocessModel]
    if (standardization == "StandardScaler") {
      val standardScalerModel = pipelineModel.stages(1).asInstanceOf[StandardScalerModel]
      Array[String](processModel.getFeatureVec, standardScalerModel.getOutputCol)
    } else if (standardization == "Normalizer") {
      val minMaxScalerModel = pipelineModel.stages(1).asInstanceOf[MinMaxScalerModel]
      Array[String](processModel.getFeatureVec, minMaxScalerModel.getOutputCol)
    } else {
      Array[String](processModel.getFeatureVec)
    }
  }

  /**
   * Only ports whose type is "model" get values; any other port returns an insight object with
   * none set. Importance is added only if the flag was set during the last doExecute.
   */
  override def generateModelInsight(execution: Execution, port: String): InsightData = {
    val insightdata: L1l2RegressionInsightData = new L1l2RegressionInsightData(port)
    val portType = this.getOutPortObjByCode(port).getType
    if ("model".equals(portType)) {
      insightdata.setInterp(interp)
      insightdata.setCoefs(coefs)
      insightdata.setSamples(samples)
      insightdata.setKernelType(this.getString("kernelFunction"))
      if (isShowVarImportance) {
        insightdata.setVar2Importance(var2Importance)
      }
    }
    insightdata
  }
}
