package org.apache.spark.ml.tempo.algorithm.clustering.fuzzycmeans

import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.tempo.algorithm.clustering.{CentroidEstimator, CentroidModel, ClusterSupport}
import org.apache.spark.ml.util.{Identifiable, MLReadable, MLReader}
import org.apache.spark.rdd.RDD

/** Fuzzy c-means; a row is predicted the cluster of its largest membership (the nearest centre). */
object MeritFuzzyCMeans {

  def estimator(k: Int, m: Double, maxIterations: Int, tol: Double, seed: Long): CentroidEstimator[MeritFuzzyCMeansModel] =
    new CentroidEstimator[MeritFuzzyCMeansModel](Identifiable.randomUID("MeritFuzzyCMeans"),
      (uid, data, _) => new MeritFuzzyCMeansModel(uid, train(ClusterSupport.vectors(data), k, m, maxIterations, tol, seed)))

  /** Memberships of `x`: u(j) = 1 / sum_l (d(j) / d(l))^(2/(m-1)); a row on a centre belongs to it alone. */
  def memberships(centers: Array[Array[Double]], x: Array[Double], m: Double): Array[Double] = {
    val d = centers.map(c => math.sqrt(ClusterSupport.sqdist(c, x)))
    val zero = d.indexWhere(_ == 0.0)
    if (zero >= 0) d.indices.map(j => if (j == zero) 1.0 else 0.0).toArray
    else d.map(dj => 1.0 / d.map(dl => math.pow(dj / dl, 2 / (m - 1))).sum)
  }

  /**
    * Centres start on random rows, then move to the means of the rows weighted by u^m until no
    * centre moves more than `tol` or after `maxIterations`.
    */
  def train(data: RDD[Array[Double]], k: Int, m: Double, maxIterations: Int, tol: Double, seed: Long): Array[Array[Double]] = {
    data.cache()
    var centers = data.takeSample(withReplacement = false, k, seed)
    val dim = centers.head.length
    var moved = Double.MaxValue
    var t = 0
    while (t < maxIterations && moved > tol) {
      val current = centers
      val (num, den) = data.treeAggregate((Array.fill(current.length, dim)(0.0), new Array[Double](current.length)))({
        case ((num, den), x) =>
          val u = memberships(current, x, m)
          for (j <- u.indices) {
            val w = math.pow(u(j), m)
            den(j) += w
            for (i <- 0 until dim) num(j)(i) += w * x(i)
          }
          (num, den)
      }, { case ((n1, d1), (n2, d2)) =>
        for (j <- d1.indices) { d1(j) += d2(j); for (i <- 0 until dim) n1(j)(i) += n2(j)(i) }
        (n1, d1)
      })
      centers = current.indices.map(j => if (den(j) > 0) num(j).map(_ / den(j)) else current(j)).toArray
      moved = current.zip(centers).map { case (a, b) => math.sqrt(ClusterSupport.sqdist(a, b)) }.max
      t += 1
    }
    data.unpersist()
    centers
  }
}

/** Fuzzy c-means model: a row belongs to the cluster of its largest membership, i.e. the nearest centre. */
class MeritFuzzyCMeansModel(uid: String, centers: Array[Array[Double]])
  extends CentroidModel[MeritFuzzyCMeansModel](uid, centers) {
  override def copy(extra: ParamMap): MeritFuzzyCMeansModel =
    copyValues(new MeritFuzzyCMeansModel(uid, centers), extra).setParent(parent)
}

object MeritFuzzyCMeansModel extends MLReadable[MeritFuzzyCMeansModel] {
  override def read: MLReader[MeritFuzzyCMeansModel] =
    CentroidModel.reader(classOf[MeritFuzzyCMeansModel], new MeritFuzzyCMeansModel(_, _))
}
