/*
 * Runs an X-12 decomposition step over a tabular dataset and publishes its model, transformed data
 * and chart data. execute reads the dataset from port "exa" and takes the first column whose role
 * is "prediction". It reads six string parameters, then meritx12Operator validates the data and
 * fits a one-stage Spark pipeline. The fitted model goes to the model port, and the transformed
 * data, with rebuilt metadata, goes back to "exa". execute also appends the model's acf and pcf
 * values and up to sampleNumber actual and predicted values to four lists, which
 * generateModelInsight hands to the insight object.
 */
package com.valdarex.tempo.mine.cloud.timeseries.x12.behavior

import java.util.ArrayList

import com.valdarex.tempo.exception.mine.algorithm.ValueException
import com.valdarex.tempo.mine.base.utils.{MineBaseUtil, NullDetection}
import com.valdarex.tempo.mine.cloud.timeseries.x12.X12InsightData
import com.valdarex.tempo.mine.operator.datameta.{Attribute, Meta, MineDataSet, Model}
import com.valdarex.tempo.mine.operator.impl.AutoBehavior
import com.valdarex.tempo.mine.operator.insight.InsightData
import com.valdarex.tempo.mine.operator.Execution
import org.apache.spark.ml.{Pipeline, PipelineModel}
import org.apache.spark.ml.tempo.algorithm.timeseries.x12.{MeritX12, MeritX12Model}
import org.apache.spark.sql.{DataFrame, Dataset, Row}

import scala.collection.mutable.ArrayBuffer

class MeritX12Behavior extends AutoBehavior
{
  /**
   * These four lists are filled by execute and read by generateModelInsight; execute appends
   * without clearing them, so a second run on the same instance adds to the earlier values.
   */
  var acf = new ArrayList[java.lang.Double]()
  var pcf = new ArrayList[java.lang.Double]()
  var predicts = new ArrayList[java.lang.Double]
  var trueValues = new ArrayList[java.lang.Double]()
  /**
   * Caps how many actual and predicted values are kept for the chart.
   */
  val sampleNumber = 1000
  /**
    * 该算子的运行情况，获取输入端口数据(MineDataSet类型)，
    * 运行完之后将运行结果(MineDataSet类型格式)放在输出端口。
    *
    * @param execution 节点的输入输出连接情况
    */
  override def execute(execution: Execution): Unit =
  {
    //获取mDset数据结构，含数据(dset)、数据结构(meta,字段名与字段类型)、视图数据(view)。
    val mDset = getPortValue[MineDataSet]("exa")
    val id = getNode.getId
    val df: DataFrame = mDset.getData
    //解析特征参数，进行模型构建
    val features = extactParam(mDset)

    // Each value is an empty string when the parameter is unset or holds the text "null" (see
    // getParam).
    val (startDate: String, period: String, resolveType: String, forecastLag: String, seasonma: String, trendma: String) = getParam
    System.currentTimeMillis()
    //预测结果
    val modelPip = meritx12Operator(df, features(0), startDate, period, resolveType, forecastLag, seasonma, trendma)
    System.currentTimeMillis()

    getNode.getNodeType
    setModelPortValue(new Model(getNode.getNodeConfigId, id, modelPip._1))
    // The original attributes are cloned before the metadata is replaced, so getNewDSMeta can
    // still look them up by name.
    val originMeta = mDset.getMeta().clone()
    val newMeta = getNewDSMeta(modelPip._2, originMeta)
    mDset.setMeta(newMeta)
    mDset.setData(modelPip._2)
    setPortValue("exa",mDset)

    // The pipeline built in meritx12Operator has exactly one stage, so stage 0 is the fitted
    // MeritX12Model.
    val meritX12Model = modelPip._1.stages(0).asInstanceOf[MeritX12Model]
    meritX12Model.acf.foreach(x =>
    {
      acf.add(x)
    }
    )
    meritX12Model.pcf.foreach(x =>
    {
      pcf.add(x)
    }
    )
    // Values are parsed through toString, so non-numeric text throws NumberFormatException;
    // meritx12Operator already rejects more than 1000 rows, so at most 1000 rows are collected.
    val originfeaDf = df.select(features(0)).collect().map(_.get(0).toString.toDouble)
    originfeaDf.slice(0, math.min(originfeaDf.length, sampleNumber)).foreach(x =>
    {
      trueValues.add(x)
    }
    )
    // The column name is the features column, an underscore and the prediction column; head
    // returns at most sampleNumber rows.
    val sampleDf = modelPip._2.select(meritX12Model.getFeaturesCol + "_" + meritX12Model.getPredictionCol).head(sampleNumber)
    sampleDf.foreach(x =>
    {
      val predictValue = x.get(0).asInstanceOf[Double]
      predicts.add(predictValue)
    }
    )
  }

