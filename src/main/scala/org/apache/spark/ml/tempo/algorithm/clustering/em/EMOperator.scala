package org.apache.spark.ml.tempo.algorithm.clustering.em

import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.clustering.{FeatureData, GaussianMixture1}
import org.apache.spark.ml.tempo.algorithm.clustering.ClusterSupport
import org.apache.spark.sql.{DataFrame, Dataset}

import scala.collection.mutable

/** EM clustering: a mixture of K Gaussians (algorithm stage GaussianMixtureModel1). */
object EMOperator {

  /** @return model, data (with the component probabilities), clusters, variable importance */
  def emClusterOperator(features: Array[String], df: Dataset[_], K: Int, maxIterations: Int, convergenceTol: Double,
                        seed: Long, standardization: String, normMin: Double, normMax: Double,
                        isShowVarImportance: Boolean,
                        isTransform: Boolean): (PipelineModel, DataFrame, FeatureData, mutable.Map[String, Double]) =
    ClusterSupport.operate(features, df, standardization, normMin, normMax, isShowVarImportance, isTransform) { c =>
      new GaussianMixture1().setFeaturesCol(c.features).setPredictionCol(c.prediction).setProbabilityCol(c.probability)
        .setK(K).setMaxIter(maxIterations).setTol(convergenceTol).setSeed(seed)
    }
}
