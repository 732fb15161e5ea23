/*
 * Computes descriptive statistics for chosen columns of the input dataset and publishes them both
 * as a Spark table and as insight tables. execute reads the method and column parameters, runs
 * DescriptiveStatistics over the selected columns and keeps its XML result in root, then walks the
 * number and UnNumber children to build one row per chosen column. generateGraphInsight later
 * reads the same root and method arrays, so it must follow execute on the same instance. Both
 * paths emit one cell per statistic name, filling unselected statistics with null or "-".
 */
package com.valdarex.tempo.mine.cloud.statistics.descriptivestatistics.behavior

import java.util.ArrayList
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.cloud.statistics.descriptivestatistics.DescriptivestatisticsInsightData
import com.valdarex.tempo.mine.operator
import com.valdarex.tempo.mine.operator.datameta.{ Attribute, Meta, MineDataSet, MineGraphDataSet }
import com.valdarex.tempo.mine.operator.impl.AutoBehavior
import org.apache.spark.ml.tempo.chart.statistics.descriptivesta.DescriptiveStatistics
import org.apache.spark.sql.types.{ DoubleType, StringType, StructField, StructType }
import org.apache.spark.sql.{ DataFrame, Row }
import org.dom4j.Element

/**
 * Operator behavior whose fields carry state from execute to generateGraphInsight.
 */
class DescriptiveStatisticsBehavior extends AutoBehavior {

  //求取连续变量时，用于存放连续变量的统计信息结果
  var root: Element = null
  //连续变量统计量中被勾选的方法
  var numMethods: Array[String] = Array[String]()
  /**
   * Selected statistics for categorical columns; stays empty when the unNumMethodsblack flag is
   * true.
   */
  var unNumMethods: Array[String] = Array[String]()
  /**
   * Columns passed to the statistics model; execute needs at least one, since it splits off the
   * head.
   */
  var selectCols: Array[String] = null
  /**
   * Rows of raw statistic strings for continuous columns, rebuilt on each generateGraphInsight
   * call.
   */
  var numStatisticsList: ArrayList[ArrayList[String]] = new ArrayList[ArrayList[String]]()
  var unNumStatisticsList: ArrayList[ArrayList[String]] = new ArrayList[ArrayList[String]]()

