/*
 * Computes term frequencies over a segmented text column and publishes the results on three ports
 * for later insight views. execute reads the "exa" input, builds a TextTF with frequency bounds
 * from the settings, and passes the input data on "exa" again. It puts the TF table, described by
 * a four-column meta, on "out", and on "graph" only when the top-N option is checked. execute must
 * run before generateDatasetInsight, because that method reads the top-20 table which execute
 * stores in rsTableData.
 */
package com.valdarex.tempo.mine.cloud.textmining.textTF.behavior

import java.util

import com.valdarex.tempo.mine.base.utils.MineBaseUtil
import com.valdarex.tempo.mine.cloud.textmining.TextMiningBehavior
import com.valdarex.tempo.mine.cloud.textmining.textTF.{TextTFGraphInsightData, TextTFInsightData}
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{Attribute, Meta, MineDataSet, MineGraphDataSet}
import org.apache.spark.ml.tempo.algorithm.textmining.tf.TextTF
import org.apache.spark.sql.{DataFrame, functions}
import java.{util => ju}

/**
  * text TF
  */
class TextTFBehavior extends TextMiningBehavior{
  var insightDf: DataFrame = null
  var textTF: TextTF = null
  var rsTableData = new ju.ArrayList[ju.ArrayList[String]]()
  var resultLength = 100
  var dataPortInsight: ju.ArrayList[ju.ArrayList[String]] = new util.ArrayList[ju.ArrayList[String]]()
  /**
   * Number of rows for the graph insight; 10 unless execute reads a different value from
   * "disTOP20".
   */
  var wordnum = 10

  override def execute(execution: Execution): Unit = {

    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    val dataDf :DataFrame = mDset.getData.asInstanceOf[DataFrame]
    val wordSegCol = getTextColumnName("textTFTextColGrid")
    // Without the filter option, the bounds are 2.0 and Double.MaxValue.
    var downTF = 2.0
    var upTF = Double.MaxValue
    if(this.getString("isTFfilter") == "checked"){
      downTF=this.getDouble("low")
      upTF=this.getDouble("high")
    }
    if(this.getString("isdisTOP20") == "checked"){
      // toInt throws NumberFormatException if the setting is not an integer.
      wordnum=this.getString("disTOP20").toInt
    }
    textTF = new TextTF().setWordSegCol(wordSegCol).setDownTF(downTF).setUpTF(upTF)
    val tfDf = textTF.transform(dataDf)
    val resDf = textTF.transform(dataDf)
    mDset.setData(dataDf)
    setOutPortValue("exa", mDset)

    // The attributes are keyed by name and positioned 0 to 3 as index, word, pos, tf.
    val attributes = new util.HashMap[String, Attribute]()
    attributes.put("index", new Attribute("index","index", "LONG", "regular", 0))
    attributes.put("word", new Attribute("word","word", "STRING", "regular", 1))
    attributes.put("pos", new Attribute("pos","pos", "STRING", "regular", 2))
    attributes.put("tf", new Attribute("tf","tf", "DOUBLE", "regular", 3))

    val mDsetTF = mDset.clone().asInstanceOf[MineDataSet]
    mDsetTF.setData(resDf)
    val metaTF = new Meta
    metaTF.setAttributes(attributes)
    mDsetTF.setMeta(metaTF)
    setOutPortValue("out", mDsetTF)
    val graphDset = new MineGraphDataSet()
    if(this.getString("isdisTOP20") == "checked"){
      graphDset.setData(tfDf)
      graphDset.setMeta(metaTF)
      setOutPortValue("graph", graphDset)
    }
    val df1 = mDsetTF.getData.asInstanceOf[DataFrame]
    // Sorts by tf descending, then by index descending when tf ties, and keeps the first 20 rows.
    rsTableData = MineBaseUtil.convertDfToJavaList(df1.sort(functions.desc("tf"),functions.desc("index")),20,true)
  }

  override def generateDatasetInsight(execution: Execution, port: String): TextTFInsightData = {

    val mineDataSet = getOutPortValue("exa").asInstanceOf[MineDataSet]

    val df = mineDataSet.getData.asInstanceOf[DataFrame]
    val insightData = new TextTFInsightData(port)
    // Shows the first 20 rows of the input data unchanged, beside the cached TF table.
    insightData.setResultDataset(MineBaseUtil.convertDfToJavaList(df,20,true))
    insightData.setRsTableData(rsTableData)
    insightData
  }

  override def generateGraphInsight(execution: Execution, port: String): TextTFGraphInsightData = {

   val mineDataSet = getOutPortValue("out").asInstanceOf[MineDataSet]

    val df = mineDataSet.getData.asInstanceOf[DataFrame]
    // Uses the same ordering as execute but keeps wordnum rows, for example 10 by default.
    val tfmap = MineBaseUtil.convertDfToJavaList(df.sort(functions.desc("tf"),functions.desc("index")),wordnum,true)
    val insightData = new TextTFGraphInsightData(port)
    insightData.setTfMap(tfmap)
    insightData
  }
}