  /**
    * 提取算法参数
    *
    */
  def getParam(): (String, String, String, String, String, String) =
  {
    // Each key is read twice; null or the literal "null" leaves "". The tuple puts startDate
    // before period, the reverse of the order the keys are read in.
    var period = ""
    if (getString("period") != null && getString("period") != "null")
    {
      period = getString("period")
    }
    var startDate = ""
    if (getString("startDate") != null && getString("startDate") != "null")
    {
      startDate = getString("startDate")
    }

    var resolveType = ""
    if (getString("resolveType") != null && getString("resolveType") != "null")
    {
      resolveType = getString("resolveType")
    }

    var forecastLag = ""
    if (getString("forecastLag") != null && getString("forecastLag") != "null")
    {
      forecastLag = getString("forecastLag")
    }

    var seasonma = ""
    if (getString("seasonma") != null && getString("seasonma") != "null")
    {
      seasonma = getString("seasonma")
    }

    var trendma = ""
    if (getString("trendma") != null && getString("trendma") != "null")
    {
      trendma = getString("trendma")
    }

    (startDate, period, resolveType, forecastLag, seasonma, trendma)
  }

  /**
    * 提取特征参数
    * @param mDset 全量数据
    * @return 角色为prediction的字段名（去除空格）
    */
  def extactParam(mDset: MineDataSet): Array[String] =
  {
    import scala.collection.JavaConversions.mapAsScalaMap
    // Names come out in map iteration order with spaces removed, so "unit price" becomes
    // "unitprice"; if no attribute has role "prediction", features(0) in execute throws
    // ArrayIndexOutOfBoundsException.
    val metas = mapAsScalaMap(mDset.getMeta().getAttributes)
    val features = ArrayBuffer[String]()
    metas.map(f =>
    {
      val role = f._2.getRole
      role match
      {
        case "prediction" =>
        {
          features += f._1.replace(" ", "")
        }
        case _ =>
      }
    }
    )
    features.toArray
  }

  /**
    * 本算子生成算法模型的视图，可供前端显示的视图数据。
    *
    * @param execution 节点的输入输出连接情况。
    * @param port      输出端口的channelName。
    */
  override def generateModelInsight(execution: Execution, port: String): InsightData =
  {
    val insightData = new X12InsightData(port)
    //判断节点输出端口的对象类型-模型，然后进行相应的操作。
    val portType = getOutPortObjByCode(port).getType
    // The lists are filled in only for a port of type "model"; any other port gets an empty
    // insight object.
    portType match
    {
      case "model" => //只有模型才具有视图，数据集则不会有任何可视化视图。
      {
        insightData.setAcf(acf)
        insightData.setPcf(pcf)
        insightData.setPredicts(predicts)
        insightData.setTrueValues(trueValues)
      }
      case _ => //数据集则不会有任何可视化视图
    }
    insightData
  }

