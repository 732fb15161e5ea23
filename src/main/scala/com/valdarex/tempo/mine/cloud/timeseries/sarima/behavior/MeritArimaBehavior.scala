/*
 * Fits an ARIMA forecast for one time-series column and keeps what the insight view needs. execute
 * reads the dataset from port "exa", picks the columns whose role is "prediction", reads its
 * settings through getParam and fits a one-stage pipeline in MeritArimaClusterOperator. It then
 * stores the fitted model, its statistics and up to sampleNumber original values, predictions and
 * bounds in the instance fields. After that it rebuilds the column meta and publishes the model
 * and the transformed data. generateModelInsight only reads those fields, so it returns real
 * content only after execute has run on the same instance.
 */
package com.valdarex.tempo.mine.cloud.timeseries.sarima.behavior

import java.util

import com.valdarex.tempo.mine.base.utils.{MineBaseUtil, NullDetection}
import com.valdarex.tempo.mine.cloud.timeseries.sarima.SArimaInsightData
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{Attribute, Meta, MineDataSet, Model}
import com.valdarex.tempo.mine.operator.impl.AutoBehavior
import com.valdarex.tempo.mine.operator.insight.InsightData
import org.apache.spark.ml.tempo.algorithm.timeseries.arima.{MeritArima, MeritArimaModel}
import org.apache.spark.ml.{Pipeline, PipelineModel}
import org.apache.spark.sql.{DataFrame, Dataset, Row}

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer

/**
  * 用于时间序列预测:通过ARIMA模型进行时间序列的预测分析
  */
class MeritArimaBehavior extends AutoBehavior {
  /**
   * Stays null until execute fits a model; generateModelInsight checks this to decide whether it
   * has anything to report.
   */
  var arimaModel: MeritArimaModel = null

  /**
   * These lists are filled by execute and handed to the insight object as they are; they are
   * appended to and never replaced.
   */
  var oriData = new util.ArrayList[java.lang.Double]()
  var predicts = new util.ArrayList[java.lang.Double]()
  var predictsUp = new util.ArrayList[java.lang.Double]()
  var predictsDown = new util.ArrayList[java.lang.Double]()
  var timesArray = new util.ArrayList[String]()
  /**
   * Holds the names of every prediction-role column joined by commas, even though only the first
   * one is modelled.
   */
  var featuresCol:String = ""
  val autofitParamMap = new util.HashMap[String, Integer]()
  val indexMap = new util.HashMap[String, java.lang.Double]()
  // 洞察中保留的最大样本条数
  val sampleNumber = 1000
  /**
    * 行为入口
    *
    * @param execution
    */
  def execute(execution: Execution): Unit = {
    //获取数据及算法相应参数
    val mDset = getPortValue[MineDataSet]("exa")
    val id = this.getNode().getId
    val df = mDset.getData.asInstanceOf[Dataset[Row]]
    // Only features(0) is modelled; if no column has the prediction role, the array is empty and
    // that access throws.
    val features = extactParam(mDset)
    featuresCol = features.mkString(",")
    // The names here must follow the order of getParam's tuple, because the positions, not the
    // names, carry the meaning.
    val (period, p, d, q, maxP, maxD, maxQ, autofit, forecastLag, seqType, seqDate, seqStep) = getParam()

    val startTime = System.currentTimeMillis()

    val modelPip = MeritArimaClusterOperator(df, features(0), period, p, d, q, maxP, maxD, maxQ, autofit, forecastLag, seqType, seqDate, seqStep)
    val dataframe = modelPip._2
    arimaModel = modelPip._3


    // Holds the square root of the model's mse, which is used as the width unit for the bounds:
    // mse 4 gives 2, so the bounds are the prediction plus or minus 3.92.
    val MSE = math.sqrt(arimaModel.mse)

    // The fitted orders are recorded only when autofit chose them; otherwise the map stays empty.
    if (autofit) {
      autofitParamMap.put("fitP", arimaModel.getP)
      autofitParamMap.put("fitQ", arimaModel.getQ)
      autofitParamMap.put("fitD", arimaModel.getD)
    }
    indexMap.put("aic", arimaModel.aic)
    indexMap.put("lb", arimaModel.lb)
    indexMap.put("dw", arimaModel.dw)
    indexMap.put("adf", arimaModel.adf)

    // Reads from the input frame rather than the transformed one, parses each value through its
    // string form, collects the whole column to the driver and then keeps the first sampleNumber
    // values.
    val originfeaDf = df.select(arimaModel.getFeaturesCol).collect().map(x => x.get(0).toString.toDouble)
    originfeaDf.slice(0, Math.min(originfeaDf.length, sampleNumber)).foreach(x => oriData.add(x))

    val sampleDf = dataframe.head(sampleNumber)
    val predictionColName = arimaModel.getFeaturesCol + "_" + "prediction"
    // The column names "time" and feature + "_prediction" must match the columns the model writes;
    // indexOf returns -1 when a name is missing.
    val predictionColNameIndex = dataframe.columns.indexOf(predictionColName)
    val timeColIndex = dataframe.columns.indexOf("time")
    sampleDf.foreach(x => {
      // Unboxing a null cell with asInstanceOf[Double] yields 0.0 rather than failing.
      val predictValue = x.get(predictionColNameIndex).asInstanceOf[Double]
      // For example, a prediction of 10 with MSE 2 stores 13.92 as the upper bound and 6.08 as the
      // lower bound.
      predictsUp.add(predictValue + 1.96 * MSE)
      predictsDown.add(predictValue - 1.96 * MSE)
      predicts.add(predictValue)
      val timeStr = x.get(timeColIndex).toString
      timesArray.add(timeStr)
    })

    // Attributes for the output columns are looked up in this clone of the input meta.
    val originMeta = mDset.getMeta.clone()
    val newMeta = getNewDSMeta(dataframe, originMeta)
    mDset.setMeta(newMeta)

    val nodeType = this.getNode.getNodeType
    setModelPortValue(new Model(this.getNode.getNodeConfigId, id, modelPip._1))

    // The same mDset object receives the new meta and the transformed frame before it is put on
    // the output port.
    mDset.setData(modelPip._2)
    setOutPortValue("exa", mDset)

  }

