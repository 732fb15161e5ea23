/*
 * Runs a grey-model time-series forecast as a pipeline node. execute reads the dataset on port
 * "exa", takes the first attribute whose meta role is "prediction", fits a one-stage Pipeline
 * through MeritGrayOperator, and writes the transformed data, rebuilt meta and fitted model back
 * to the ports. Along the way it fills the mutable lists with up to sampleNumber original values,
 * predictions with a ±1.96·MSE band and time strings, and stores the model's c and p.
 * generateModelInsight only copies that stored state, so it carries values only after execute has
 * run.
 */
package com.valdarex.tempo.mine.cloud.timeseries.gray.behavior

import java.util

import com.valdarex.tempo.mine.base.utils.MineBaseUtil.verifyTimeseriesDfSize
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{Attribute, Meta, MineDataSet, Model}
import com.valdarex.tempo.mine.operator.impl.AutoBehavior
import org.apache.spark.ml.tempo.algorithm.timeseries.gray.{MeritGray, MeritGrayModel}
import org.apache.spark.sql.{DataFrame, Dataset}
import org.apache.spark.sql.types.StructField
import org.apache.spark.ml.Pipeline
import com.valdarex.tempo.mine.base.utils.NullDetection.checkNull
import com.valdarex.tempo.mine.base.utils.MineBaseUtil.verifyKeywords
import com.valdarex.tempo.mine.cloud.timeseries.gray.MeritGRAYInsightData
import com.valdarex.tempo.mine.operator.insight.InsightData

import scala.collection.mutable.ArrayBuffer

class MeritGrayBehavior extends AutoBehavior {

  val FEATURES = "features"
  val FEATURESSTD = "featuresstd"
  val PREDICTION = "prediction"
  val PREDICTIONLABLE = "predictedLabel"

  var oriData = new util.ArrayList[java.lang.Double]
  var predicts = new util.ArrayList[java.lang.Double]
  var predictsUp = new util.ArrayList[java.lang.Double]
  var predictsDown = new util.ArrayList[java.lang.Double]
  var timesArray = new util.ArrayList[String]
  var featuresCol: String = ""
  var c: Double = 0.0
  var p: Double = 0.0
  /**
   * Caps how many original values and prediction rows are kept for the insight lists.
   */
  val sampleNumber = 1000

  def execute(execution: Execution): Unit = {

    val mDset = getPortValue("exa").asInstanceOf[MineDataSet]
    val id = getNode.getId
    val df = mDset.getData.asInstanceOf[Dataset[org.apache.spark.sql.Row]]

    // Names come in the meta map's iteration order; only features(0) is modelled, but all of them
    // are joined into featuresCol.
    val features: Array[String] = extactParam(mDset)
    featuresCol = features.mkString(",")
    val (forecastLag, seqType, seqDate, seqStep) =

      getParam()

    val modelPip = MeritGrayOperator(df,features(0),forecastLag, seqType, seqDate,seqStep)
    val dataframe=modelPip._2
    val grayModel=modelPip._3
    // Despite its name, this holds the square root of the model's mse. For example, an mse of 4
    // gives 2, so each band is the prediction ±3.92.
    var MSE = math.sqrt(grayModel.mse)
    c = grayModel.c
    p = grayModel.p

    //数据量太大，指取1000个样本点
    //origin_data
    val originfeaDf=df.select(grayModel.getFeaturesCol).collect().map(_.get(0).toString.toDouble)
    // The whole feature column is collected to the driver first, and only the first min(length,
    // 1000) values are appended.
    originfeaDf.slice(0,math.min(originfeaDf.length,sampleNumber)).foreach(x=>oriData.add(x))
    //get predict result
    val sampleDf=dataframe.head(sampleNumber)
    // Same column name that MeritGrayOperator checks with verifyKeywords; a feature "sales" yields
    // "sales_prediction".
    val predictionColName = grayModel.getFeaturesCol + "_prediction"
    val predictionColNameIndex = dataframe.columns.indexOf(predictionColName)
    val timeColIndex = dataframe.columns.indexOf("time")

    sampleDf.foreach { x =>
      val predictValue = x.get(predictionColNameIndex).asInstanceOf[Double]
      this.predictsUp.add(predictValue + 1.96 * MSE)
      this.predictsDown.add(predictValue  - 1.96 * MSE)
      this.predicts.add(predictValue)
      val timeStr = x.get(timeColIndex).toString
      timesArray.add(timeStr)
    }

    // The original meta is cloned so getNewDSMeta reuses its attributes from a copy, while mDset
    // receives the new meta.
    val originMeta = mDset.getMeta.clone()
    val newMeta = getNewDSMeta(dataframe, originMeta)
    mDset.setMeta(newMeta)

    val nodeType = getNode.getNodeType
    setModelPortValue(new Model(this.getNode().getNodeConfigId(), id, modelPip._1))
    mDset.setData(modelPip._2)
    this.setPortValue("exa", mDset)

  }

