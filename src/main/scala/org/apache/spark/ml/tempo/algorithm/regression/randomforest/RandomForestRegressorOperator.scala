package org.apache.spark.ml.tempo.algorithm.regression.randomforest

import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.regression.{RandomForestRegressionModel, RandomForestRegressor}
import org.apache.spark.ml.tempo.algorithm.regression.RegressorSupport
import org.apache.spark.ml.tempo.support.OperatorSupport
import org.apache.spark.sql.{DataFrame, Dataset}

import scala.collection.mutable

/** Random forest regression (Spark MLlib). */
class RandomForestRegressorOperator {

  /** @return model, scored data, the trees as text (feature names in place of indices), variable importance */
  def randomForestRegressorOperator(features: Array[String], label: String, df: Dataset[_], maxBins: Int, numTrees: Int,
                                    maxDepth: Int, featureSubsetStrategy: String, impurity: String, seed: Long,
                                    isShowVarImportance: Boolean): (PipelineModel, DataFrame, String, mutable.Map[String, Double]) = {
    val (model, scored) = OperatorSupport.regression(features, label, df, "None", 0, 1) { c =>
      new RandomForestRegressor().setFeaturesCol(c.features).setLabelCol(c.label).setPredictionCol(c.prediction)
        .setMaxBins(maxBins).setNumTrees(numTrees).setMaxDepth(maxDepth).setFeatureSubsetStrategy(featureSubsetStrategy)
        .setImpurity(impurity).setSeed(seed)
    }
    val rf = OperatorSupport.algorithmModel[RandomForestRegressionModel](model)
    (model, scored, RegressorSupport.treeText(model, rf.toDebugString), RegressorSupport.importance(isShowVarImportance, model, df))
  }
}
