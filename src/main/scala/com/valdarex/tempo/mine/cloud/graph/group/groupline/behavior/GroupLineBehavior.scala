/*
 * Acts as a grouped line chart node. execute checks the "exa" input, passes its data to the
 * "graph" port, re-exposes the input on "exa" and marks the run RUNNING. generateGraphInsight
 * reads the same input again and resolves the x, y and series columns from parameters. It hands
 * the grouping to GroupLineUtil.dealLineGroupWithDf and fills a GroupLineInsightData with the
 * result and display settings. dealLineGroup groups three parallel string lists into one x-to-y
 * map per series.
 */
package com.valdarex.tempo.mine.cloud.graph.group.groupline.behavior

import java.util

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.cloud.graph.group.groupline.GroupLineInsightData
import com.valdarex.tempo.mine.cloud.graph.util.GraphBehavior
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, MineGraphDataSet}
import org.apache.spark.sql.{DataFrame, SparkSession}

/**
  * Grouping line chart behavior class
  */
class GroupLineBehavior extends GraphBehavior {

  /**
    * Execute method
    *
    * @param execution
    */
  def execute(execution: Execution): Unit = {
    val mDset = this.getInPortValue("exa").asInstanceOf[MineDataSet]
    val graphDset = new MineGraphDataSet

    // A missing input fails the node before any output port is set.
    if (mDset == null) {
      throw new MineException("the value of exa port is null")
    }

    graphDset.setData(mDset.getData)
    setOutPortValue("graph", graphDset)
    setOutPortValue("exa", mDset)
    execution.status("RUNNING")
  }

  /**
    * 生成图形数据的insight
    *
    * @param execution
    * @return
    */
  override def generateGraphInsight(execution: Execution, port: String): GroupLineInsightData = {
    val insightData = new GroupLineInsightData(port)
    val spark =  SparkSession.builder.getOrCreate()
    val sc = spark.sparkContext

    // Insight generation reads the port on its own, so it repeats the null check from execute.
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]

    if (mDset == null) {
      throw new MineException("the value of exa port is null")
    }

    // Any non-DataFrame data fails this cast with a ClassCastException.
    val dataDf = mDset.getData.asInstanceOf[DataFrame];

    // get parameter
    val timeFormat = getMapList("groupline_x").get("0").asInstanceOf[java.util.List[String]].get(4)
    // Only the first column chosen for each parameter is used.
    val xClumn = extractColumnNamesById("groupline_x").get(0).asInstanceOf[String].toString
    val yClumn = extractColumnNamesById("groupline_y").get(0).asInstanceOf[String].toString
    val sClumn = extractColumnNamesById("groupline_series").get(0).asInstanceOf[String].toString

    // Returns a map from series value to its x-to-y map, plus the series values in collection
    // order.
    val (dataset, seriesResult) = GroupLineUtil.dealLineGroupWithDf(sc, dataDf, xClumn, yClumn, sClumn)

    insightData.setColorGroupIndex(getString("colorGroupIndex"))
    insightData.setDataset(dataset)
    insightData.setSeriesNames(seriesResult)
    insightData.setxAxisSortType(getString("xAxisSortType"))
    insightData.setTimeFormat(timeFormat)
    // These display names come from plain string parameters, not from the resolved columns above.
    insightData.setxColumnName(getString("xColumnName"))
    insightData.setyColumnName(getString("yColumnName"))
    insightData.setSeriesColumnName(getString("seriesColumnName"))

    insightData
  }

  /**
    * Grouping line processing method
    *
    * @param x      X-axis data value
    * @param y      Y-axis data value
    * @param series Grouped data value
    * @return
    */
  def dealLineGroup(x: util.ArrayList[String], y: util.ArrayList[String], series: util.ArrayList[String]): (util.ArrayList[util.HashMap[String, String]], util.ArrayList[String]) = {
    // Group the x/y values by series value
    var xs = new util.ArrayList[String]
    var xyMap = new util.HashMap[String, String]
    var seriesMap = new util.HashMap[String, util.HashMap[String, String]]
    var seriesDistinct = new util.ArrayList[String]
    var dataset = new util.ArrayList[util.HashMap[String, String]]

    // The loop length comes from series, and x and y are read at the same index, so they must be
    // at least as long.
    for (i <- 0 until series.size()) {
      var xValue = x.get(i)
      var yValue = y.get(i)
      var seriesValue = series.get(i)
      // Null and the literal "null" both fall into a single "<NULL>" series.
      if (seriesValue == null || "null".equals(seriesValue)) seriesValue = "<NULL>"
      var seriesValues = seriesMap.get(seriesValue)
      // A series seen for the first time gets a new map, which is added to dataset and
      // seriesDistinct together, so both lists keep first-seen order and share indexes.
      if (seriesValues == null) {
        seriesValues = new util.HashMap[String, String];
        seriesMap.put(seriesValue, seriesValues);
        dataset.add(seriesValues);
        seriesDistinct.add(seriesValue);
      }
      if (xValue == null || "null".equals(xValue)) xValue = "<NULL>"
      // A repeated x within one series overwrites the earlier y: x=[a,a], y=[1,2], series=[s,s]
      // gives dataset [{a→2}] and seriesDistinct [s].
      seriesValues.put(xValue, yValue);
    }

    (dataset, seriesDistinct)
  }
}
