/*
 * Forwards the dataset on the "exa" input port to the graph outputs, and builds grouped-scatter
 * insight data from it. execute republishes the input's data as a MineGraphDataSet on "graph" and
 * the input itself on "exa". generateGraphInsight reads the same input as a DataFrame and resolves
 * the x, y and series columns. It hands them to GroupScatterUtil.dealScatterWithDf, then copies
 * the resulting points, series names and display settings into a GroupScatterInsightData. Both
 * methods throw MineException when the input port holds nothing.
 */
package com.valdarex.tempo.mine.cloud.graph.group.groupscatter.behavior

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.cloud.graph.group.groupscatter.GroupScatterInsightData
import com.valdarex.tempo.mine.cloud.graph.util.{GraphBehavior, GroupScatterUtil}
import com.valdarex.tempo.mine.operator.datameta. MineDataSet
import com.valdarex.tempo.mine.operator.{Execution}
import org.apache.spark.sql.{DataFrame, SparkSession}

import scala.collection.JavaConversions._

class GroupScatterBehavior extends GraphBehavior{

  def execute(execution: Execution): Unit = {
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet];
    val graphDset = new com.valdarex.tempo.mine.operator.datameta.MineGraphDataSet();
    // The check runs before any output port is set, so an empty input leaves the outputs
    // untouched.
    if (mDset == null) {
      throw new MineException("the value of exa port is null")
    }
    graphDset.setData(mDset.getData())
    this.setOutPortValue("graph", graphDset)
    this.setOutPortValue("exa", mDset)
    execution.status("RUNNING")
  }

  override def generateGraphInsight(execution: Execution, port: scala.Predef.String): GroupScatterInsightData = {

    val insightData = new GroupScatterInsightData(port)
    // The SparkContext is needed only because the util broadcasts the column names.
    val spark = SparkSession.builder().getOrCreate()
    val sc = spark.sparkContext;
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet];
    if (mDset == null) {
      throw new MineException("the value of exa port is null")
    }
    val dataDf=mDset.getData().asInstanceOf[DataFrame]
    // Only the first column chosen under each setting id is used.
    val xClumn =extractColumnNamesById("groupscatter_x").apply(0).toString
    val yClumn =extractColumnNamesById("groupscatter_y").apply(0).toString
    val sClumn =extractColumnNamesById("groupscatter_series").apply(0).toString

    // dataset maps each series value to its [x, y] points, and seriesResult lists the series names
    // in the order the groups were taken.
    val (dataset,seriesResult)= GroupScatterUtil.dealScatterWithDf(sc,dataDf, xClumn, yClumn,sClumn)
    insightData.setColorGroupIndex(getString("colorGroupIndex"))
    insightData.setDataset(dataset)
    insightData.setSeriesNames(seriesResult)
    // The labels come from string settings, not from the column names resolved above.
    insightData.setxColumnName(getString("xColumnName"))
    insightData.setyColumnName(getString("yColumnName"))
    insightData.setSeriesColumnName(getString("seriesColumnName"))
    insightData
  }

}
