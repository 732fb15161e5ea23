/*
 * Adapts an incoming dataset for a scatter chart. execute passes the exa in-port data on to the
 * graph and exa out-ports. generateGraphInsight reads the same in-port, looks up the configured x
 * and y columns, and fills a MineScatterInsightData with point pairs and display settings.
 * dealLineGroup groups parallel x, y and series lists into one x-to-y map per series.
 */
package com.valdarex.tempo.mine.cloud.graph.base.minescatter.behavior

import java.util

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.cloud.graph.base.minescatter.MineScatterInsightData
import org.apache.spark.sql.{DataFrame, SparkSession}
import com.valdarex.tempo.mine.cloud.graph.util.{GraphBehavior, MineScatterUtil}
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, MineGraphDataSet}
import com.valdarex.tempo.mine.operator.Execution

import scala.collection.JavaConversions._

class MineScatterBehavior extends GraphBehavior
{

  def execute(execution: Execution): Unit =
  {
    val mDset = this.getInPortValue("exa").asInstanceOf[MineDataSet]
    val graphDset = new MineGraphDataSet()
    if (null == mDset)
    {
      throw new MineException("the value of exa port is null")
    }
    // The graph out-port gets a new wrapper around the same data object, and the input dataset is
    // published unchanged on exa.
    graphDset.setData(mDset.getData)
    this.setOutPortValue("graph", graphDset)
    this.setOutPortValue("exa", mDset)
    execution.status("RUNNING")
  }

  override def generateGraphInsight(execution: Execution, port: String): MineScatterInsightData =
  {
    val insightData = new MineScatterInsightData(port)
    val spark = SparkSession.builder().getOrCreate()
    val sc = spark.sparkContext
    val mDset = this.getInPortValue("exa").asInstanceOf[MineDataSet]
    if (null == mDset)
    {
      throw new MineException("the value of exa port is null")
    }
    // The in-port data must be a DataFrame, or this cast throws ClassCastException.
    val dataDf = mDset.getData.asInstanceOf[DataFrame]
    // Only the first column name registered under each id is used, so an id with no columns throws
    // here.
    val xClumn = this.extractColumnNamesById("minescatter_x")(0).toString
    val yClumn = this.extractColumnNamesById("minescatter_y")(0).toString
    val dataset = MineScatterUtil.dealSingleScatterWithDf(sc, dataDf, xClumn, yClumn)
    insightData.setSymbolType(this.getString("symbolType"))
    insightData.setUtfColor(this.getString("udfColor"))
    insightData.setDataset(dataset)
    insightData.setxColumnName(this.getString("xColumnName"))
    insightData.setyColumnName(this.getString("yColumnName"))
    insightData.setSeriesColumnName(this.getString("seriesColumnName"))
    return insightData
  }

  /**
   * Iterates series.size times, so x and y must be at least that long. Example: x=[a,b,a],
   * y=[1,2,3], series=[s1,s1,s2] gives dataset [{a->1,b->2},{a->3}] and seriesDistinct [s1,s2].
   */
  def dealLineGroup(x: util.ArrayList[String], y: util.ArrayList[String], series: util.ArrayList[String]): (util.ArrayList[util.HashMap[String, String]], util.ArrayList[String]) =
  {
    var xDistinct = new util.ArrayList[String]()
    var ySeriesMap = new util.HashMap[String, String]()
    var seriesMap = new util.HashMap[String, util.HashMap[String, String]]()
    var seriesDistinct = new util.ArrayList[String]()
    var dataset = new util.ArrayList[util.HashMap[String, String]]()
    for (i <- 0 until series.size)
    {
      var xValue = x.get(i)
      val yValue = y.get(i)
      var seriesValue = series.get(i)
      // A real null and the literal text "null" both land in the same "<NULL>" group.
      if (seriesValue == null || "null".equals(seriesValue))
      {
        seriesValue = "<NULL>"
      }
      var seriesValues = seriesMap.get(seriesValue)
      // New series maps are appended to dataset and seriesDistinct together, so both lists share
      // first-seen order and index i of one matches index i of the other.
      if (seriesValues == null)
      {
        seriesValues = new util.HashMap[String, String]()
        seriesMap.put(seriesValue, seriesValues)
        dataset.add(seriesValues)
        seriesDistinct.add(seriesValue)
      }
      if (xValue == null || "null".equals(xValue))
      {
        xValue = "<NULL>"
      }
      // A repeated x within one series keeps only the last y.
      seriesValues.put(xValue, yValue)
    }
    return (dataset, seriesDistinct)
  }

}
