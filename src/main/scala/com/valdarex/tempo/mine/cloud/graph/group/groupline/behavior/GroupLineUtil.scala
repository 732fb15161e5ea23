/*
 * Turns a DataFrame into grouped line data. It rejects inputs over 100000 rows and groups rows by
 * the series column on Spark. It then brings at most 10 groups to the driver and builds, for each
 * series, a map from yyyy-MM-dd formatted x to a double y.
 */
package com.valdarex.tempo.mine.cloud.graph.group.groupline.behavior

import java.text.SimpleDateFormat
import java.util

import com.valdarex.tempo.exception.mine.algorithm.ValueException

import org.apache.spark.SparkContext
import org.apache.spark.sql.DataFrame

/**
  * Grouping line graph processing utility class
  */
object GroupLineUtil {
  val dateFormat = new SimpleDateFormat("yyyy-MM-dd")

  /**
    * Spark group deal
    *
    * @param sc
    * @param resDf
    * @param grouplineX
    * @param grouplineY
    * @param grouplineSeries
    * @return
    */
  def dealLineGroupWithDf(sc: SparkContext, resDf: DataFrame, grouplineX: String, grouplineY: String, grouplineSeries: String): (util.HashMap[String, util.HashMap[String, java.lang.Double]], util.ArrayList[String]) = {
    val resDfCounts = resDf.count()
    // The count runs a full Spark job first; over 100000 rows throws ValueException carrying the
    // actual and maximum row counts.
    if (resDfCounts > 100000) {
      val ex = new ValueException("", "ALG-C001")
      ex.putCustomMessage("rowNum", resDfCounts.toString)
      ex.putCustomMessage("maxRowNum", 100000.toString)
      throw ex
    }

    val bX = sc.broadcast(grouplineX)
    val bY = sc.broadcast(grouplineY)
    val bS = sc.broadcast(grouplineSeries)
    // Null series values become "<NULL>"; take(10) keeps at most 10 groups in no guaranteed order.
    val keyrdd = resDf.rdd.groupBy {
      row =>
        var sV = row.getAs[String](bS.value)
        if (sV == null) sV = "<NULL>"
        sV
    }.take(10)

    val rdd2 = keyrdd.map(x => {
      val sv = x._1
      val iter = x._2.iterator
      val innerMap: util.HashMap[String, java.lang.Double] = new util.HashMap[String, java.lang.Double]()

      // 每个类别里面的行数不能超过100
      while (iter.hasNext && innerMap.size() < 100) {
        val row = iter.next()
        // 日期类型支持：java.sql.Date和java.sql.Timestamp
        var xV: java.sql.Date = null
        // Timestamps become Dates through epoch milliseconds, and the day-only format drops the
        // time; other x types fail in getAs.
        if (row(row.fieldIndex(bX.value)).isInstanceOf[java.sql.Timestamp])
          xV = new java.sql.Date(row.getAs[java.sql.Timestamp](bX.value).getTime)
        else
          xV = row.getAs[java.sql.Date](bX.value)

        val yV = row.getAs[Number](bY.value)
        var fxV = "<NULL>"
        // A null x maps to "<NULL>"; rows that fall on the same day overwrite, so the last y wins.
        if (xV != null) fxV = dateFormat.format(xV)
        if (yV != null) innerMap.put(fxV, yV.doubleValue())
      }

      (sv, innerMap)
    })

    val listXy = new util.HashMap[String, util.HashMap[String, java.lang.Double]]()
    val listS = new util.ArrayList[String]
    // keyrdd is a local array, so this loop runs on the driver and fills the maps directly,
    // keeping the order from take.
    rdd2.foreach(x => {
      val sv = x._1
      val iter = x._2

      var map = listXy.get(sv)
      listS.add(sv)
      listXy.put(sv, x._2)
    })

    (listXy, listS)
  }
}
