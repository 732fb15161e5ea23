/*
 * Fits a half-sparse autoregressive forecast on the dataset's prediction-role column and builds
 * the insight data for the fitted model. execute checks the input and runs HalfSparseARTSOperator
 * with settings from getParam, then returns the scored frame on the "exa" port and the pipeline on
 * the model port. Along the way it fills the mutable fields with the model, sampled values and
 * time labels. generateModelInsight reads those fields, so it yields a populated insight only
 * after execute has run; execute appends to the lists without clearing them first.
 */
package com.valdarex.tempo.mine.cloud.timeseries.halfsparsear.behavior

import java.util

import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.timeseries.halfsparsear.HalfsparsearInsightData
import com.valdarex.tempo.exception.mine.algorithm.DataSetException
import com.valdarex.tempo.mine.base.utils.MineBaseUtil
import com.valdarex.tempo.mine.base.utils.NullDetection
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{Attribute, MineDataSet, Model}
import com.valdarex.tempo.mine.operator.impl.AutoBehavior
import com.valdarex.tempo.mine.operator.insight.InsightData
import org.apache.spark.ml.tempo.algorithm.timeseries.halfsparsear.{HalfSparseARModel, HalfSparseARTSOperator}
import org.apache.spark.sql.DataFrame

import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer

/**
  * 延时回归预测
  */
class HalfSparseARBehavior extends AutoBehavior {
  /**
   * Stays null until execute has run; generateModelInsight checks it before reading ACF, PACF and
   * predictions.
   */
  var arModel: HalfSparseARModel=null
  var oriData = new util.ArrayList[java.lang.Double]()
  var timesArray = new util.ArrayList[String]()
  /**
   * Caps both the sampled input values and the time labels, and also the length of each prediction
   * series in the insight.
   */
  val sampleNumber: Int = 1000
  var featuresCol: String = ""

  def execute(execution: Execution): Unit = {

    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    val id = this.getNode.getId

    val df = mDset.getData.asInstanceOf[DataFrame]
    // Column names come from the metadata, not the frame; featuresExtact(0) is the one checked for
    // nulls and whose "_prediction" name is verified.
    val featuresExtact =  extactParam(mDset)
    featuresCol = featuresExtact.mkString(",")
    // 数据校验
    NullDetection.checkNull(df, featuresExtact(0))
    MineBaseUtil.verifyKeywords("time", df.columns)
    MineBaseUtil.verifyKeywords(featuresExtact(0)+"_prediction", df.columns)
    //数据集行数校验
    val num = df.count
    // Accepts 7 to 1,000,000 rows, for example 6 rows raises ALG-C002 with rowNum 6 and 1,000,001
    // raises ALG-C001.
    if (num < 7) {
      val ex = new DataSetException("", "ALG-C002")
      ex.putCustomMessage("rowNum", num.toString)
      throw ex
    }else if (num > 1000000) {
      val ex = new DataSetException("", "ALG-C001")
      ex.putCustomMessage("rowNum", num.toString)
      ex.putCustomMessage("maxRowNum","1000000")
      throw ex
    }

    val features =  ArrayBuffer[String]()
    val featuerDf =df.select(featuresExtact(0), featuresExtact.tail:_*)

    // Each sampled row's values are joined with no separator and parsed, so a single-column row
    // [12.5] gives "12.5" and then 12.5.
    featuerDf.head(sampleNumber).foreach(x =>
      oriData.add(x.mkString("").toDouble)
    )

    // Collects the prediction columns in schema order, so features(0) is the first such column in
    // the frame and is the one passed to the operator.
    val featuresMach = df.schema.map(x=>{
      if(featuresExtact.contains(x.name)){
        features.append(x.name)
      }
    })
    val (order,k,maxIteration,stepSize,forecastStep,seqType,seqDate,seqStep) = getParam()
    val modelPip = HalfSparseARTSOperator.HalfSparseAROperator(df, features(0), order, k, maxIteration, stepSize,
      forecastStep, seqType, seqDate, seqStep)

    // The first field of each result row is taken as its time label.
    val sampleDf = modelPip._2.head(sampleNumber)
    sampleDf.foreach{
      x =>
        val timeStr = x.get(0).toString
        timesArray.add(timeStr)
    }

    arModel = modelPip._3

    this.getNode.getNodeType
    val newMeta = mDset.getMeta
    newMeta.addAttribute(new Attribute("time","time", "STRING", "regular", 0))
    newMeta.addAttribute(new Attribute(features(0)+"_prediction",features(0)+"_prediction", "STRING", "regular", 1))
    mDset.setMeta(newMeta)

    // The tuple's first element goes to the model port and its second replaces the dataset's data,
    // matching the two attributes added above.
    this.setModelPortValue(new Model(this.getNode.getNodeConfigId, id, modelPip._1))
    mDset.setData(modelPip._2)
    this.setOutPortValue("exa", mDset)
  }

