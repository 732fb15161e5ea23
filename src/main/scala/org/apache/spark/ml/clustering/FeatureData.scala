package org.apache.spark.ml.clustering

import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.linalg.Vector
import org.apache.spark.ml.tempo.algorithm.dataprocess.clustering.ClusterPreprocessModel
import org.apache.spark.ml.tempo.model.apply.ModelPredictor
import org.apache.spark.ml.tempo.support.OperatorSupport.quote
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.types.IntegerType

/**
  * The clusters a clustering model found, in the units of the features (the preprocessed vector,
  * before any scaling): per cluster its id, size, centre and sum of squared distances to the centre
  * (`sse`), and a random sample of at most [[FeatureData.SampleSize]] rows with their cluster.
  * `featureNames` names the vector slots, `featureSources` the input column each slot comes from.
  */
class FeatureData(val featureNames: Array[String], val featureSources: Array[String], val clusters: Array[Int],
                  val counts: Array[Long], val centers: Array[Array[Double]], val sse: Array[Double],
                  val samples: Array[(Int, Array[Double])]) extends Serializable {

  /** (cluster id, number of rows), by cluster id. */
  def cluserNums(): Array[(Int, Long)] = clusters.zip(counts)
}

object FeatureData {

  val SampleSize = 500

  /** Describes the clusters of `scored`, the data scored by `model` (stage 0 the cluster preprocess model). */
  def apply(model: PipelineModel, scored: DataFrame): FeatureData = {
    val pre = model.stages(0).asInstanceOf[ClusterPreprocessModel]
    val prediction = model.stages.last.asInstanceOf[ModelPredictor].getPredictCol
    val rows = scored.select(col(quote(prediction)).cast(IntegerType), col(quote(pre.getFeatureVec)))
      .where(col(quote(prediction)).isNotNull).rdd.map(r => (r.getInt(0), r.getAs[Vector](1).toArray))
    val stats = rows.map { case (k, v) => (k, (1L, v, v.map(x => x * x).sum)) }
      .reduceByKey { case ((n1, s1, q1), (n2, s2, q2)) => (n1 + n2, s1.zip(s2).map(p => p._1 + p._2), q1 + q2) }
      .collect().sortBy(_._1)
    val centers = stats.map { case (_, (n, s, _)) => s.map(_ / n) }
    val sse = stats.map { case (_, (n, s, q)) => math.max(0.0, q - s.map(x => x * x).sum / n) }
    new FeatureData(pre.slotNames, pre.slotSources, stats.map(_._1), stats.map(_._2._1), centers, sse,
      rows.takeSample(withReplacement = false, SampleSize, 1L))
  }
}
