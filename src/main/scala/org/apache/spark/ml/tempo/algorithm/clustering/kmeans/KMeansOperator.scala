package org.apache.spark.ml.tempo.algorithm.clustering.kmeans

import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.clustering.{FeatureData, KMeans}
import org.apache.spark.ml.tempo.algorithm.clustering.ClusterSupport
import org.apache.spark.sql.{DataFrame, Dataset}

import scala.collection.mutable

/** k-means (Spark MLlib). */
object KMeansOperator {

  /**
    * @param initializationMethod "random" for random centres, anything else k-means|| seeding
    * @return model (its algorithm stage a Spark KMeansModel), data, clusters, variable importance
    */
  def kMeansClusterOperator(features: Array[String], df: Dataset[_], numClusters: Int, maxIterations: Int,
                            convergenceTol: Double, initializationMethod: String, seed: Long, standard_scaler: String,
                            normMin: String, normMax: String, isComputeFeatureSig: Boolean,
                            isTransform: Boolean): (PipelineModel, DataFrame, FeatureData, mutable.Map[String, Double]) = {
    val (min, max) = ClusterSupport.bounds(normMin, normMax)
    ClusterSupport.operate(features, df, standard_scaler, min, max, isComputeFeatureSig, isTransform) { c =>
      new KMeans().setFeaturesCol(c.features).setPredictionCol(c.prediction).setK(numClusters)
        .setMaxIter(maxIterations).setTol(convergenceTol).setSeed(seed)
        .setInitMode(if ("random".equalsIgnoreCase(initializationMethod)) "random" else "k-means||")
    }
  }
}
