package org.apache.spark.ml.clustering

import java.util

import scala.collection.mutable

/** The tables and the chart of a clustering node's model insight, made from its [[FeatureData]]. */
object ClusterInsightUtil {

  type Table = util.ArrayList[util.Map[String, Object]]

  val CLUSTER = "cluster"

  /**
    * @return centre table (cluster, one column per feature slot), distance table (cluster, sse of
    *         the cluster, distance of its centre to each centre by cluster id), class sizes (cluster,
    *         num, percent), chart points, chart type, chart axis titles (x, y).
    *         The chart is a "scatter" of the sampled rows (cluster, x, y) over two feature slots:
    *         those of the most important features when the importance is shown, else the first
    *         two; with one feature slot it is a "bar" chart of the centres (cluster, x).
    */
  def extactInsightData(featureData: FeatureData, isShowVarImportance: Boolean,
                        var2Importance: mutable.Map[String, Double])
  : (Table, Table, Table, Table, String, util.HashMap[String, String]) = {
    val fd = featureData
    val total = fd.counts.sum.toDouble
    val centerTable = new Table()
    val distanceTable = new Table()
    val classNum = new Table()
    fd.clusters.indices.foreach { i =>
      val center = row(CLUSTER -> Int.box(fd.clusters(i)))
      fd.featureNames.indices.foreach(j => center.put(fd.featureNames(j), Double.box(fd.centers(i)(j))))
      centerTable.add(center)
      val distance = row(CLUSTER -> Int.box(fd.clusters(i)), "sse" -> Double.box(fd.sse(i)))
      fd.clusters.indices.foreach { j =>
        distance.put(fd.clusters(j).toString, Double.box(math.sqrt(sqdist(fd.centers(i), fd.centers(j)))))
      }
      distanceTable.add(distance)
      classNum.add(row(CLUSTER -> Int.box(fd.clusters(i)), "num" -> Long.box(fd.counts(i)),
        "percent" -> Double.box(if (total > 0) fd.counts(i) / total else 0.0)))
    }
    val axes = chartSlots(fd, isShowVarImportance, var2Importance)
    val titles = new util.HashMap[String, String]()
    val points = new Table()
    val picType = if (axes.length >= 2) {
      titles.put("x", fd.featureNames(axes(0)))
      titles.put("y", fd.featureNames(axes(1)))
      fd.samples.foreach { case (k, v) =>
        points.add(row(CLUSTER -> Int.box(k), "x" -> Double.box(v(axes(0))), "y" -> Double.box(v(axes(1)))))
      }
      "scatter"
    } else {
      titles.put("x", CLUSTER)
      titles.put("y", fd.featureNames.headOption.getOrElse(""))
      fd.clusters.indices.foreach { i =>
        points.add(row(CLUSTER -> Int.box(fd.clusters(i)), "x" -> Double.box(fd.centers(i).headOption.getOrElse(0.0))))
      }
      "bar"
    }
    (centerTable, distanceTable, classNum, points, picType, titles)
  }

  /** The vector slots the chart shows: by importance of their feature when asked, else in order. */
  private def chartSlots(fd: FeatureData, byImportance: Boolean, importance: mutable.Map[String, Double]): Array[Int] = {
    val slots = fd.featureNames.indices.toArray
    val ordered =
      if (byImportance && importance != null && importance.nonEmpty)
        slots.sortBy(j => -importance.getOrElse(fd.featureSources(j), 0.0))
      else slots
    ordered.take(2)
  }

  private def sqdist(a: Array[Double], b: Array[Double]): Double = a.zip(b).map { case (x, y) => (x - y) * (x - y) }.sum

  private def row(entries: (String, Object)*): util.Map[String, Object] = {
    val m = new util.LinkedHashMap[String, Object]()
    entries.foreach { case (k, v) => m.put(k, v) }
    m
  }
}
