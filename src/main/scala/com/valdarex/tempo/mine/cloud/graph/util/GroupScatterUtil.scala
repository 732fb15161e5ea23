/*
 * Turns a DataFrame into capped per-series scatter points. dealScatterWithDf rejects inputs over
 * 100000 rows, groups the remaining rows by the series column on Spark, and brings 10 groups to
 * the driver. It keeps up to 100 points per group and returns a map from series name to [x, y]
 * pairs, plus the list of series names.
 */
package com.valdarex.tempo.mine.cloud.graph.util

import java.lang.Double
import java.util
import java.util._

import com.valdarex.tempo.exception.mine.algorithm.ValueException
import org.apache.spark.SparkContext
import org.apache.spark.sql.DataFrame

object GroupScatterUtil {

  def dealScatterWithDf(sc: SparkContext,resDf: DataFrame, scatterX: String, scatterY: String,scatterSeries:String): (HashMap[String, ArrayList[ArrayList[Double]]], ArrayList[String]) = {

    // The count runs a full Spark job before any grouping.
    val resDfCounts = resDf.count()

    // Exactly 100000 rows passes, and the exception carries the actual and maximum counts.
    if(resDfCounts >100000){
      val ex=new ValueException("","ALG-C001")
      ex.putCustomMessage("rowNum",resDfCounts.toString)
      ex.putCustomMessage("maxRowNum","100000")
      throw ex
    }

    val bX = sc.broadcast(scatterX) // 广播列名
    val bY = sc.broadcast(scatterY) // 广播列名
    val bS = sc.broadcast(scatterSeries) // 广播列名
    val keyV = sc.collectionAccumulator[String]("keyV")
    val xCounter = sc.longAccumulator
    val xSum = sc.doubleAccumulator

    // 按系列列分组，空值归入 "<NULL>" 组，只取前 10 组
    val keyrdd = resDf.rdd.groupBy(row => {
      val sV = row.getAs[String](bS.value)
      if (sV == null) "<NULL>" else sV
    }).take(10)
    val rdd2 = keyrdd.map(x => (x: @unchecked) match {
      case (sv, iter) => {
        val it = iter.iterator
        val innerList = new util.ArrayList[util.ArrayList[Double]]
        // 每组最多取 100 个点
        while (it.hasNext && innerList.size() < 100) {
          val row = it.next()

          // Reading as Number accepts any numeric column type, and each value is converted through
          // doubleValue.
          val xV=row.getAs[Number](bX.value)
          val yV=row.getAs[Number](bY.value)

          if (xV != null && yV!= null ){
            val point = new util.ArrayList[Double]()
            point.add(xV.doubleValue())
            point.add(yV.doubleValue())
            innerList.add(point)
          }


        }

        (sv, innerList)
      }

    })
    val listXy = new util.HashMap[String, util.ArrayList[util.ArrayList[Double]]]()
    val listS = new util.ArrayList[String]() // 系列名称

    // The group keys are distinct, so put never overwrites and listS follows the order of the
    // taken groups.
    rdd2.foreach(lv => {
      val sV = lv._1
      val list = lv._2
      listXy .put(sV, list)
      listS.add(sV)

    })
    (listXy, listS)

  }

}
