/*
 * Reads a dataset from the "exa" input port, runs Spark anomaly detection on the chosen input
 * columns and puts the same dataset object back on that port, with the transformed data and two
 * new metadata attributes. Column title tables are recorded before and after the transform for the
 * node insight. execute stores the chosen method and its value in fields, which
 * generateNodeInsight later reads, so the insight reflects a run only if it is built after
 * execute.
 */
package com.valdarex.tempo.mine.cloud.dp.anomalydetection.behavior

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.base.utils.{MineBaseUtil, NullDetection}
import com.valdarex.tempo.mine.cloud.dp.anomalydetection.AnomalyDetectionInsightData
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{Attribute, Meta, MineDataSet}
import com.valdarex.tempo.mine.operator.impl.PreprocessBehavior
import org.apache.spark.ml.tempo.process.cleaning.anomalydetection.AnomalyDetection
import org.apache.spark.sql.DataFrame

import scala.collection.JavaConversions._
import scala.collection.{immutable, mutable}
import scala.collection.mutable.ArrayBuffer

class AnomalyDetectionBehavior extends PreprocessBehavior {

  var method = "percentage"
  var threshold = 5.0
  var number = 10
  var percentage = 0.001
  var percentageFlag = false

  var exceptColNum: Int = 2
  var exceptNum: Int = 10

  def execute(execution: Execution): Unit = {

    val mDset: MineDataSet = getInPortValue("exa").asInstanceOf[MineDataSet]
    if (null == mDset) {
      throw new MineException("The value of exa port is null!")
    }

    val orientDf: DataFrame = mDset.getData.asInstanceOf[DataFrame]
    // count() runs a Spark job over the whole input so its row count can be checked against a
    // limit of 1000000.
    MineBaseUtil.checkMaxSize(orientDf.count(), 1000000)
    //原有数据titleTables
    var fieldLables: immutable.Seq[String] = orientDf.columns.toList
    addInsightTitleTable(extractTitleTable(fieldLables, orientDf))

    // The pipe is escaped because split takes a regex, so "a|b" gives ["a","b"].
    val inputCols = getString("inputCols").split("""\|""")
    method = getString("method")
    // Any method other than "threshold" or "number" reads percentage. Only the selected value is
    // read; the other two keep their current field values and are still passed to the detector.
    if (method.equals("threshold")) {
      threshold = getDouble("threshold")
    } else if (method.equals("number")) {
      number = getInt("number")
    } else {
      percentage = getDouble("percentage")
    }
    NullDetection.checkNull(orientDf, inputCols)
    val detector = new AnomalyDetection()
      .setMethod(method)
      .setThreshold(threshold)
      .setNumber(number)
      .setPercentage(percentage)
      .setInputCols(inputCols)
    val resDf: DataFrame = detector.transform(orientDf)
    //添加标签列数据title
    fieldLables = resDf.columns.toList
    addInsightTitleTable(extractTitleTable(fieldLables, resDf))
    //获取元数据
    val meta: Meta = mDset.getMeta.clone()

    // Column positions are the original column count and one more, so with 5 input columns the new
    // attributes get indices 5 and 6.
    val isExceptional = MineBaseUtil.verifyCol("isExceptional", orientDf)

    val exceptDegree = MineBaseUtil.verifyCol("exceptional_degree", orientDf)
    meta.addAttribute(new Attribute(isExceptional, "isExceptional", "STRING", "regular", orientDf.columns.size))
    meta.addAttribute(new Attribute(exceptDegree, "exceptional_degree", "DOUBLE", "regular", orientDf.columns.size + 1))

    // The incoming dataset is changed in place rather than copied.
    mDset.setMeta(meta)
    mDset.setData(resDf)

    setOutPortValue("exa", mDset)
  }

  /**
   * A "label" role sets the label name, and the last one met wins. Each "prediction" role adds a
   * feature name. The label stays null if no attribute has the "label" role.
   */
  def extactParam(mDset: MineDataSet): (String, Array[String]) = {
    val metas: mutable.Map[String, Attribute] = mapAsScalaMap(mDset.getMeta.getAttributes)
    var labelAttr: String = null
    val features: ArrayBuffer[String] = ArrayBuffer[String]()
    metas.map(f => {
      f._2.getRole match {
        case "label" => labelAttr = f._1
        case "prediction" => features += f._1
        case _ =>
      }
    })
    (labelAttr, features.toArray)
  }

  override def generateNodeInsight(execution: Execution): AnomalyDetectionInsightData = {
    val anomalyDeInsightData = new AnomalyDetectionInsightData("node_default")
    anomalyDeInsightData.setTitleTables(getInsightTitleTables)
    anomalyDeInsightData.putViewDesc("num", exceptColNum.toString)

    var profile: String = ""
    // getMethodType and getMethodValue throw MatchError for any method other than the three they
    // match.
    profile = "方式为：" + getMethodType(method) + "，值为：" + getMethodValue(method) + "。"

    anomalyDeInsightData.addChildLocaleKey("percentage")
    anomalyDeInsightData.addChildLocaleKey("number")
    anomalyDeInsightData.addChildLocaleKey("threshold")
    // "number" gets a fixed display string; the other methods get a locale key built from the
    // method name.
    if (method.equals("number")) {
      anomalyDeInsightData.putViewDesc("selectmethod", "按照数量")
    } else {
      anomalyDeInsightData.putViewDesc("selectmethod", "anomalydetection." + method)
    }
    anomalyDeInsightData.setProfile(profile)
    anomalyDeInsightData
  }

  def getMethodType(method: String): String = {
    method match {
      case "threshold" => "按照阈值"
      case "percentage" => "按照比例"
      case "number" => "按照数量"
    }
  }

  /**
   * number is widened to Double, so 10 is shown as 10.0 in the profile.
   */
  def getMethodValue(method: String): Double = {
    method match {
      case "threshold" => threshold
      case "percentage" => percentage
      case "number" => number
    }
  }
}
