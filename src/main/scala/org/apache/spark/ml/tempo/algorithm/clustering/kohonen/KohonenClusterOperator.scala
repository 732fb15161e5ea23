package org.apache.spark.ml.tempo.algorithm.clustering.kohonen

import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.clustering.FeatureData
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.tempo.algorithm.clustering.{CentroidEstimator, CentroidModel, ClusterSupport}
import org.apache.spark.ml.util.{Identifiable, MLReadable, MLReader}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, Dataset}

import scala.collection.mutable

/** Kohonen self-organising map: one cluster per unit of a rectangular grid. */
object KohonenClusterOperator {

  /**
    * @param updateNeighborhood whether a row pulls the units near its winner too (else the winner only)
    * @param weightCol          whether the scored data is returned (else the input data)
    * @return model (algorithm stage KohonenNetModel), data, clusters, variable importance
    */
  def KohonenNetOperator(features: Array[String], df: Dataset[_], standardization: String, normMin: Double,
                         normMax: Double, numClusters: Int, maxIterations: Int, seed: Long, updateNeighborhood: Boolean,
                         isShowVarImportance: Boolean,
                         weightCol: Boolean): (PipelineModel, DataFrame, FeatureData, mutable.Map[String, Double]) =
    ClusterSupport.operate(features, df, standardization, normMin, normMax, isShowVarImportance, weightCol) { c =>
      new CentroidEstimator[KohonenNetModel](Identifiable.randomUID("KohonenNet"),
        (uid, data, _) => new KohonenNetModel(uid, train(ClusterSupport.vectors(data), numClusters, maxIterations, seed, updateNeighborhood)))
        .setFeaturesCol(c.features).setPredictionCol(c.prediction)
    }

  /** Rows and columns of the grid of `k` units: the most nearly square. */
  def grid(k: Int): (Int, Int) = {
    val rows = (1 to math.sqrt(k).toInt).filter(k % _ == 0).last
    (rows, k / rows)
  }

  /**
    * Batch SOM: units start on random rows; each iteration every row finds its winning unit (the
    * nearest) and each unit moves to the mean of the rows weighted by exp(-g²/(2r²)), g the grid
    * distance between the unit and the row's winner, the radius r shrinking geometrically from half
    * the grid to 0.3. Without `updateNeighborhood` only the winner moves (batch k-means).
    */
  def train(data: RDD[Array[Double]], k: Int, maxIterations: Int, seed: Long, updateNeighborhood: Boolean): Array[Array[Double]] = {
    data.cache()
    val (_, cols) = grid(k)
    val pos = Array.tabulate(k)(u => (u / cols, u % cols))
    val units = data.takeSample(withReplacement = true, k, seed).map(_.clone())
    val dim = units.head.length
    val r0 = math.max(math.max(k / cols, cols) / 2.0, 0.5)
    val r1 = 0.3
    for (t <- 0 until maxIterations) {
      val r = if (maxIterations <= 1) r1 else r0 * math.pow(r1 / r0, t.toDouble / (maxIterations - 1))
      val h = Array.tabulate(k, k) { (a, b) =>
        if (!updateNeighborhood) (if (a == b) 1.0 else 0.0)
        else {
          val g2 = math.pow(pos(a)._1 - pos(b)._1, 2) + math.pow(pos(a)._2 - pos(b)._2, 2)
          math.exp(-g2 / (2 * r * r))
        }
      }
      val current = units.map(_.clone())
      val (num, den) = data.treeAggregate((Array.fill(k, dim)(0.0), new Array[Double](k)))({ case ((num, den), x) =>
        val win = ClusterSupport.nearest(current, x)
        for (u <- 0 until k if h(win)(u) > 0) {
          den(u) += h(win)(u)
          for (i <- 0 until dim) num(u)(i) += h(win)(u) * x(i)
        }
        (num, den)
      }, { case ((n1, d1), (n2, d2)) =>
        for (u <- 0 until k) { d1(u) += d2(u); for (i <- 0 until dim) n1(u)(i) += n2(u)(i) }
        (n1, d1)
      })
      for (u <- 0 until k if den(u) > 0) units(u) = num(u).map(_ / den(u))
    }
    data.unpersist()
    units
  }
}

/** SOM model: a row belongs to the cluster of its winning unit (the nearest unit). */
class KohonenNetModel(uid: String, centers: Array[Array[Double]]) extends CentroidModel[KohonenNetModel](uid, centers) {
  override def copy(extra: ParamMap): KohonenNetModel = copyValues(new KohonenNetModel(uid, centers), extra).setParent(parent)
}

object KohonenNetModel extends MLReadable[KohonenNetModel] {
  override def read: MLReader[KohonenNetModel] = CentroidModel.reader(classOf[KohonenNetModel], new KohonenNetModel(_, _))
}
