/*
 * Trains an LSTM time-series model on the dataset from the "exa" input port and forecasts the
 * attribute whose role is "prediction". Node parameters configure the estimator, which is fitted
 * and applied through a one-stage Spark Pipeline. execute fills the mutable lists with up to
 * sampleNumber original values, predictions, ±1.96*mse bands and time strings, and it appends
 * without clearing them. generateModelInsight only reads those lists, so it shows data only after
 * execute has run. The transformed data goes out with rebuilt metadata, and the fitted pipeline
 * goes to the model port.
 */
package com.valdarex.tempo.mine.cloud.timeseries.lstmseries.behavior

import java.util.ArrayList

import com.valdarex.tempo.mine.base.utils.MineBaseUtil
import com.valdarex.tempo.mine.cloud.timeseries.lstmseries.LstmSeriesInsightData
import com.valdarex.tempo.mine.operator.datameta.{Attribute, Meta, MineDataSet, Model}
import com.valdarex.tempo.mine.operator.impl.AutoBehavior
import com.valdarex.tempo.mine.operator.insight.InsightData
import com.valdarex.tempo.mine.operator.Execution
import org.apache.spark.ml.Pipeline
import org.apache.spark.ml.tempo.algorithm.timeseries.lstm.{MeritLSTMTimeSeries, MeritLSTMTimeSeriesModel}
import org.apache.spark.sql.DataFrame

import scala.collection.JavaConversions._
import com.valdarex.tempo.mine.base.utils.NullDetection
class LstmSeriesBehavior extends AutoBehavior{
  var featuresCol = ""
  /**
   * These lists are shared state: execute writes them and generateModelInsight hands them to the
   * insight object.
   */
  var oriData :ArrayList[java.lang.Double] = new ArrayList[java.lang.Double]()
  var predicts :ArrayList[java.lang.Double] = new ArrayList[java.lang.Double]()
  var predictsUp :ArrayList[java.lang.Double] = new ArrayList[java.lang.Double]()
  var predictsDown :ArrayList[java.lang.Double] = new ArrayList[java.lang.Double]()
  var timesArray :ArrayList[String] = new ArrayList[String]()
  /**
   * Caps how many rows are kept for insight, both from the original column and from the
   * transformed head.
   */
  var sampleNumber = 1000
  /**
    * 算子的执行逻辑
    *
    * @param execution 执行clazz的上下文
    */
  def execute(execution: Execution): Unit = {
    //获取输入流数据集
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    val df = mDset.getData.asInstanceOf[DataFrame]
    //**********************分割线****************************
    val featuresExtact = extactParam(mDset)
    // Joins every prediction-role name with commas, but the checks below use only the first name.
    // With no such attribute, featuresExtact(0) throws.
    featuresCol = featuresExtact.mkString(",")
    NullDetection.checkNull(df,featuresExtact(0))
    // "time" and "<target>_prediction" are checked here because later steps read the "time" column
    // and the model writes its output under that prediction name.
    MineBaseUtil.verifyKeywords("time",df.columns)
    MineBaseUtil.verifyKeywords(featuresExtact(0)+"_prediction",df.columns)
    //**********************分割线****************************
    val model = new MeritLSTMTimeSeries()
    val weightInit  = getString("weightInit")
    val nEPochs = getInt("nEPochs")
    val learningRate = getDouble("learningRate")
    val optimizationAlgo = getString("optimizationAlgo")
    val batchSize = getInt("batchSize")
    val seed = getInt("seed")
    val numsHiddenLayer = getInt("numsHiddenLayer")
    // List entries are converted through toString, then toInt, so a non-integer entry throws
    // NumberFormatException.
    val numsHiddenNeuro  = getList("numsHiddenNeuro").toArray().map(a=>a.toString.toInt)
    val typesActive =  getList("typesActive").toArray().map(b=>b.toString)
    // These parameters arrive as strings and are parsed to Int here.
    val seqType = getString("seqType").toInt
    val seqDate = getString("seqDate")
    val seqStep = getString("seqStep").toInt
    val forecastLag = getString("forecastLag").toInt
    model.setWeightInit(weightInit)
      .setNEPochs(nEPochs)
      .setLearningRate(learningRate)
      .setOptimizationAlgo(optimizationAlgo)
      .setBatchSize(batchSize)
      .setSeed(seed)
      .setNumsHiddenLayer(numsHiddenLayer)
      .setNumsHiddenNeuro(numsHiddenNeuro)
      .setTypesActive(typesActive)
      .setSeqType(seqType)
      .setSeqDate(seqDate)
      .setSeqStep(seqStep)
      .setforecastLag(forecastLag)
      .setFeaturesCol(featuresCol)//预测目标列名
      .setPredictionCol(featuresCol+"_prediction")//预测结果列名
      .setInput_dimension(1) //模型初始化第一次输入,预测列只有一个,故输入维度为1
      .setRegParam(0.01)
      .setMaxIter(1)
    val pip = new Pipeline().setStages(Array(model))
    val pipModel = pip.fit(df)
    val da = pipModel.transform(df)
    val ll =  pipModel.stages(0).asInstanceOf[MeritLSTMTimeSeriesModel]
    // Collects the whole target column to the driver before it is sliced to sampleNumber.
    val originfeaDf = df.select(ll.getFeaturesCol).collect().map(_.get(0).toString.toDouble)
    originfeaDf.slice(0,Math.min(originfeaDf.length,sampleNumber)).foreach(oriData.add(_))
    val MSE = ll.mse
    val sampleDf = da.head(sampleNumber)
    val predictionColName = ll.predictionCol
    val predictionColIndex = da.columns.indexOf(predictionColName)
    // If the column is absent, indexOf gives -1 and x.get(-1) below throws.
    val timeColIndex = da.columns.indexOf("time")
    // 预测值及其置信区间(±1.96*MSE)、时间列
    sampleDf.foreach(x => {
      val predictValue = x.getAs[Any](ll.getPredictionCol).toString.toDouble
      // Band example: prediction 10.0 with mse 0.5 gives an upper value of 10.98 and a lower value
      // of 9.02.
      predictsUp.add(predictValue+1.96*MSE)
      predictsDown.add(predictValue-1.96*MSE)
      predicts.add(predictValue)
      val timeStr = x.get(timeColIndex).toString
      timesArray.add(timeStr)
    })
    // Keeps attributes the input already had; new columns such as the prediction get fresh
    // attributes in getNewDSMeta.
    val originMeta = mDset.getMeta.clone()
    val newMeta = getNewDSMeta(da,originMeta)
    mDset.setMeta(newMeta)
    mDset.setData(da)
    //输出结构化数据
    setOutPortValue("exa", mDset)
    setModelPortValue(new Model(getNode.getNodeConfigId,getNode.getId,pipModel))
  }

