package org.apache.spark.ml.tempo.algorithm.classification.gbdt

import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.classification.{GBTClassificationModel, GBTClassifier, OneVsRest, OneVsRestModel}
import org.apache.spark.ml.tempo.algorithm.classification.ClassifierSupport
import org.apache.spark.ml.tempo.support.OperatorSupport
import org.apache.spark.sql.{DataFrame, Dataset}

import scala.collection.mutable

/**
  * Gradient-boosted trees (Spark MLlib): binary directly, more classes one-vs-rest. Spark's boosted
  * trees are regression trees fitted with the logistic loss and variance impurity, so
  * `lossFunction` and `impurity` are taken only where Spark has them; `tolerance` is Spark's
  * validation tolerance (used when boosting is checked on validation rows).
  */
class GBDTClassifierOperator {

  /** @return model, scored data, the trees as text by class (one-vs-rest) or for the positive class, variable importance */
  def gbdtClassifierOperator(features: Array[String], label: String, df: Dataset[_], lossFunction: String, stepSize: Double,
                             maxIter: Int, impurity: String, maxDepth: Int, maxBins: Int, tolerance: Double,
                             isShowVarImportance: Boolean): (PipelineModel, DataFrame, mutable.Map[String, String], mutable.Map[String, Double]) = {
    val classes = ClassifierSupport.numClasses(df, label)
    val (model, scored) = OperatorSupport.classification(features, label, df, "None", 0, 1) { c =>
      val plain = new GBTClassifier()
      val gbt = plain.copy(ParamMap(plain.validationTol -> tolerance))
        .setStepSize(stepSize).setMaxIter(maxIter).setMaxDepth(maxDepth).setMaxBins(maxBins)
      if (lossFunction != null && gbt.lossType.isValid(lossFunction.toLowerCase)) gbt.setLossType(lossFunction.toLowerCase)
      if (impurity != null && gbt.impurity.isValid(impurity.toLowerCase)) gbt.setImpurity(impurity.toLowerCase)
      if (classes <= 2) gbt.setFeaturesCol(c.features).setLabelCol(c.label).setPredictionCol(c.prediction)
        .setProbabilityCol(c.probability).setRawPredictionCol(c.rawPrediction)
      else new OneVsRest().setClassifier(gbt).setFeaturesCol(c.features).setLabelCol(c.label)
        .setPredictionCol(c.prediction).setRawPredictionCol(c.rawPrediction)
    }
    val labels = ClassifierSupport.preprocessModel(model).labels
    val trees = OperatorSupport.algorithmModel[AnyRef](model) match {
      case m: GBTClassificationModel => mutable.LinkedHashMap(labels.last -> ClassifierSupport.treeText(model, m.toDebugString, leafLabels = false))
      case m: OneVsRestModel => mutable.LinkedHashMap(labels.indices.map(k =>
        labels(k) -> ClassifierSupport.treeText(model, m.models(k).asInstanceOf[GBTClassificationModel].toDebugString, leafLabels = false)): _*)
    }
    (model, scored, trees, ClassifierSupport.importance(isShowVarImportance, model, df))
  }
}
