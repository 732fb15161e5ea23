/*
 * Runs a partial-correlation step on an input dataset, then turns the model's result into chart
 * insight data. doExecute reads the DataFrame on the "exa" port and splits the pipe-separated
 * variable settings. It transforms the data with PartialCorr, keeps the model's XML root, and
 * publishes the result on the "exa" and "graph" ports. generateGraphInsight reads attributes of
 * that stored root, so doExecute must run first on the same instance.
 */
package com.valdarex.tempo.mine.cloud.statistics.partialcorr.behavior

import java.util

import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.statistics.partialcorr.PartialCorrInsightData
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.cloud.commons.CommonsBehavior
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, MineGraphDataSet}
import org.apache.spark.ml.tempo.chart.statistics.partialcorr.PartialCorr
import org.apache.spark.sql.DataFrame
import org.dom4j.Element

class PartialCorrBehavior extends CommonsBehavior {

  var numColList: util.ArrayList[String] = new util.ArrayList();
  var controlVarList: util.ArrayList[String] = new util.ArrayList();
  var corrVarList: util.ArrayList[String] = new util.ArrayList();
  var corrList: util.ArrayList[util.ArrayList[String]] = new util.ArrayList();
  var partialCorrList: util.ArrayList[util.ArrayList[String]] = new util.ArrayList();
  /**
   * Stays null until doExecute assigns it; generateGraphInsight dereferences it without a check.
   */
  var root: Element = null;

  def doExecute(execution: Execution): Unit = {

    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    if (mDset == null)
      throw new MineException("the value of exa port " +
        "   is null")

    val df = mDset.getData.asInstanceOf[DataFrame]

    // The pipe is escaped because split takes a regex, so "a|b" yields ["a", "b"].
    val controlVar = getString("controlval").split("\\|")
    val corrVar = getString("corrvar").split("\\|")
    getString("method")

    val model = new PartialCorr("PartialCorr", this)
      .setControlVar(controlVar)
      .setCorrVar(corrVar)
      .setMethod(getString("method"))
    val resDf = model.transform(df)
    resDf.show()
    root=model.root()

    // The input MineDataSet object is reused for output, with its data replaced by the transformed
    // frame.
    mDset.setData(resDf)
    val graphDset = new MineGraphDataSet
    graphDset.setData(resDf)
    setOutPortValue("exa", mDset)
    setOutPortValue("graph", graphDset)
  }

  override def generateGraphInsight(execution: Execution, port: String): PartialCorrInsightData = {
    val insightData = new PartialCorrInsightData(port)

    //获取所有数值变量
    val numCols = root.attribute("numCols").getValue.split(":");
    val num = numCols.size
    //获取所有控制变量
    val controlVars = root.attribute("controlVar").getValue.split(":")
    //获取所有计算变量
    val corrVars = root.attribute("corrVar").getValue.split(":")
    val corrVarNum = corrVars.size
    //获取计算结果
    val corrs = root.attribute("corr").getValue.split(" ")
    //获取偏相关分析计算结果
    val partialCorrs = root.attribute("PartialCorr").getValue.split(" ")
    println(root.asXML())
    // The lists are recreated on each call, so repeated insight requests don't append to earlier
    // results.
    numColList = new util.ArrayList()
    controlVarList = new util.ArrayList()
    corrVarList = new util.ArrayList()
    corrList = new util.ArrayList()
    partialCorrList = new util.ArrayList()
    numCols.foreach(x => numColList.add(x))
    controlVars.foreach(x => controlVarList.add(x))
    corrVars.foreach(x => corrVarList.add(x))
    // Chunks the flat corr values into rows of num entries. With 3 numeric columns and 9 values,
    // the counter reaches 3 after the 3rd, 6th and 9th values, giving three rows. Leftover values
    // that don't fill a row are never added.
    var i = 1
    var corr: util.ArrayList[String] = new util.ArrayList
    corrs.foreach(x => {
      corr.add(x)
      if (i == num) {
        corrList.add(corr)
        corr = new util.ArrayList
        i = 0
      }
      i = i + 1
    })
    // Same chunking as above, with a row length of corrVarNum.
    var j = 1
    var partialCorr: util.ArrayList[String] = new util.ArrayList
    partialCorrs.foreach(x => {
      partialCorr.add(x)
      if (j == corrVarNum) {
        partialCorrList.add(partialCorr)
        partialCorr = new util.ArrayList
        j = 0
      }
      j = j + 1
    })
    insightData.setControlVarList(controlVarList)
    insightData.setCorrList(corrList)
    insightData.setCorrVarList(corrVarList)
    insightData.setNumColList(numColList)
    insightData.setPartialCorrList(partialCorrList)
    insightData
  }
}
