/*
 * Fits an exponentially weighted moving average forecast to one prediction-role column as a Spark
 * pipeline. It also keeps a capped sample of actual values, predictions, bounds and timestamps for
 * display. execute reads the input port, takes settings from getParam and the column from
 * extactParam, and fits and transforms through meritEwmaClusterOperator. It then rebuilds the
 * metadata with getNewDSMeta and writes the model and the transformed data to output ports. The
 * sample lists and paramMap are instance state filled by execute and read by generateModelInsight,
 * so execute must run first; nothing here clears them, so running execute again on one instance
 * appends to earlier results.
 */
package com.valdarex.tempo.mine.cloud.timeseries.ewma.behavior

import java.util

import com.valdarex.tempo.mine.base.utils.{MineBaseUtil, NullDetection}
import com.valdarex.tempo.mine.cloud.timeseries.ewma.MeritEwmaInsightData
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{Attribute, Meta, MineDataSet, Model}
import com.valdarex.tempo.mine.operator.impl.AutoBehavior
import com.valdarex.tempo.mine.operator.insight.InsightData
import org.apache.spark.ml.tempo.algorithm.timeseries.ewma.{MeritEwma, MeritEwmaModel}
import org.apache.spark.ml.{Pipeline, PipelineModel}
import org.apache.spark.sql.{DataFrame, Dataset}

import scala.collection.JavaConversions
import scala.collection.mutable.ArrayBuffer

class MeritEwmaBehavior extends AutoBehavior{
  val FEATURES="features"
  val FEATURESSTD="featuresstd"
  val PREDICTION="prediction"
  val PREDICTIONLABLE="predictedLabel"

  var oriData = new java.util.ArrayList[java.lang.Double]()   //获取原始特征列的值
  var predicts  = new util.ArrayList[java.lang.Double]()      // 返回预测值
  var predictsUp  = new util.ArrayList[java.lang.Double]()     // 返回预测上界
  var predictsDown  = new util.ArrayList[java.lang.Double]()     // 返回预测下界
  var timesArray = new util.ArrayList[String]()       // 记录时间
  var featuresCol=""                                  // 字段名称
  val paramMap = new util.HashMap[String,java.lang.Double]()    //超参数
  //```````````可改参数```````````
  val sampleNumber: Int = 1000  //返回数据量

  def execute(execution: Execution): Unit = {
    //获取输入
    val mDset = getPortValue("exa").asInstanceOf[MineDataSet]
    val id = getNode.getId
    val df = mDset.getData.asInstanceOf[DataFrame]

    // Only features(0) is modelled, while featuresCol joins every prediction-role name with
    // commas; with no prediction-role attribute, features(0) throws.
    val features=extactParam(mDset)
    featuresCol=features.mkString(",")
    val (paramS,forecastLag,ewType,isauto,period,seqType,seqDate,seqStep)=getParam()

   val startTime= System.currentTimeMillis()
    val modelPip=
      meritEwmaClusterOperator(df, features(0),paramS,forecastLag,ewType,isauto,period,seqType,seqDate,seqStep)
   val dataframe=modelPip._2
    val maModel= modelPip._3

    //获取均方根误差
    val MSE=math.sqrt(maModel.mse)

    // Fitted coefficients are recorded only in auto mode, at the same index order as paramS from
    // getParam; an unrecognised ewType records nothing.
    if (isauto) {
      ewType match {
        case "single" =>
          paramMap.put("alpha", maModel.getParamS(0))
        case "double" =>
          paramMap.put("alpha", maModel.getParamS(0))
          paramMap.put("beta", maModel.getParamS(1))
        case "triangle" =>
          paramMap.put("alpha", maModel.getParamS(0))
          paramMap.put("beta", maModel.getParamS(1))
          paramMap.put("gamma", maModel.getParamS(2))
        case _ =>
      }
    }

    //时间戳+实际值+预测值
    val originfeaDf =df.select(maModel.getFeaturesCol).collect().map(_.get(0).toString.toDouble)
    val originfeaArr=originfeaDf
    // At most sampleNumber values are kept, so with 1500 rows only the first 1000 are stored.
    originfeaArr.slice(0,Math.min(originfeaDf.length,sampleNumber)).foreach(x=>oriData.add(x))

    //转化回df时，预测值的列名
    val sampleDf=dataframe
        .head(sampleNumber)

    // This name matches the one meritEwmaClusterOperator checks is absent from the input, so the
    // column found here is the one the model added.
    val predictionColName= maModel.getFeaturesCol+"_"+"prediction"
    val predictionColNameIndex= dataframe.columns.indexOf(predictionColName)
    val timeColIndex= dataframe.columns.indexOf("time")
    sampleDf.foreach{x=>
      val predictValue= x.get(predictionColNameIndex).asInstanceOf[Double]
      // The bounds are prediction ± 1.96 × MSE; for example, mse 4 gives MSE 2, so a prediction of
      // 10 stores 13.92 and 6.08.
      predictsUp.add(predictValue+1.96*MSE)
      predictsDown.add(predictValue-1.96*MSE)
      predicts.add(predictValue)
      val timeStr = x.get(timeColIndex).toString
      timesArray.add(timeStr)
    }

    val endTime= System.currentTimeMillis()
    //`````````````输出````````````
    //1 模型输出
    val nodeType = getNode.getNodeType
    // The metadata is cloned first, and the new metadata is built from that copy before replacing
    // the dataset's own.
    val originMeta: Meta = mDset.getMeta.clone()
    val newMeta: Meta = getNewDSMeta(dataframe, originMeta)
    mDset.setMeta(newMeta)

    // The model port gets the whole PipelineModel, and the data port gets the transformed frame
    // together with the rebuilt metadata.
    setModelPortValue(new Model(getNode.getNodeConfigId ,id, modelPip._1))
    mDset.setData(modelPip._2)
    setOutPortValue("exa", mDset)

  }
  /**
   * Fills the insight only when the port's type is "model"; any other port gets an empty
   * MeritEwmaInsightData.
   */
  override def generateModelInsight(execution: Execution, port: String): InsightData = {
    val insightdata: MeritEwmaInsightData = new MeritEwmaInsightData(port)
    if (getOutPortObjByCode(port).getType == "model") {
      insightdata.setOriData(oriData)
      insightdata.setPredicts(predicts);
      insightdata.setPredictsUp(predictsUp)
      insightdata.setPredictsDown(predictsDown)
      insightdata.setTimesArray(timesArray)
      insightdata.setFeaturesCol(featuresCol)
      insightdata.setParamMap(paramMap)
    }
    return insightdata
  }
  /**
   * The tuple order matches the argument order of meritEwmaClusterOperator. Defaults are alpha,
   * beta and gamma 0.5, type "single", period 4, seqType 0, seqDate "1" and seqStep 1.
   */
  def getParam(): (Array[Double],Int,String,Boolean,Int,Int,String,Int) = {

    var paramS = Array(0.5, 0.5, 0.5)
    if (getMap("paramS") != null) {
      // When paramS is set, all three keys alpha, beta and gamma are read and converted.
      val coffs = getNode.getProperty("paramS").asInstanceOf[util.HashMap[String,String]]
      paramS = Array(coffs.get("alpha").toDouble,
        coffs.get("beta").toDouble,
        coffs.get("gamma").toDouble)
    }
    val forecastLag = getInt("forecastLag")
    //参数判空以及获取
    var ewType = "single"
    // Both null and the literal string "null" count as unset, so the default is kept.
    if (getString("ewType") != null&&getString("ewType")!="null") ewType=(getString("ewType"))

    var isauto = getBoolean("isAuto")

    var period = 4
    if (getString("period") != null&&getString("period")!="null") period=(getInt("period"))

    var seqType = 0
    if (getString("seqType") != null&&getString("seqType")!="null")  seqType=(getInt("seqType"))

    var seqDate = "1"
    if (getString("seqDate") != null&&getString("seqDate")!="null")  seqDate=(getString("seqDate"))

    var seqStep =1
    if (getString("seqStep") != null&&getString("seqStep")!="null")  seqStep=(getInt("seqStep"))

    (paramS,forecastLag,ewType,isauto,period,seqType,seqDate,seqStep)

  }

