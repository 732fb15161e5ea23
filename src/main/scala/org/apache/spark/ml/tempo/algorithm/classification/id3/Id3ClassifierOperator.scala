package org.apache.spark.ml.tempo.algorithm.classification.id3

import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.classification.{DecisionTreeClassificationModel, DecisionTreeClassifier}
import org.apache.spark.ml.tempo.algorithm.classification.ClassifierSupport
import org.apache.spark.ml.tempo.support.OperatorSupport
import org.apache.spark.sql.{DataFrame, Dataset}

import scala.collection.mutable

/** ID3: a decision tree split by information gain (entropy), Spark MLlib's tree. */
class Id3ClassifierOperator {

  /** @return model, scored data, the tree as text, variable importance */
  def Id3ClassifierOperator(features: Array[String], label: String, df: Dataset[_], maxBins: Int, maxDepth: Int,
                            minInstancesPerNode: Int, seed: Long,
                            isShowVarImportance: Boolean): (PipelineModel, DataFrame, String, mutable.Map[String, Double]) = {
    val (model, scored) = OperatorSupport.classification(features, label, df, "None", 0, 1) { c =>
      new DecisionTreeClassifier().setFeaturesCol(c.features).setLabelCol(c.label).setPredictionCol(c.prediction)
        .setProbabilityCol(c.probability).setRawPredictionCol(c.rawPrediction).setImpurity("entropy")
        .setMaxBins(maxBins).setMaxDepth(maxDepth).setMinInstancesPerNode(minInstancesPerNode).setSeed(seed)
    }
    val tree = ClassifierSupport.treeText(model, OperatorSupport.algorithmModel[DecisionTreeClassificationModel](model).toDebugString)
    (model, scored, tree, ClassifierSupport.importance(isShowVarImportance, model, df))
  }
}
