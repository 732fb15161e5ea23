/*
 * Turns DataFrame rows into [x, y] Double pairs read from two named numeric columns. A null cell
 * stays null in its slot. Only the first 1000 rows reach the driver, and they are returned as a
 * mutable Java list.
 */
package com.valdarex.tempo.mine.cloud.graph.util

import java.{lang, util}

import org.apache.spark.sql.DataFrame

import scala.collection.JavaConversions._

object MineScatterUtil
{
  /**
   * 分析下x,y轴数据
   * @param sc sc
   * @param resDf 输入数据结果
   * @param scatterX
   * @param scatterY
   * @return
   */
  def dealSingleScatterWithDf(sc: org.apache.spark.SparkContext,
                              resDf: DataFrame,
                              scatterX: java.lang.String,
                              scatterY: java.lang.String): util.ArrayList[util.ArrayList[lang.Double]] =
  {
    val bX = sc.broadcast(scatterX)
    val bY = sc.broadcast(scatterY)
    val key = sc.collectionAccumulator[String]("keyV")
    val total = sc.longAccumulator
    val news = sc.doubleAccumulator

    val rdd2 = resDf.rdd.map
    { row =>
      // getAs[Number] requires numeric columns; a non-numeric value fails with ClassCastException
      // when take runs the job.
      val xV = row.getAs[Number](bX.value)
      val yV = row.getAs[Number](bY.value)
      val innerList = new util.ArrayList[lang.Double]()
      if (xV == null)
      {
        innerList.add(null)
      }
      else
      {
        innerList.add(xV.doubleValue())
      }

      if (yV == null)
      {
        innerList.add(null)
      }
      else
      {
        innerList.add(yV.doubleValue())
      }
      innerList
    }.take(1000)
    // take returns a Scala array, which is copied here into a Java ArrayList for the caller.
    var listXy = new util.ArrayList[util.ArrayList[lang.Double]]()
    listXy.addAll(rdd2.toList)
    listXy
  }

}