  /**
   * Collects the names of attributes whose role is "prediction", with spaces removed, in the map's
   * iteration order.
   */
  def extactParam(mDset: MineDataSet) = {
    val metas =JavaConversions.mapAsScalaMap(mDset.getMeta.getAttributes)
    val features =ArrayBuffer[String]()
    metas.map { f =>
      val role=f._2.getRole
      if(role=="prediction") {
       features+=f._1.replace(" ","")}
    }
    features.toArray
  }
  /**
   * 获取操作后最新的meta信息
   *
   */
  def getNewDSMeta(df: DataFrame, oriMeta : Meta): Meta = {
    // Attributes follow the frame's column order. Existing columns keep their original attribute,
    // renumbered to their position. New columns, such as the prediction column, become "regular"
    // attributes typed by the upper-cased Spark catalog string, for example "DOUBLE".
    val meta: Meta = new Meta
    val keys = oriMeta.getAttributes.keySet
    var index: Int = 0
    df.schema.fields.foreach { field =>
      val name: String = field.name
      var attribute: Attribute = null
      if (keys.contains(name)) {
        attribute = oriMeta.getAttribute(name)
      }
      else {
        val label: String = name
        val attType: String = field.dataType.catalogString.toUpperCase
        val role: String = "regular"
        attribute = new Attribute(name, label, attType, role, index)
      }
      attribute.setIndex(index)
      meta.addAttribute(attribute)
      index += 1
    }
    meta
  }
  def meritEwmaClusterOperator(dataf: Dataset[_], feature: String,paramS:Array[Double],nFuture:Int,ewType:String,
                               isauto:Boolean,period:Int,seqType:Int,seqDate:String,seqStep:Int): (PipelineModel, DataFrame,MeritEwmaModel) ={

    // Checks the column for nulls and checks the series size, requires a "time" column, and checks
    // that the prediction column name does not already exist, all before fitting.
    NullDetection.checkNull(dataf, feature)
    MineBaseUtil.verifyTimeseriesDfSize(dataf, feature)
    MineBaseUtil.verifyKeywords("time", dataf.columns)
    MineBaseUtil.verifyKeywords(feature+"_prediction" , dataf.columns)
    val meirtewma = new MeritEwma("MeritEwma")
      .setFeaturesCol(feature)
      .setParamS(paramS)
      .setNFuture(nFuture)
      .setEwtype(ewType)
      .setIsauto(isauto)
      .setPeriod(period)
      .setSeqType(seqType)
      .setSeqDate(seqDate)
      .setSeqStep(seqStep)

    val pipeline = new Pipeline().setStages(Array( meirtewma))
    val model = pipeline.fit(dataf)
    val modelDf = model.transform(dataf)
    // The single pipeline stage is cast back so that callers can read mse and the fitted
    // coefficients.
    val ewmaModel = model.stages(0).asInstanceOf[MeritEwmaModel]
    (model, modelDf,ewmaModel)
  }

}