  /**
   * The lists are filled only when the port's type is "model"; any other port gets an empty
   * MeritGRAYInsightData.
   */
  override def generateModelInsight(execution: Execution, port: String): InsightData = {
    val insightdata = new MeritGRAYInsightData(port)
    val portType = getOutPortObjByCode(port).getType
    if (portType == "model") {
      insightdata.setOriData(oriData)
      insightdata.setPredicts(predicts)
      insightdata.setPredictsUp(predictsUp)
      insightdata.setPredictsDown(predictsDown)
      insightdata.setTimesArray(timesArray)
      insightdata.setFeaturesCol(featuresCol)
      insightdata.setP(p)
      insightdata.setC(c)
    }
    insightdata
  }

  /**
   * forecastLag always comes from getInt, so its initial 3 is overwritten. The other three keep
   * their defaults when the string parameter is null or the literal "null".
   */
  def getParam(): (Int, Int, String, Int) = {
    var forecastLag: Int = 3
    forecastLag = this.getInt("forecastLag")

    var seqType = 0
    if (null != this.getString("seqType") && "null" != this.getString("seqType"))
      seqType = getInt("seqType")

    var seqDate = "1"
    if (null != this.getString("seqDate") && "null" != this.getString("seqDate"))
      seqDate = getString("seqDate")

    var seqStep = 1
    if (null != this.getString("seqStep") && "null" != this.getString("seqStep"))
      seqStep = getInt("seqStep")

    (forecastLag, seqType, seqDate, seqStep)
  }


  /**
   * Spaces are stripped from each name. If no attribute has role "prediction", the result is empty
   * and execute's features(0) throws.
   */
  def extactParam(mDset: MineDataSet): Array[String] = {
    import scala.collection.JavaConversions.mapAsScalaMap
    val metas = mapAsScalaMap(mDset.getMeta.getAttributes)
    var features = ArrayBuffer[String]()
    metas.map {
      f => {
        val role = f._2.getRole
        if ("prediction".equals(role)) {
          features += f._1.replace(" ", "")
        }
      }
    }
    features.toArray
  }

  /**
   * Builds meta in dataframe column order. Columns already in oriMeta reuse their attribute, and
   * new ones get a "regular" attribute typed from the upper-cased catalog string. Each attribute's
   * index is reset to its column position.
   */
  def getNewDSMeta(df: DataFrame, oriMeta: Meta): Meta = {
    val meta = new Meta()
    val keys = oriMeta.getAttributes.keySet()
    var index: Int = 0
    for (field: StructField <- df.schema.fields) {
      val name = field.name.toString
      var attribute: Attribute = null
      if (keys.contains(name)) {
        attribute = oriMeta.getAttribute(name);
      } else {
        val label = name
        val attType = field.dataType.catalogString.toUpperCase()
        val role = "regular"
        attribute = new Attribute(name, label, attType, role, index)
      }
      attribute.setIndex(index)
      meta.addAttribute(attribute);
      index += 1
    }
    meta
  }
  //灰色预测的计算逻辑
  def MeritGrayOperator(dataf: Dataset[_], feature:String, forecastLag :Int, seqType: Int,
                        seqDate: String, seqStep: Int): (org.apache.spark.ml.PipelineModel, org.apache.spark.sql.DataFrame, org.apache.spark.ml.tempo.algorithm.timeseries.gray.MeritGrayModel) = {
    // Input checks run before fitting, including verifyKeywords on "time" and the prediction
    // column name.
    checkNull(dataf, feature)
    verifyTimeseriesDfSize(dataf, feature)
    verifyKeywords("time", dataf.columns)
    verifyKeywords(feature + "_prediction", dataf.columns)
    // fit model
    val meirtGray = new MeritGray("MeritGray").setFeaturesCol(feature).setforecastLag(forecastLag)
      .setSeqType(seqType).setSeqDate(seqDate).setSeqStep(seqStep)
    val pipeline = new Pipeline().setStages(Array(meirtGray))
    val model = pipeline.fit(dataf)
    val modeldf=model.transform(dataf)
    // The pipeline has exactly one stage, so stage 0 is the fitted MeritGrayModel.
    val grayModel = model.stages(0).asInstanceOf[MeritGrayModel]

    (model, modeldf,grayModel)

  }

}