  /**
    * 算子运算主逻辑
    *
    * @param execution 提供运行环境和参数
    */
  def execute(execution: operator.Execution): Unit = {
    //获取输入端口数据
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    if (mDset == null) throw new MineException("the value of exa port    is null")
    // The cached frame is passed on unchanged to the exa and graph outputs.
    var dataf = mDset.getData.asInstanceOf[DataFrame].cache()
    //获取参数
    if (!getBoolean("numMethodsblack")) numMethods = getList("numMethods").toArray.map(_.toString)
    if (!getBoolean("unNumMethodsblack")) unNumMethods = getList("unNumMethods").toArray.map(_.toString)
    selectCols = getList("selectCols").toArray.map(_.toString)

    //父节点,原始数据和选择分析的列
    val model = new DescriptiveStatistics().setNumMethod(numMethods).setStrMethod(unNumMethods)
    // Only the selected columns reach the model, and the result is read from model.root, not from
    // the returned frame.
    model.transform(dataf.select(selectCols.head, selectCols.tail: _*))
    root = model.root

    //设置端口数据
    mDset.setData(dataf)
    val graphDset = new MineGraphDataSet()
    graphDset.setData(dataf)
    setOutPortValue("graph", graphDset)
    setOutPortValue("exa", mDset)

    //获取连续变量和分类变量的统计值
    var descDf: Seq[Seq[Any]] = Seq()
    // Children named after each column hold one attribute per statistic name; a missing column
    // element or attribute fails with a NullPointerException.
    val numStatInfo = root.element("number")
    val unNumStatInfo = root.element("UnNumber")
    val fields = Array(
      StructField("cols", StringType, nullable = true),
      StructField("fullnums", DoubleType, nullable = true),
      StructField("missingValueCount", DoubleType, nullable = true),
      StructField("maximum", DoubleType, nullable = true),
      StructField("minimum", DoubleType, nullable = true),
      StructField("maximumCount", StringType, nullable = true),
      StructField("minimumCount", StringType, nullable = true),
      StructField("ranges", DoubleType, nullable = true),
      StructField("modes", DoubleType, nullable = true),
      StructField("std", DoubleType, nullable = true),
      StructField("mean", DoubleType, nullable = true),
      StructField("median", DoubleType, nullable = true),
      StructField("skewness", DoubleType, nullable = true),
      StructField("kurtosis", DoubleType, nullable = true))
    val schema = StructType(fields)
    // Order must match schema columns 1 to 13, since each row is positional: the column name, then
    // one cell per name here.
    val methodArr = Array[String]("count", "misValueCount", "max", "min", "maxCount", "minCount", "range", "moed", "std", "mean", "median", "skewness", "kurtosis")

    if (getBoolean("isSelectNumCols")) {
      val selectNumCols = getList("selectNumCols").toArray.map(_.toString)
      selectNumCols.foreach(colname => {
        var localSeq: Seq[Any] = Seq(colname)
        methodArr.foreach(method => {
          // Unselected statistics become null so each row keeps all 14 cells.
          if (numMethods.contains(method)) {
            val value = numStatInfo.element(colname).attribute(method).getValue
            if (method.equals("moed")) {
              // The mode is stored as a list string; only its first entry is kept, minus its
              // leading character. For example "[3.0,5.0]" gives "[3.0", then "3.0", then 3.0.
              val tmp = value.split(",")(0)
              localSeq = localSeq :+ (tmp.substring(1).toDouble)
            } else {
              localSeq = localSeq :+ (value.toDouble)
            }
          } else {
            localSeq = localSeq :+ (null)
          }
        })
        descDf = descDf :+ localSeq
      })

    }

    if (getBoolean("isSelectUnNumCols")) {
      val selectUnNumCols = getList("selectUnNumCols").toArray.map(_.toString)
      selectUnNumCols.foreach(colname => {
        var localSeq: Seq[Any] = Seq(colname)
        methodArr.foreach(method => {
          if (unNumMethods.contains(method)) {
            val value = unNumStatInfo.element(colname).attribute(method).getValue
            // The most and least frequent values stay strings, trimmed the same way as the mode,
            // because their schema columns are StringType; every other selected statistic must
            // parse as a double.
            if (method.equals("maxCount") || method.equals("minCount")) {
              val tmp = value.split(",")(0)
              localSeq = localSeq :+ (tmp.substring(1))
            } else {
              localSeq = localSeq :+ (value.toDouble)
            }
          } else {
            localSeq = localSeq :+ (null)
          }
        })
        descDf = descDf :+ localSeq
      })
    }

    // Rows are built on the driver and parallelized; Row.fromSeq relies on each row having exactly
    // the schema's 14 values.
    val rdd = dataf.sparkSession.sparkContext.parallelize(descDf).map(x => Row.fromSeq(x))
    val statsDf = dataf.sparkSession.createDataFrame(rdd, schema)
    // Meta mirrors the schema: same names, types and indices 0 to 13, all with the regular role.
    val meta = new Meta
    val role = "regular"
    var attribute = new Attribute("cols", "cols", "STRING", role, 0)
    meta.addAttribute(attribute)
    attribute = new Attribute("fullnums", "fullnums", "DOUBLE", role, 1)
    meta.addAttribute(attribute)
    attribute = new Attribute("missingValueCount", "missingValueCount", "DOUBLE", role, 2)
    meta.addAttribute(attribute)
    attribute = new Attribute("maximum", "maximum", "DOUBLE", role, 3)
    meta.addAttribute(attribute)
    attribute = new Attribute("minimum", "minimum", "DOUBLE", role, 4)
    meta.addAttribute(attribute)
    attribute = new Attribute("maximumCount", "maximumCount", "STRING", role, 5)
    meta.addAttribute(attribute)
    attribute = new Attribute("minimumCount", "minimumCount", "STRING", role, 6)
    meta.addAttribute(attribute)
    attribute = new Attribute("ranges", "ranges", "DOUBLE", role, 7)
    meta.addAttribute(attribute)
    attribute = new Attribute("modes", "modes", "DOUBLE", role, 8)
    meta.addAttribute(attribute)
    attribute = new Attribute("std", "std", "DOUBLE", role, 9)
    meta.addAttribute(attribute)
    attribute = new Attribute("mean", "mean", "DOUBLE", role, 10)
    meta.addAttribute(attribute)
    attribute = new Attribute("median", "median", "DOUBLE", role, 11)
    meta.addAttribute(attribute)
    attribute = new Attribute("skewness", "skewness", "DOUBLE", role, 12)
    meta.addAttribute(attribute)
    attribute = new Attribute("kurtosis", "kurtosis", "DOUBLE", role, 13)
    meta.addAttribute(attribute)
    val dataSet = new MineDataSet
    dataSet.setMeta(meta)
    dataSet.setData(statsDf)
    setOutPortValue("out", dataSet)
  }