  override def generateModelInsight(execution: Execution, port: String): InsightData = {
    val insightdata: HalfsparsearInsightData = new HalfsparsearInsightData(port)
    // Ports that are not of type "model", or calls made before execute, get an insight with none
    // of the series set.
    if (getOutPortObjByCode(port).getType == "model") {
      if (null != arModel) {
        val arimaModel = arModel.model

        val acf = new util.ArrayList[java.lang.Double]()
        // Keeps at most 24 lags, for example 40 ACF values give the first 24 and 10 values give
        // all 10.
        for(x <-arimaModel.getAcf.slice(0,Math.min(24,arimaModel.getAcf.length))) {
          acf.add(x)
        }
        insightdata.setAcf(acf)

        val pacf = new util.ArrayList[java.lang.Double]()
        for(x <-arimaModel.getPacf.slice(0,Math.min(24,arimaModel.getPacf.length))) {
          pacf.add(x)
        }
        insightdata.setPacf(pacf)

        val predicts = new util.ArrayList[java.lang.Double]()
        val getPredicts = arimaModel.getPredicts
        for(x <-  getPredicts.slice(0,Math.min(sampleNumber,getPredicts.length))) {
          predicts.add(x)
        }
        insightdata.setPredicts(predicts)

        val predictsDown = new util.ArrayList[java.lang.Double]()
        val getPredictsDown = arimaModel.getPredictsDown
        for(x <-  getPredictsDown.slice(0,Math.min(sampleNumber,getPredictsDown.length))) {
          predictsDown.add(x)
        }
        insightdata.setPredictsDown(predictsDown)

        val predictsUp = new util.ArrayList[java.lang.Double]()
        val getPredictsUp = arimaModel.getPredictsUp
        for(x <-  getPredictsUp.slice(0,Math.min(sampleNumber,getPredictsUp.length))) {
          predictsUp.add(x)
        }
        insightdata.setPredictsUp(predictsUp)

        insightdata.setOriData(oriData)
        insightdata.setTimesArray(timesArray)
        insightdata.setFeaturesCol(featuresCol)
      }
    }
    insightdata
  }

  def getParam() :( Int,Int,Int,Double,Int, Int, String, Int) ={
    var order = 20
    // The setting is used only when present and not the literal text "null", otherwise the default
    // 20 stays.
    if(this.getString("order") != null&& "null" != this.getString("order")){
      order = this.getInt("order")
    }

    var k = 1
    if(this.getString("k") != null&& "null" != this.getString("k")){
      k = this.getInt("k")
    }

    //迭代次数
    var maxIteration = 1
    if(this.getString("maxIteration") != null&& "null" != this.getString("maxIteration")){
      maxIteration = this.getInt("maxIteration")
    }

    var stepSize = 0.1
    if(this.getString("stepSize") != null&& "null" != this.getString("stepSize")){
      stepSize = this.getDouble("stepSize")
    }

    var forecastStep = 3
    // Unlike the other settings, forecastStep is read with no null check, so the default 3 is
    // always replaced.
    forecastStep = this.getInt("forecastStep")

    var seqType = 0
    if(this.getString("seqType") != null&& "null" != this.getString("seqType")){
      seqType = this.getInt("seqType")
    }

    var seqDate = "1"
    if(this.getString("seqDate") != null&& "null" != this.getString("seqDate")){
      seqDate = this.getString("seqDate")
    }
    var seqStep = 1
    if(this.getString("seqStep") != null&& "null"!= this.getString("seqStep")){
      seqStep = this.getInt("seqStep")
    }

    (order,k,maxIteration,stepSize,forecastStep,seqType,seqDate,seqStep)
  }

  /**
   * Picks metadata attributes whose role is "prediction" and strips spaces from their names; the
   * order follows the attribute map's iteration.
   */
  def extactParam(mDset: MineDataSet) : Array[String] = {
    val metas = mDset.getMeta.getAttributes
    val features = ArrayBuffer[String]()
    metas.map { f =>
      if (f._2.getRole == "prediction")
        features += f._1.replace(" ","")
    }
    features.toArray
  }

}
