/*
 * Runs a QQ check on the chosen columns of the dataset from port "exa" and passes that dataset on
 * to the "graph" and "exa" output ports. It keeps the fitted points as [x, y] pairs in
 * datasetList. generateGraphInsight later packs those pairs, the column names and the display
 * settings into chart insight data, so execute must run before it.
 */
package com.valdarex.tempo.mine.cloud.statistics.qqcheck.behavior

import java.util

import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.statistics.ppandqq.QQCheckInsightData
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.base.utils.NullDetection
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, MineGraphDataSet}
import com.valdarex.tempo.mine.operator.impl.AutoBehavior
import org.apache.spark.ml.tempo.chart.statistics.qqcheck.QQCheck

/**
  *QQCheck Behavior
  *
  */
class QQCheckBehavior extends AutoBehavior{

  /**
   * Filled by execute and read by generateGraphInsight, so execute must run first; each run
   * replaces the points of earlier runs.
   */
  var datasetList = new util.ArrayList[util.ArrayList[java.lang.Double]]()

  /**
    * * Execution engine logic工作流运行时执行
    */
  def execute(execution: Execution): Unit = {
    println("Run "+this.getClass.getName)
    var mDset=getPortValue("exa").asInstanceOf[MineDataSet]
    // A missing input stops the run before any output port is set.
    if(mDset==null){
      throw new MineException("The value of exa port is null!")
    }
    // Cached because the null check, the fit and the graph output all use the same frame.
    val dataf=mDset.getData().cache()
    //selected column names
    val params = getList("colName").toArray().map(_.toString)
    //传参
    val qqchecker = new QQCheck().setColName(params).setDistriPattern(getString("distriPattern"))

    //check null
    NullDetection.checkNull(dataf,params)

    val model = qqchecker.fit(dataf)

    getNode.getNodeType
    val mineGraph = new MineGraphDataSet
    mineGraph.setData(dataf)
    setOutPortValue("graph",mineGraph)
    setOutPortValue("exa",mDset)
    // Starting a fresh list keeps points from earlier runs from piling up.
    datasetList = new util.ArrayList[util.ArrayList[java.lang.Double]]()
    // One pair is made per ylabel index, reading xlabel at the same index; a ylabel of size 3
    // gives three pairs. The array built by tabulate is thrown away.
    Array.tabulate(model.ylabel.size){index =>
      val xyValue = new util.ArrayList[java.lang.Double]()
      xyValue.add(model.xlabel(index))
      xyValue.add(model.ylabel(index))
      datasetList.add(xyValue)
    }
  }

  /**
    * Builds the chart insight data for the given port
    */
  override def generateGraphInsight(execution: Execution, port: String): QQCheckInsightData = {

    val colNameList = getList("colName").toArray().map(_.toString)
    var axisXY = new util.ArrayList[String]()

    colNameList.foreach(x => axisXY.add(x))
    val insightData = new QQCheckInsightData(port)

    insightData.setSymbolType(getString("symbolType"))
    insightData.setUtfColor(getString("udfColor"))
    // Stays empty if execute has not run.
    insightData.setDataSetList(datasetList)
    insightData.setAxisXY(axisXY)
    insightData
  }

}