  /**
    * 获取解读数据
    */
  override def generateGraphInsight(execution: operator.Execution, port: String): DescriptivestatisticsInsightData = {
    val insightData = new DescriptivestatisticsInsightData(port)
    // Fresh lists on each call, so repeated calls do not accumulate rows.
    numStatisticsList = new ArrayList[ArrayList[String]]()
    unNumStatisticsList = new ArrayList[ArrayList[String]]()
    // root is set only by execute; called before it, this dereference fails.
    val numStatInfo = root.element("number")
    val unNumStatInfo = root.element("UnNumber")
    if (getBoolean("isSelectNumCols")) {
      val selectNumCols = getList("selectNumCols").toArray.map(_.toString)
      // Continuous insight rows skip maxCount and minCount, giving 12 cells: the name plus 11
      // statistics.
      val numMethodArr = Array[String]("count", "misValueCount", "max", "min", "range", "moed", "std", "mean", "median", "skewness", "kurtosis")
      selectNumCols.foreach(colName => {
        val numStatRow = new ArrayList[String]()
        numStatRow.add(colName)
        numMethodArr.foreach(method => {
          if (numMethods.contains(method)) {
            val value = numStatInfo.element(colName).attribute(method).getValue
            // Unlike execute, values are kept as the raw attribute strings, with no mode trimming
            // or parsing.
            numStatRow.add(value)
          } else {
            numStatRow.add("-")
          }
        })
        numStatisticsList.add(numStatRow)
      })
    }
    if (getBoolean("isSelectUnNumCols")) {
      val selectUnNumCols = getList("selectUnNumCols").toArray.map(_.toString)
      // Categorical insight rows add label and labelProb, which are absent from the output table,
      // giving 7 cells per row.
      val unNumMethodArr = Array[String]("count", "misValueCount", "maxCount", "minCount", "label", "labelProb")
      selectUnNumCols.foreach(colName => {
        val unNumStatRow = new ArrayList[String]()
        unNumStatRow.add(colName)
        unNumMethodArr.foreach(method => {
          if (unNumMethods.contains(method)) {
            val value = unNumStatInfo.element(colName).attribute(method).getValue
            unNumStatRow.add(value)
          } else {
            unNumStatRow.add("-")
          }
        })
        unNumStatisticsList.add(unNumStatRow)
      })
    }

    // Either list stays empty when its isSelect flag is false.
    insightData.setNumStatisticsList(numStatisticsList)
    insightData.setUnNumStatisticsList(unNumStatisticsList)
    insightData
  }
}
