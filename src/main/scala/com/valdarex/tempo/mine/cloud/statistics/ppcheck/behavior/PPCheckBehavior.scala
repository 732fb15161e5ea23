/*
 * Handles a probability-plot check as a graph behavior. execute passes the "exa" in-port dataset
 * to the "exa" out-port and, wrapped in a MineGraphDataSet, to the "graph" out-port.
 * generateGraphInsight reads the same in-port, checks it, fits a PPCheck model on the chosen
 * columns, and copies the model's axis labels into a PpCheckInsightData.
 */
package com.valdarex.tempo.mine.cloud.statistics.ppcheck.behavior

import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.statistics.ppcheck.PpCheckInsightData

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.base.utils.{MineBaseUtil, NullDetection}
import com.valdarex.tempo.mine.cloud.graph.util.GraphBehavior
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, MineGraphDataSet}
import com.valdarex.tempo.mine.operator.Execution
import org.apache.spark.ml.tempo.chart.statistics.ppcheck.PPCheck
import org.apache.spark.sql.Dataset

import scala.collection.JavaConversions._

class PPCheckBehavior extends GraphBehavior {

  def execute(execution: Execution): Unit = {
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    //分布图数据
    val graphDset = new MineGraphDataSet()
    // Runs before either out-port is written, so a missing input leaves both ports untouched.
    if (mDset == null) {
      throw new MineException("the value of exa port is null")
    }
    graphDset.setData(mDset.getData)
    setOutPortValue("graph", graphDset)
    setOutPortValue("exa", mDset)
    execution.status("RUNNING")
  }

  override def generateGraphInsight(execution: Execution, port: String): PpCheckInsightData = {
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    val insight: PpCheckInsightData = new PpCheckInsightData(port)
    if(mDset == null) {
      throw new MineException("the value of exa port is null")
    }
    val dataDf = mDset.getData
    MineBaseUtil.checkMinSize(0,5, dataDf)

    val colsList = extractColumnNamesById("ppcheck_columnparam")
    // A missing or empty column selection fails with code ALG-E129 and no message.
    if (colsList == null || colsList.length == 0){
    val e= new MineException()
    e.setCode("ALG-E129")
    throw e}
    //数据的空值检测
    NullDetection.checkNull(dataDf, colsList.toArray().map(x=>x.toString))
    // One string array feeds both the model's columns and the insight's variable names, keeping
    // them in the same order.
    val varName = colsList.toArray().map(x=>x.toString)
    val ppchecker = new PPCheck()
        .setColName(varName)
        .setDistriPattern(this.getString("distriPattern"))
    val model = ppchecker.fit(dataDf)

    insight.setxLabel(model.xlabel.toArray.toSeq.map(_.toString))
    insight.setyLabel1(model.ylabel1.toArray.toSeq.map(_.toString))
    insight.setVarName(varName.toList)

    val string = this.getString("varType")
    // Scala == compares strings by value; any other varType, or none, leaves yLabel2 unset.
    if (string == "doubleVar") {
        insight.setyLabel2(model.ylabel2.toArray.toSeq.map(_.toString))
    }
    insight
  }

}
