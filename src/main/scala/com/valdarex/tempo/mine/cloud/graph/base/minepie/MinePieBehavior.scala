/*
 * Builds pie chart data from the dataset on the "exa" input port. execute only forwards that
 * dataset, wrapped as a graph dataset on "graph" and unchanged on "exa". generateGraphInsight sums
 * the configured y column per x value, keeps the largest eleven groups plus an overall total, and
 * attaches the chart settings.
 */
package com.valdarex.tempo.mine.cloud.graph.base.minepie

import com.valdarex.tempo.mine.cloud.graph.util.GraphBehavior
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, MineGraphDataSet}
import com.valdarex.tempo.mine.operator.Execution
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.sum

import scala.collection.JavaConversions._
/**
  * 饼图behavior
  * */
class MinePieBehavior extends GraphBehavior {
  /**
    * 仅仅执行图的算子逻辑
    *
    * @param execution
    */
  def execute(execution: Execution): Unit = {
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    val graphDset = new MineGraphDataSet()
    graphDset.setData(mDset.getData)
    setOutPortValue("graph", graphDset)
    setOutPortValue("exa", mDset)
  }

  /**
    * 重写生成饼图数据
    * @param execution
    * @param port
    * @return
    */
  override def generateGraphInsight(execution: Execution, port: String): MinePieInsightData = {
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    // Cached because statsDF is built from it and is evaluated twice, once by head and once for
    // the total.
    val graphDF: DataFrame = mDset.getData.asInstanceOf[DataFrame].cache()
    val xAxis = this.getString ("x")
    val yAxis = this.getString ("y")

    //获取到xy轴数据
    var statsDF = graphDF.groupBy(xAxis).agg(sum(graphDF.apply(yAxis)).as("y"))
    statsDF = statsDF.orderBy(statsDF("y").desc)
    statsDF.show()

    //按y降序取前11条数据，每条取x和y两个值
    val values = statsDF.head(11).map(row => {
      // Index 0 is the x group key and index 1 is its summed y.
      Array[Any](row.getAs[Any](0),row.getAs[Any](1))
    }).toSeq

    // Sums every group, not just the eleven kept: with 15 groups, values holds 11 pairs but total
    // covers all 15.
    val totalDF = statsDF.agg(sum(statsDF.apply("y")).as("total"))
    val value = totalDF.head().getAs[AnyRef](0)

    val insight = new MinePieInsightData(port)
    insight.setTotal(value)
    insight.setValues(values)

    val map = Map[String,String](
      "color" ->this.getString ("color"),
      "showPercent" ->this.getString ("showPercent"),
      "showTotal" ->this.getString ("showTotal"),
      "x" ->xAxis,
      "y" ->yAxis
    )

    insight.setParams(map)

    insight
  }
}
