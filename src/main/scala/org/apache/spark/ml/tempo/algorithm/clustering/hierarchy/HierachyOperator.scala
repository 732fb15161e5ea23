package org.apache.spark.ml.tempo.algorithm.clustering.hierarchy

import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.clustering.FeatureData
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.tempo.algorithm.clustering.{CentroidEstimator, CentroidModel, ClusterSupport}
import org.apache.spark.ml.util.{Identifiable, MLReadable, MLReader}
import org.apache.spark.sql.{DataFrame, Dataset}

import scala.collection.mutable

/** Agglomerative (Ward) clustering of a sample, new rows going to the nearest cluster mean. */
object HierachyOperator {

  val SampleSize = 1000

  /** @return model (algorithm stage HierarchyClusterModel), data, clusters, variable importance */
  def hierarchyClusterOperator(features: Array[String], df: Dataset[_], numClusters: Int, standard_scaler: String,
                               normMin: String, normMax: String, isComputeFeatureSig: Boolean,
                               isTransform: Boolean): (PipelineModel, DataFrame, FeatureData, mutable.Map[String, Double]) = {
    val (min, max) = ClusterSupport.bounds(normMin, normMax)
    ClusterSupport.operate(features, df, standard_scaler, min, max, isComputeFeatureSig, isTransform) { c =>
      new CentroidEstimator[HierarchyClusterModel](Identifiable.randomUID("HierarchyCluster"),
        (uid, data, _) => new HierarchyClusterModel(uid, ward(ClusterSupport.sample(data, SampleSize, 1L), numClusters)))
        .setFeaturesCol(c.features).setPredictionCol(c.prediction)
    }
  }

  /**
    * Merges the two clusters whose union least increases the within-cluster sum of squares (Ward,
    * by the Lance-Williams update of squared distances) until `k` clusters are left.
    * @return the mean of each cluster
    */
  def ward(points: Array[Array[Double]], k: Int): Array[Array[Double]] = {
    val n = points.length
    val d = Array.tabulate(n, n)((i, j) => ClusterSupport.sqdist(points(i), points(j)))
    val size = Array.fill(n)(1.0)
    val active = Array.fill(n)(true)
    val members = Array.tabulate(n)(i => mutable.ArrayBuffer(i))
    val nn = new Array[Int](n)
    val nnd = new Array[Double](n)
    def findNearest(i: Int): Unit = {
      nnd(i) = Double.MaxValue
      for (j <- 0 until n if j != i && active(j) && d(i)(j) < nnd(i)) { nnd(i) = d(i)(j); nn(i) = j }
    }
    (0 until n).foreach(findNearest)
    var left = n
    while (left > math.max(k, 1)) {
      val i = (0 until n).filter(active).minBy(nnd)
      val j = nn(i)
      val dij = d(i)(j)
      for (m <- 0 until n if active(m) && m != i && m != j) {
        val v = ((size(i) + size(m)) * d(i)(m) + (size(j) + size(m)) * d(j)(m) - size(m) * dij) / (size(i) + size(j) + size(m))
        d(i)(m) = v
        d(m)(i) = v
      }
      size(i) += size(j)
      members(i) ++= members(j)
      active(j) = false
      left -= 1
      for (m <- 0 until n if active(m)) {
        if (m == i || nn(m) == i || nn(m) == j) findNearest(m)
        else if (d(m)(i) < nnd(m)) { nnd(m) = d(m)(i); nn(m) = i }
      }
    }
    (0 until n).filter(active).map(i => ClusterSupport.mean(members(i).map(points))).toArray
  }
}

/** Hierarchical clustering model: a row belongs to the cluster with the nearest mean. */
class HierarchyClusterModel(uid: String, centers: Array[Array[Double]])
  extends CentroidModel[HierarchyClusterModel](uid, centers) {
  override def copy(extra: ParamMap): HierarchyClusterModel =
    copyValues(new HierarchyClusterModel(uid, centers), extra).setParent(parent)
}

object HierarchyClusterModel extends MLReadable[HierarchyClusterModel] {
  override def read: MLReader[HierarchyClusterModel] =
    CentroidModel.reader(classOf[HierarchyClusterModel], new HierarchyClusterModel(_, _))
}