  /**
    * 生成节点模型
    *
    * @param execution
    * @param port      按输出端口生成insightData
    * @return 返回InsightData子类，视具体算法，若不存在子类所需参数，可返回InsightData
    */
  override def generateModelInsight(execution: Execution, port: String): InsightData = {
    val insightdata = new SArimaInsightData(port)
    val portType = getOutPortObjByCode(port).getType
    // Any port other than a model port, and a node that has not yet been fitted, get an empty
    // SArimaInsightData.
    if (portType != "model") {
      insightdata
    } else {
      if (arimaModel == null) {
        insightdata
      } else {
        // The ACF and PACF values are boxed one by one into Java lists, because the insight
        // setters take java.util lists.
        val acf = new util.ArrayList[java.lang.Double]()
        arimaModel.acf.foreach(x => acf.add(x))
        insightdata.setAcf(acf)

        insightdata.setAcfDownHat(arimaModel.acfDownHat)
        insightdata.setAcfUpHat(arimaModel.acfUpHat)

        val pacf = new util.ArrayList[java.lang.Double]()
        arimaModel.pacf.foreach(x => pacf.add(x))
        insightdata.setPacf(pacf)

        insightdata.setPacfDownHat(arimaModel.pacfDownHat)
        insightdata.setPacfUpHat(arimaModel.pacfUpHat)


        insightdata.setOriData(oriData)
        insightdata.setPredicts(predicts)
        insightdata.setPredictsUp(predictsUp)
        insightdata.setPredictsDown(predictsDown)
        insightdata.setTimesArray(timesArray)
        insightdata.setFeaturesCol(featuresCol)

        insightdata.setAutofitParamMap(autofitParamMap)
        insightdata.setIndexMap(indexMap)
        insightdata
      }
    }
  }

  /*
  * 获取算法相关参数
  *  */
  def getParam() = {
    //获取模型参数period(周期)/p/d/q/maxP/maxD/maxQ/forecastLag/autofit/seqType/seqDate/seqStep
    var per = 0
    // Every optional setting follows this pattern: if the value is missing or is the literal text
    // "null", the default is kept (period 0, p 1, d 0, q 1, maxP 5, maxD 2, maxQ 5).
    if(this.getString("period")!=null && !this.getString("period").equals("null")){
      per = this.getInt("period")
    }

    var diff_p = 1
    if(this.getString("p")!=null && !this.getString("p").equals("null")){
      diff_p = this.getInt("p")
    }

    var diff = 0
    if(this.getString("d")!=null && !this.getString("d").equals("null")){
      diff = this.getInt("d")
    }

    var diff_q = 1
    if(this.getString("q")!=null && !this.getString("q").equals("null")){
      diff_q = this.getInt("q")
    }

    var diff_m = 5
    if(this.getString("maxP")!=null && !this.getString("maxP").equals("null")){
      diff_m = this.getInt("maxP")
    }

    var m_d = 2
    if(this.getString("maxD")!=null && !this.getString("maxD").equals("null")){
      m_d = this.getInt("maxD")
    }

    var m_q = 5
    if(this.getString("maxQ")!=null && !this.getString("maxQ").equals("null")){
      m_q = this.getInt("maxQ")
    }



    var f_l = 3
    // forecastLag and autofit are read directly without the null check, so the default of 3 is
    // always overwritten.
    f_l = this.getInt("forecastLag")

    var Is_a = false
    Is_a = this.getBoolean("autofit")
    var seq_type = 0
    if(this.getString("seqType")!=null && !this.getString("seqType").equals("null")){
      seq_type = this.getInt("seqType")
    }
    var seq_date = "1"
    if(this.getString("seqDate")!=null && !this.getString("seqDate").equals("null")){
      seq_date = this.getString("seqDate")
    }
    var seq_step = 1
    if(this.getString("seqStep")!=null && !this.getString("seqStep").equals("null")){
      seq_step = this.getInt("seqStep")
    }

    (per, diff_p, diff, diff_q, diff_m, m_d, m_q, Is_a, f_l, seq_type, seq_date, seq_step)
  }

