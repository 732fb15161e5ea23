package org.apache.spark.ml.tempo.algorithm.clustering.canopy

import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.tempo.algorithm.clustering.{CentroidEstimator, CentroidModel, ClusterSupport}
import org.apache.spark.ml.util.{Identifiable, MLReadable, MLReader}

import scala.collection.mutable.ArrayBuffer

/** Canopy clustering of a sample; the number of clusters follows from the two distance thresholds. */
object MeritCanopy {

  val SampleSize = 5000

  /** The estimator; thresholds <= 0 are taken from the data (see [[canopies]]). */
  def estimator(t1: Double, t2: Double, seed: Long): CentroidEstimator[MeritCanopyModel] =
    new CentroidEstimator[MeritCanopyModel](Identifiable.randomUID("MeritCanopy"),
      (uid, data, _) => new MeritCanopyModel(uid, canopies(ClusterSupport.sample(data, SampleSize, seed), t1, t2)))

  /**
    * Takes the rows in (random) order: a row not yet removed opens a canopy holding the rows within
    * `t1` of it and removes those within `t2` (t2 <= t1). Defaults: t2 half the mean distance of
    * the rows to their mean, t1 that mean distance.
    * @return the mean of each canopy
    */
  def canopies(points: Array[Array[Double]], t1: Double, t2: Double): Array[Array[Double]] = {
    val center = ClusterSupport.mean(points)
    val spread = points.map(p => math.sqrt(ClusterSupport.sqdist(p, center))).sum / points.length
    val loose = if (t1 > 0) t1 else spread
    val tight = math.min(if (t2 > 0) t2 else spread / 2, loose)
    val remaining = ArrayBuffer(points: _*)
    val result = ArrayBuffer[Array[Double]]()
    while (remaining.nonEmpty) {
      val c = remaining.head
      val dist = (p: Array[Double]) => math.sqrt(ClusterSupport.sqdist(p, c))
      result += ClusterSupport.mean(points.filter(dist(_) <= loose))
      val kept = remaining.filter(dist(_) > tight)
      remaining.clear()
      remaining ++= kept
    }
    result.toArray
  }
}

/** Canopy model: a row belongs to the canopy with the nearest mean. */
class MeritCanopyModel(uid: String, centers: Array[Array[Double]]) extends CentroidModel[MeritCanopyModel](uid, centers) {
  override def copy(extra: ParamMap): MeritCanopyModel = copyValues(new MeritCanopyModel(uid, centers), extra).setParent(parent)
}

object MeritCanopyModel extends MLReadable[MeritCanopyModel] {
  override def read: MLReader[MeritCanopyModel] = CentroidModel.reader(classOf[MeritCanopyModel], new MeritCanopyModel(_, _))
}
