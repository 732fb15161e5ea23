package org.apache.spark.ml.tempo.model.evaluation.clustering

import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.evaluation.ClusteringEvaluator
import org.apache.spark.ml.linalg.Vector
import org.apache.spark.ml.tempo.algorithm.clustering.ClusterSupport
import org.apache.spark.ml.tempo.model.evaluation.EvaluationSupport
import org.apache.spark.ml.tempo.support.OperatorSupport.quote
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.types.DoubleType

/**
  * Measures of each clustering model on its data set.
  *
  * @param llAndljAndzSquaredSumAndpreArr per model: within-cluster, between-cluster and total sum of
  *                                       squares, then the same per row
  * @param luncAnddbAndDunCoefArr         per model: silhouette, Davies-Bouldin and Dunn index
  */
case class ClusterData(llAndljAndzSquaredSumAndpreArr: Array[Array[Double]], luncAnddbAndDunCoefArr: Array[Array[Double]])

/**
  * Compares clustering models, each on its data set (scored anew), in the space the model clusters
  * (its scaled feature vector). The best model has the highest silhouette.
  */
class ModelEvaluation {

  /** Rows of the sample on which the Dunn index (pairwise distances) is computed. */
  val DunnSample = 2000

  var modelType: String = "clustering"
  var modeldata: Array[(PipelineModel, DataFrame)] = Array()

  def setmodelType(value: String): this.type = { modelType = value; this }

  def setmodeldata(value: Array[(PipelineModel, DataFrame)]): this.type = { modeldata = value; this }

  /** @return the best model, the measures of all, the data set of the best */
  def transform: (Any, ClusterData, DataFrame) = {
    val measures = modeldata.map { case (model, df) => measure(model, df) }
    val best = measures.indices.maxBy(i => if (measures(i)._2(0).isNaN) Double.NegativeInfinity else measures(i)._2(0))
    (modeldata(best)._1, ClusterData(measures.map(_._1), measures.map(_._2)), modeldata(best)._2)
  }

  /** (sums of squares, coefficients) of one model on its data; the coefficients are NaN for fewer than two clusters. */
  def measure(model: PipelineModel, df: DataFrame): (Array[Double], Array[Double]) = {
    val (scored, prediction, _) = EvaluationSupport.score(model, df)
    val features = ClusterSupport.algorithmFeaturesCol(model)
    val data = scored.withColumn(prediction, col(quote(prediction)).cast(DoubleType)).where(col(quote(prediction)).isNotNull)
    val rows = data.select(quote(prediction), quote(features)).rdd.map(r => (r.getDouble(0), r.getAs[Vector](1).toArray)).cache()
    val stats = rows.map { case (k, v) => (k, (1L, v, v.map(x => x * x).sum)) }
      .reduceByKey { case ((n1, s1, q1), (n2, s2, q2)) => (n1 + n2, s1.zip(s2).map(p => p._1 + p._2), q1 + q2) }
      .collectAsMap()
    val n = stats.values.map(_._1).sum.toDouble
    val sum = stats.values.map(_._2).reduce((a, b) => a.zip(b).map(p => p._1 + p._2))
    val sst = stats.values.map(_._3).sum - sum.map(x => x * x).sum / n
    val sse = stats.values.map { case (m, s, q) => q - s.map(x => x * x).sum / m }.sum
    val ssb = sst - sse
    val squares = Array(sse, ssb, sst, sse / n, ssb / n, sst / n)
    val clusters = stats.keys.toArray.sorted
    val coefficients = if (clusters.length < 2) Array(Double.NaN, Double.NaN, Double.NaN) else {
      val centers = stats.map { case (k, (m, s, _)) => k -> s.map(_ / m) }
      val spread = rows.map { case (k, v) => (k, math.sqrt(ClusterSupport.sqdist(v, centers(k)))) }
        .reduceByKey(_ + _).collectAsMap().map { case (k, d) => k -> d / stats(k)._1 }
      def dist(a: Double, b: Double) = math.sqrt(ClusterSupport.sqdist(centers(a), centers(b)))
      val db = clusters.map(i => clusters.filter(_ != i).map(j => (spread(i) + spread(j)) / dist(i, j)).max).sum / clusters.length
      val silhouette = new ClusteringEvaluator().setFeaturesCol(features).setPredictionCol(prediction).evaluate(data)
      Array(silhouette, db, dunn(rows.takeSample(withReplacement = false, DunnSample, 1L)))
    }
    rows.unpersist()
    (squares, coefficients)
  }

  /** Smallest distance between rows of different clusters over the largest distance within a cluster. */
  def dunn(points: Array[(Double, Array[Double])]): Double = {
    var between = Double.MaxValue
    var within = 0.0
    for (i <- points.indices; j <- i + 1 until points.length) {
      val d = math.sqrt(ClusterSupport.sqdist(points(i)._2, points(j)._2))
      if (points(i)._1 == points(j)._1) within = math.max(within, d) else between = math.min(between, d)
    }
    if (within == 0) Double.PositiveInfinity else between / within
  }
}
