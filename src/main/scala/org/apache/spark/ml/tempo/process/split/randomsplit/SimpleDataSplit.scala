package org.apache.spark.ml.tempo.process.split.randomsplit

import org.apache.spark.sql.Dataset
import org.apache.spark.sql.functions.rand

/**
  * Splits the rows at random into `splitNums` disjoint sets whose sizes follow `proportions`
  * exactly (up to rounding), unlike Spark's `randomSplit`, whose sizes only follow them on average.
  * The rows are shuffled by `seed`, numbered, and cut at the rounded cumulative proportions (which
  * are normalised to sum 1); the last set takes the rest.
  */
class SimpleDataSplit(df: Dataset[_], splitNums: Int, proportions: Array[Double], seed: Long) {

  def getDataSplitAccurate: Array[Dataset[_]] = {
    val data = df.toDF()
    val indexed = data.orderBy(rand(seed)).rdd.zipWithIndex().cache()
    val total = indexed.count()
    val weights = proportions.take(splitNums)
    val cumulative = weights.scanLeft(0.0)(_ + _).map(_ / weights.sum)
    val bounds = cumulative.map(c => math.round(c * total))
    bounds(splitNums) = total
    Array.tabulate[Dataset[_]](splitNums) { i =>
      val (from, until) = (bounds(i), bounds(i + 1))
      data.sparkSession.createDataFrame(indexed.filter(r => r._2 >= from && r._2 < until).map(_._1), data.schema)
    }
  }
}
