/*
 * Takes a MineDataSet from the "exa" port and records a preview table of its columns. It then
 * reads the sampling parameters, samples the data with RandomSample, records a second preview of
 * the result and writes the same dataset object back to "exa". The fields keep the parameters from
 * execute so that generateNodeInsight, called after it, can report them.
 */
package com.valdarex.tempo.mine.cloud.dp.randomsample.behavior

import java.util

import com.valdarex.tempo.mine.cloud.dp.randomsample.RandomSampleInsightData
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.MineDataSet
import com.valdarex.tempo.mine.operator.impl.PreprocessBehavior
import org.apache.spark.ml.tempo.process.row.randomsample.RandomSample

import scala.collection.JavaConversions._

class RandomsampleBehavior extends PreprocessBehavior {

  /**
   * Each call to execute appends one more label to this list.
   */
  var filedNameListJava = new util.ArrayList[String]()
  var sampleType = ""
  var sampleSize: Double = 0
  var seed: Long = 0
  var sizeType = ""

  def execute(execution: Execution): Unit = {

    println("Run " + this.getClass.getName)
    //input
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    if (mDset == null) {
      throw new Exception("the value of exa port is null")
    }
    val dataf = mDset.getData
    //insight
    var fieldNameList = dataf.columns.toList
    var previewData = extractTitleTable(fieldNameList, dataf)

    addInsightTitleTable(previewData)

    //params
    var lable = ""
    // When no label is set, an empty string is both stored and passed to setLabel.
    if (getString("label") != null) {
      lable = getString("label")
    }
    filedNameListJava.add(lable)

    sampleType = getString("sampleType")

    sampleSize = getDouble("sampleSize")

    // A blank seed keeps the previous value, which starts at 0.
    if (getString("seed").trim.length != 0) {
      seed = getLong("seed")
    }

    sizeType = getString("sizeType")

    //old data count
    dataf.count()

    var randomSample = new RandomSample()
    // The size value is passed as text, so 0.2 is sent as "0.2".
    val df = randomSample.setSizeT(sizeType).setMethod(sampleType).setSeed(seed).setLabel(lable).setSizeType(sampleSize.toString).transform(dataf)

    //insight
    if (sizeType == "percentage") {
      // This scaling happens after sampling and only changes what the insight reports, so 0.2
      // becomes 20.0.
      sampleSize = sampleSize * 100
    }


    //insight
    fieldNameList = df.columns.toList
    previewData = extractTitleTable(fieldNameList, df)
    addInsightTitleTable(previewData)

    // The input dataset object is changed in place and reused as the output.
    mDset.setData(df)
    setOutPortValue("exa", mDset)
  }

  override def generateNodeInsight(execution: Execution): RandomSampleInsightData = {
    //取样数据记录展示
    val randomSampleInsightData = new RandomSampleInsightData("node_default")
    randomSampleInsightData.setTitleTables(getInsightTitleTables)
    randomSampleInsightData.setFiledNameList(filedNameListJava)
    randomSampleInsightData.setRandomSeed(seed)
    // toLong drops the fraction, so 12.7 is reported as 12.
    randomSampleInsightData.setSampleSize(sampleSize.toLong)
    randomSampleInsightData.setSampleType(sampleType)
    randomSampleInsightData.setSizeType(sizeType)

    randomSampleInsightData
  }

}
