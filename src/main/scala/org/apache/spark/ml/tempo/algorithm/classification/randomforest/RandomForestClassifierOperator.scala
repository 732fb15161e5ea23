package org.apache.spark.ml.tempo.algorithm.classification.randomforest

import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.classification.{RandomForestClassificationModel, RandomForestClassifier}
import org.apache.spark.ml.tempo.algorithm.classification.ClassifierSupport
import org.apache.spark.ml.tempo.support.OperatorSupport
import org.apache.spark.sql.{DataFrame, Dataset}

import scala.collection.mutable

/** Random forest classifier (Spark MLlib). */
class RandomForestClassifierOperator {

  /** @return model, scored data, the trees as text, variable importance */
  def randomForestClassifierOperator(features: Array[String], label: String, df: Dataset[_], numTrees: Int, maxDepth: Int,
                                     featureSubsetStrategy: String, impurity: String, seed: Long,
                                     isShowVarImportance: Boolean): (PipelineModel, DataFrame, String, mutable.Map[String, Double]) = {
    val (model, scored) = OperatorSupport.classification(features, label, df, "None", 0, 1) { c =>
      new RandomForestClassifier().setFeaturesCol(c.features).setLabelCol(c.label).setPredictionCol(c.prediction)
        .setProbabilityCol(c.probability).setRawPredictionCol(c.rawPrediction)
        .setNumTrees(numTrees).setMaxDepth(maxDepth).setFeatureSubsetStrategy(featureSubsetStrategy)
        .setImpurity(impurity).setSeed(seed)
    }
    val trees = ClassifierSupport.treeText(model, OperatorSupport.algorithmModel[RandomForestClassificationModel](model).toDebugString)
    (model, scored, trees, ClassifierSupport.importance(isShowVarImportance, model, df))
  }
}
