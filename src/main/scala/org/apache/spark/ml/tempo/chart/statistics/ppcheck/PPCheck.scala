package org.apache.spark.ml.tempo.chart.statistics.ppcheck

import org.apache.spark.ml.tempo.chart.statistics.StatisticsSupport
import org.apache.spark.sql.Dataset

/**
  * P-P check: the observed cumulative probabilities (i - 0.5) / n of the ordered values (`xlabel`)
  * against the cumulative probabilities the chosen distribution (`distriPattern`: normal, uniform,
  * exponential, lognormal, parameters estimated from the column) gives those values, for the first
  * column (`ylabel1`) and, when there are two, the second (`ylabel2`, else empty).
  */
class PPCheck extends Serializable {

  var colName: Array[String] = Array.empty[String]
  var distriPattern: String = "normal"

  def setColName(value: Array[String]): this.type = { colName = value; this }

  def setDistriPattern(value: String): this.type = { distriPattern = value; this }

  def fit(dataset: Dataset[_]): PPCheckModel = {
    val df = dataset.toDF()
    val curves = colName.take(2).map { c =>
      val (xs, p) = StatisticsSupport.orderStatistics(df, c)
      val dist = StatisticsSupport.distribution(distriPattern, xs)
      (p, xs.map(dist.cumulativeProbability))
    }
    new PPCheckModel(curves(0)._1, curves(0)._2, if (curves.length > 1) curves(1)._2 else Array.empty[Double])
  }
}

class PPCheckModel(val xlabel: Array[Double], val ylabel1: Array[Double], val ylabel2: Array[Double]) extends Serializable
