package org.apache.spark.ml.tempo.chart.statistics.qqcheck

import org.apache.spark.ml.tempo.chart.statistics.StatisticsSupport
import org.apache.spark.sql.Dataset

/**
  * Q-Q check. One column: its ordered values (`xlabel`) against the quantiles of the chosen
  * distribution (`distriPattern`: normal, uniform, exponential, lognormal, parameters estimated
  * from the column) at the same plotting positions (`ylabel`), so the points of a column that
  * follows the distribution lie on the diagonal. Two columns: the ordered values of the first
  * against those of the second.
  */
class QQCheck extends Serializable {

  var colName: Array[String] = Array.empty[String]
  var distriPattern: String = "normal"

  def setColName(value: Array[String]): this.type = { colName = value; this }

  def setDistriPattern(value: String): this.type = { distriPattern = value; this }

  def fit(dataset: Dataset[_]): QQCheckModel = {
    val df = dataset.toDF()
    val (xs, p) = StatisticsSupport.orderStatistics(df, colName(0))
    val ys = if (colName.length > 1) StatisticsSupport.orderStatistics(df, colName(1))._1
    else {
      val dist = StatisticsSupport.distribution(distriPattern, xs)
      p.map(dist.inverseCumulativeProbability)
    }
    new QQCheckModel(xs, ys)
  }
}

class QQCheckModel(val xlabel: IndexedSeq[Double], val ylabel: IndexedSeq[Double]) extends Serializable