  /*
  * 获取数据表中角色为prediction的列名
  * */
  def extactParam(mDset: MineDataSet): Array[String] = {
    val metas = mDset.getMeta.getAttributes.asScala
    val features: ArrayBuffer[String] = ArrayBuffer[String]()

    // map is used here only for its side effect; spaces are removed from the names, and the order
    // follows the iteration order of the attribute map.
    metas.map(f => {
      val role = f._2.getRole
      if (role == "prediction") {
        features += f._1.replace(" ", "")
      }
    })
    return features.toArray
  }

  /*
  *
  * 生成输出mDset的mete信息
  *
  * */
  def getNewDSMeta(df: DataFrame, oriMeta: Meta): Meta = {
    var newMeta = new Meta()

    // Walks the output schema so that the new meta lists exactly the transformed frame's columns,
    // in schema order.
    var keys = oriMeta.getAttributes.keySet()
    var index = 0
    df.schema.fields.foreach(field => {
      val name = field.name

      // Columns already in the input meta keep their attribute; new columns get role "regular" and
      // the upper-cased Spark catalog type name, for example "DOUBLE".
      val att = if (keys.contains(name)) { //case 1: if the field is in the keys, then obtain the original attribute
        oriMeta.getAttribute(name);
      } else {  //case 2: if the field is not in the meta keys, then create the new attribute
        val label = name
        val atttype = field.dataType.catalogString.toUpperCase()
        val role = "regular"
        new Attribute(name, label, atttype, role, index)
      }
      //注意，此处必须更新attribute的index，所有的attribute的index应该是从0开始，依次连续加一的
      att.setIndex(index)
      newMeta.addAttribute(att)
      index = index + 1
    })
    newMeta
  }

  def MeritArimaClusterOperator(dataf: Dataset[_],
                                 feature: String,
                                 period: Int,
                                 p: Int,
                                 d: Int,
                                 q: Int,
                                 maxP: Int,
                                 maxD: Int,
                                 maxQ: Int,
                                 autofit: Boolean,
                                 forecastLag: Int,
                                 seqType: Int, seqDate: String, seqStep: Int): (PipelineModel, DataFrame, MeritArimaModel) = {

    //数据预处理
    NullDetection.checkNull(dataf, feature)
    // The input is validated before any fitting; an intercept is always included, whatever the
    // settings.
    MineBaseUtil.verifyTimeseriesDfSize(dataf, feature)
    MineBaseUtil.verifyKeywords("time", dataf.columns)
    MineBaseUtil.verifyKeywords(feature + "_prediction", dataf.columns)

    val meirtSarima = new MeritArima("MeritArima").
      setFeaturesCol(feature).
      setPeriod(period).
      setP(p).
      setD(d).
      setQ(q).
      setMaxP(maxP).
      setMaxD(maxD).
      setMaxQ(maxQ).
      setIncludeIntercept(true).
      setAutofit(autofit).
      setForecastLag(forecastLag). // 设置要预测的步长
      setSeqType(seqType).
      //可用来设置series
      setSeqDate(seqDate).
      setSeqStep(seqStep)

    val pipeline = new Pipeline().setStages(Array(meirtSarima))
    val model = pipeline.fit(dataf)

    val modelDf = model.transform(dataf)
    // The pipeline has a single stage, so stages(0) is the fitted ARIMA model; the method returns
    // the pipeline, the transformed frame and that stage together.
    val arimaModel = model.stages(0).asInstanceOf[MeritArimaModel]
    (model, modelDf, arimaModel)
  }

}