  /**
    * 根据结果数据集的字段生成新的元数据，已有字段沿用原属性，新字段按regular角色创建
    */
  def getNewDSMeta(df: Dataset[Row], oriMeta: Meta): Meta =
  {
    var attribute: Attribute = null
    val meta = new Meta
    val keys = oriMeta.getAttributes.keySet()
    var index = 0
    // Columns are walked in schema order, and each one's index is its position. For example, a new
    // double column at position 3 gets type "DOUBLE", role "regular" and index 3, while an
    // existing column keeps its original Attribute with only the index reset.
    df.schema.fields.foreach(x =>
    {
      val name = x.name
      if (keys.contains(name))
      {
        attribute = oriMeta.getAttribute(name)
      }
      else
      {
        val label = name
        val atttype = x.dataType.catalogString.toUpperCase()
        val role = "regular"
        attribute = new Attribute(name, label, atttype, role, index)
      }
      attribute.setIndex(index)
      meta.addAttribute(attribute)
      index += 1
    }
    )
    meta
  }

  /**
    * x-12算子
    * @param dataf 预测数据集
    * @param feature 预测列
    * @param startDate 开始时间
    * @param period 周期
    * @param resolveType 分解方式
    * @param forecastLag 预测描述
    * @param seasonma 季节移动平均
    * @param trendma 趋势移动平均
    * @return 训练后的模型与转换后的数据集
    */
  def meritx12Operator(dataf: Dataset[_],
                       feature: String,
                       startDate: String,
                       period: String,
                       resolveType: String,
                       forecastLag: String,
                       seasonma: String,
                       trendma: String): (PipelineModel, DataFrame) =
  {
    //空值检测
    NullDetection.checkNull(dataf, feature)
    //保留字检测
    MineBaseUtil.verifyKeywords("time", dataf.columns: _*)
    // The same check runs on names built from the feature; feature "sales" gives "sales_season",
    // "sales_trend", "sales_irregular" and "sales_prediction".
    MineBaseUtil.verifyKeywords(feature + "_season", dataf.columns: _*)
    MineBaseUtil.verifyKeywords(feature + "_trend", dataf.columns: _*)
    MineBaseUtil.verifyKeywords(feature + "_irregular", dataf.columns: _*)
    MineBaseUtil.verifyKeywords(feature + "_prediction", dataf.columns: _*)
    //数据量检测
    val dfCounts = dataf.count()
    // More than 1000 rows fails with ALG-C001. The minimum, ALG-C002, is 36 rows when period is 12
    // and 12 rows for any other period. period.toInt throws NumberFormatException when period is
    // empty.
    if(dfCounts>1000)
    {
      val ex = new ValueException("","ALG-C001")
      ex.putCustomMessage("rowNum",dfCounts.toString)
      ex.putCustomMessage("maxRowNum","1000")
      throw ex
    }
    if (period.toInt == 12)
    {
      if (dfCounts < 36)
      {
        val ex = new ValueException("","ALG-C002")
        ex.putCustomMessage("rowNum",dfCounts.toString)
        ex.putCustomMessage("minRowNum","36")
        throw ex
      }
    }
    else
    {
      if (dfCounts < 12)
      {
        val ex = new ValueException("","ALG-C002")
        ex.putCustomMessage("rowNum",dfCounts.toString)
        ex.putCustomMessage("minRowNum","12")
        throw ex
      }
    }
    // The parameters are passed as raw strings, including empty ones.
    val meirtX12 = new MeritX12("MeritX12")
      .setFeaturesCol(feature)
      .setForecastLag(forecastLag)
      .setPeriod(period)
      .setResolveType(resolveType)
      .setSeasonalma(seasonma)
      .setStartDate(startDate)
      .setTrendma(trendma)

    val pipeline = new Pipeline().setStages(Array(meirtX12))
    // The pipeline is fitted and then applied to the same input, so the returned data holds the
    // original rows plus the model's output columns.
    val model = pipeline.fit(dataf)
    val modelDf = model.transform(dataf)
    Tuple2.apply(model, modelDf)
  }
}
