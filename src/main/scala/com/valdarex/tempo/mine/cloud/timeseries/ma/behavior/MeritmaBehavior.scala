/*
 * Fits a weighted moving-average time-series model as a pipeline node and keeps sample results for
 * the model insight. execute reads the dataset from the "exa" port, picks the columns whose role
 * is prediction, reads the node parameters and passes the first such column to MeritmaOperator,
 * which fits and applies a one-stage Spark pipeline. The transformed data, rebuilt metadata and
 * fitted model are then written back to the ports. Along the way execute fills the instance lists
 * that generateModelInsight copies out, so the insight has data only after execute has run, and
 * the lists are appended to on every run of the same instance.
 */
package com.valdarex.tempo.mine.cloud.timeseries.ma.behavior

import java.util

import com.valdarex.tempo.mine.base.utils.{MineBaseUtil, NullDetection}
import com.valdarex.tempo.mine.cloud.timeseries.ma.MeritMaInsightData
import com.valdarex.tempo.mine.operator.datameta.{Attribute, Meta, MineDataSet, Model}
import com.valdarex.tempo.mine.operator.impl.AutoBehavior
import com.valdarex.tempo.mine.operator.insight.InsightData
import com.valdarex.tempo.mine.operator.Execution
import org.apache.spark.ml.{Pipeline, PipelineModel}
import org.apache.spark.ml.tempo.algorithm.timeseries.ma.{MeritMa, MeritMaModel}
import org.apache.spark.sql.{DataFrame, Dataset, Row}

import scala.collection.JavaConversions._

class MeritmaBehavior extends AutoBehavior {
  val FEATURES = "features"
  val FEATURESSTD = "featuresstd";
  val PREDICTION = "prediction";
  val PREDICTIONLABLE = "predictedLabel";

  /**
   * Filled by execute and read by generateModelInsight.
   */
  var oriData = new util.ArrayList[java.lang.Double]()
  var predicts = new util.ArrayList[java.lang.Double]()
  var predictsUp = new util.ArrayList[java.lang.Double]()
  var predictsDown = new util.ArrayList[java.lang.Double]()
  var timesArray = new util.ArrayList[String]()

  var featuresCol = ""

  /**
   * Caps how many rows go into each insight list.
   */
  val sampleNumber =1000;

  def execute(execution: Execution): Unit = {
    val mDset = getPortValue("exa").asInstanceOf[MineDataSet]
    val id = getNode.getId
    val df = mDset.getData.asInstanceOf[Dataset[Row]];
    val features = extactParam(mDset);
    // All prediction-role columns are recorded here, but only features(0) is modelled, and that
    // indexing throws when no column has the prediction role.
    featuresCol = features.mkString(",")
    var (n, weight, forecastLag, seqType, seqDate, seqStep) = getParam()
    //开始建模
    val time1 = System.currentTimeMillis();
    // Returns the fitted pipeline, the transformed frame and the fitted stage; execute reads mse
    // and the features column from the third.
    val modelPip = MeritmaOperator(df, features(0), weight, forecastLag, n, seqType, seqDate, seqStep)

    val dataframe = modelPip._2
    val maModel = modelPip._3

    //获取到误差准则mse并开方
    val MSE = Math.sqrt(maModel.mse)

    //只取features列的原始值
    val originfeaDf = df.select(maModel.getFeaturesCol).collect().map(x=>x.get(0).toString.toDouble)
    // Keeps the first min(rows, 1000) input values; a 250-row input gives 250 values.
    originfeaDf.slice(0,Math.min(originfeaDf.length,sampleNumber)).foreach(f=>oriData.add(f))
    //拟合值上下界sampleDf
    val sampleDf = dataframe.head(sampleNumber)
    val predictionColName = maModel.getFeaturesCol+"_prediction"
    // These columns come from the model output, since MeritmaOperator checks both names against
    // the input columns first. A column that is absent gives index -1, and x.get(-1) throws.
    val predictionColNameIndex = dataframe.columns.indexOf(predictionColName)
    val timeColIndex = dataframe.columns.indexOf("time")
    sampleDf.foreach(x=>{
      // A null cell unboxes to 0.0 through the Scala cast.
      val predictValue = x.get(predictionColNameIndex).asInstanceOf[Double]
      // The band is prediction ± 1.96·sqrt(mse); with prediction 10 and mse 4 it gives 13.92 and
      // 6.08.
      predictsUp.add(predictValue+1.96*MSE)
      predictsDown.add( predictValue-1.96*MSE)
      predicts.add(predictValue)
      val timeStr = x.get(timeColIndex).toString
      timesArray.add(timeStr);

    })



    val time2 = System.currentTimeMillis();

    val originMeta = mDset.getMeta.clone()
    // Metadata follows the output schema, so the added columns get attributes.
    val newMeta = getNewDSMeta(dataframe, originMeta)
    mDset.setMeta(newMeta)

    getNode.getNodeType
    // The model port gets the whole PipelineModel, tagged with the node config id and the node id.
    setModelPortValue(new Model(getNode.getNodeConfigId, id, modelPip._1));

    mDset.setData(modelPip._2);

    this.setPortValue("exa", mDset);
  }