  def extactParam(mDset: MineDataSet): Array[String] = {
    val metas = mapAsScalaMap(mDset.getMeta.getAttributes())
    import scala.collection.mutable.ArrayBuffer
    var features = new ArrayBuffer[String]()
    // map is used only for its side effect, and spaces are stripped from each selected attribute
    // key.
    metas.map(f => if (f._2.getRole == "prediction")
      features +=f._1.replace(" ", ""))
    features.toArray
  }

  override def generateModelInsight(execution: Execution, port: String): InsightData = {
    val insightdata = new LstmSeriesInsightData(port)
    val portType = getOutPortObjByCode(port).getType
    // Only a port of type "model" gets the collected series; any other port returns an empty
    // insight object.
    if(portType =="model"){
      insightdata.setOriData(oriData)
      insightdata.setPredicts(predicts)
      insightdata.setPredictsUp(predictsUp)
      insightdata.setPredictsDown(predictsDown)
      insightdata.setTimesArray(timesArray)
      insightdata.setFeaturesCol(featuresCol)
    }
    insightdata
  }

  /**
    * 获取新的数据源的元数据
    * @param df 新的数据源
    * @param oriMeta 原始数据源元数据
    */
  def getNewDSMeta(df : DataFrame,oriMeta:Meta):Meta={
    val meta = new Meta
    val keys = oriMeta.getAttributes.keySet()
    var index = 0
    for (field <- df.schema.fields) {
      val name = field.name
      var attribute: Attribute = null
      // An existing attribute object is reused as is. Otherwise a "regular" one is built with the
      // uppercased catalog type, so a double column gets "DOUBLE".
      if (keys.contains(name)) {
        attribute = oriMeta.getAttribute(name)
      } else {
        val label = name
        val attType = field.dataType.catalogString.toUpperCase
        val role = "regular"
        attribute = new Attribute(name, label, attType, role, index)
      }
      // Indexes follow the new schema order, so reused attributes are renumbered too.
      attribute.setIndex(index)
      meta.addAttribute(attribute)
      index = index+1
    }
    meta
  }
}
