package org.apache.spark.ml.tempo.algorithm.clustering.pic

import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.clustering.{FeatureData, PowerIterationClustering}
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.tempo.algorithm.clustering.{CentroidEstimator, CentroidModel, ClusterSupport}
import org.apache.spark.ml.util.{Identifiable, MLReadable, MLReader}
import org.apache.spark.sql.{DataFrame, Dataset, SparkSession}

import scala.collection.mutable

/** Power iteration clustering (Spark MLlib) of a sample, new rows going to the nearest cluster mean. */
object PicOperator {

  /** Rows of the affinity graph (all pairs of them). */
  val SampleSize = 500

  /** @return model (algorithm stage MeritPicUDFModel), data, clusters, variable importance */
  def picClusterOperator(features: Array[String], df: Dataset[_], numClusters: Int, maxIterations: Int,
                         standard_scaler: String, normMin: String, normMax: String, isComputeFeatureSig: Boolean,
                         isTransForm: Boolean): (PipelineModel, DataFrame, FeatureData, mutable.Map[String, Double]) = {
    val (min, max) = ClusterSupport.bounds(normMin, normMax)
    ClusterSupport.operate(features, df, standard_scaler, min, max, isComputeFeatureSig, isTransForm) { c =>
      new CentroidEstimator[MeritPicUDFModel](Identifiable.randomUID("MeritPic"),
        (uid, data, spark) => new MeritPicUDFModel(uid, train(data, spark, numClusters, maxIterations)))
        .setFeaturesCol(c.features).setPredictionCol(c.prediction)
    }
  }

  /**
    * Clusters at most [[SampleSize]] rows with PIC on the Gaussian affinity
    * exp(-d²(i,j) / (s(i) s(j))), s(i) the distance of row i to its 7th nearest row (local scale),
    * and returns the mean of each cluster found.
    */
  def train(data: Dataset[_], spark: SparkSession, k: Int, maxIterations: Int): Array[Array[Double]] = {
    val points = ClusterSupport.sample(data, SampleSize, 1L)
    val n = points.length
    val dist = Array.tabulate(n, n)((i, j) => math.sqrt(ClusterSupport.sqdist(points(i), points(j))))
    val scale = dist.map(row => math.max(row.sorted.apply(math.min(7, n - 1)), 1e-12))
    val edges = for (i <- 0 until n; j <- i + 1 until n)
      yield (i.toLong, j.toLong, math.exp(-dist(i)(j) * dist(i)(j) / (scale(i) * scale(j))))
    val assigned = new PowerIterationClustering().setK(k).setMaxIter(maxIterations).setInitMode("degree")
      .setSrcCol("src").setDstCol("dst").setWeightCol("weight")
      .assignClusters(spark.createDataFrame(edges).toDF("src", "dst", "weight"))
      .collect().map(r => (r.getLong(0).toInt, r.getInt(1)))
    assigned.groupBy(_._2).toArray.sortBy(_._1).map { case (_, rows) => ClusterSupport.mean(rows.map(r => points(r._1))) }
  }
}

/** PIC model: a row belongs to the cluster with the nearest mean. */
class MeritPicUDFModel(uid: String, centers: Array[Array[Double]]) extends CentroidModel[MeritPicUDFModel](uid, centers) {
  override def copy(extra: ParamMap): MeritPicUDFModel = copyValues(new MeritPicUDFModel(uid, centers), extra).setParent(parent)
}

object MeritPicUDFModel extends MLReadable[MeritPicUDFModel] {
  override def read: MLReader[MeritPicUDFModel] = CentroidModel.reader(classOf[MeritPicUDFModel], new MeritPicUDFModel(_, _))
}