  override def generateModelInsight(execution: Execution, port: String) =
  {
    val insightdata = new MeritMaInsightData(port).asInstanceOf[InsightData];
    val portType = getOutPortObjByCode(port).getType

    portType match {
      case "model" => {
        // Only a port of type "model" gets the collected lists; other ports get empty insight
        // data.
        insightdata.asInstanceOf[MeritMaInsightData].setOriData(oriData)
        insightdata.asInstanceOf[MeritMaInsightData].setPredicts(predicts)
        insightdata.asInstanceOf[MeritMaInsightData].setPredictsUp(predictsUp)
        insightdata.asInstanceOf[MeritMaInsightData].setPredictsDown(predictsDown)
        insightdata.asInstanceOf[MeritMaInsightData].setTimesArray(timesArray)
        insightdata.asInstanceOf[MeritMaInsightData].setFeaturesCol(featuresCol)
      }
      case _ =>
    }
    insightdata

  }

  /**
    * 获取节点的参数并设置模型参数
    *
    * @return
    */
  def getParam() = {
    //时间窗口
    var n = if (getString("n") == null || "null".equals(getString("n"))) {
      // A missing n, or the literal string "null", gives 0.
      0
    } else {
      getInt("n")
    }


    //预测时间点
    var forecastLag = 3
    // The default of 3 is always overwritten by the configured value.
    forecastLag = getInt("forecastLag")

    //权重值
    var weight: Array[Double] = null;
    if (getMap("weight") != null) {
      // Keys are parsed as numbers and sorted numerically, so {"2":"0.3","1":"0.7"} gives weights
      // [0.7, 0.3].
      val weightValue = getMap("weight").map(f => {(f._1.toDouble, f._2.toDouble)}).toBuffer
      val weightV = weightValue.sortBy(f => f._1).map(x => x._2).toArray
      weight = weightV
    }

    // Equal weights are the fallback: n=4 gives four 0.25s, and n=0 gives an empty array.
    if (weight == null || weight.length == 0) {
      weight = new Array[Double](n)
      for (i <- 0 until n) {
        weight(i) = 1.0 / n
      }
    }


    //时序的类型
    var seqType = if (getString("seqType") == null || "null".equals(getString("seqType"))) {
      // The same missing or "null" rule gives seqType 0, seqDate "1" and seqStep 1.
      0
    } else {
      getInt("seqType")
    }
    //预测的时间点
    var seqDate = if (getString("seqDate") == null || "null".equals(getString("seqDate"))) {
      "1"
    } else {
      getString("seqDate")
    }
    //步长
    var seqStep = if (getString("seqStep") == null || "null".equals(getString("seqStep"))) {
      1
    } else {
      getInt("seqStep")
    }

    (n,weight,forecastLag,seqType,seqDate,seqStep)
  }

  /**
    * 从元数据中提取角色为prediction的列
    *
    * @param mDset
    * @return 返回特征列
    */
  def extactParam(mDset: MineDataSet): Array[String] = {
    val metas = mDset.getMeta.getAttributes
    //构建特征列
    val features = new scala.collection.mutable.ArrayBuffer[String]
    // map is used only for its side effect, and column order follows the map's iteration order.
    metas.map(f => {
      val role = f._2.getRole
      if ("prediction".equals(role)) {
        // Spaces are stripped from the column name.
        features += f._1.replace(" ", "")
      }
    })
    features.toArray
  }

  /**
    * 构建新的metadata
    *
    * @param df
    * @param oriMeta
    * @return
    */
  def getNewDSMeta(df: DataFrame, oriMeta: Meta): Meta = {
    val meta = new Meta
    val keys = oriMeta.getAttributes.keySet()
    var index = 0
    for (field <- df.schema.fields) {
      val name = field.name
      var attribute: Attribute = null

      // Attributes of input columns are reused; new columns get an attribute with role "regular"
      // and the upper-cased Spark type name, for example "DOUBLE".
      if (keys.contains(name)) {
        attribute = oriMeta.getAttribute(name)
      } else {
        val label = name
        val attType = field.dataType.catalogString.toUpperCase
        val role = "regular"
        attribute = new Attribute(name, label, attType, role, index)
      }
      // Every attribute's index is reset to its position in the output schema.
      attribute.setIndex(index)
      meta.addAttribute(attribute)
      index = index + 1
    }
    meta
  }

  /**
    * 节点算子操作
    *
    * @param dataf        数据集
    * @param feature      指定预测哪一列
    * @param weight       权重
    * @param forecastLag  预测的步长
    * @param n            预测窗口
    * @param seqType      时序分割
    * @param seqDate      预测日期
    * @param seqStep      步长
    * @return
    */
  def MeritmaOperator(dataf: Dataset[_], feature: String, weight: Array[Double],
                      forecastLag: Int, n: Int, seqType: Int, seqDate: String, seqStep: Int): (PipelineModel, DataFrame, MeritMaModel) = {

    // Input checks run before fitting so that bad data fails early.
    NullDetection.checkNull(dataf, feature)
    MineBaseUtil.verifyTimeseriesDfSize(dataf, feature)
    MineBaseUtil.verifyKeywords("time", dataf.columns)
    MineBaseUtil.verifyKeywords(feature + "_prediction", dataf.columns)

    val meirtma = new MeritMa("MeritMa")
      .setFeaturesCol(feature)
      .setN(n)
      .setNFuture(forecastLag)
      .setWeight(weight)
      .setSeqType(seqType)
      .setSeqDate(seqDate)
      .setSeqStep(seqStep)

    val pipeline = new Pipeline().setStages(Array(meirtma))

    // The pipeline is fitted and applied to the same data, and stage 0 is its only stage.
    val model = pipeline.fit(dataf)
    val modelDf = model.transform(dataf)
    val maModel = model.stages(0).asInstanceOf[MeritMaModel]
    // show() runs a Spark action and prints rows from the transformed frame.
    modelDf.show()
    (model, modelDf, maModel)
  }


}
