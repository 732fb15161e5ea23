package org.apache.spark.ml.tempo.algorithm.classification.xgboost

import ml.dmlc.xgboost4j.scala.spark.{XGBoostClassificationModel, XGBoostClassifier}
import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.tempo.algorithm.classification.ClassifierSupport
import org.apache.spark.ml.tempo.support.OperatorSupport
import org.apache.spark.sql.{DataFrame, Dataset}

import scala.collection.mutable

/**
  * XGBoost classifier (xgboost4j-spark), one worker. The feature vectors come sparse or dense (as
  * compressed by the preprocess), so a zero is taken as missing in both: XGBoost learns where zeros go.
  */
object XGBoostOperator {

  /**
    * @return model, scored data, variable importance (null unless asked for), the model's settings,
    *         the boosted trees as text (with the feature names)
    */
  def xgbOperator(features: Array[String], label: String, df: Dataset[_], standardization: String, normMin: Double,
                  normMax: Double, maxDepth: Int, maxLeafNodes: Int, alpha: Double, lambda: Double, round: Int, eta: Double,
                  isShowVarImportance: Boolean)
  : (PipelineModel, DataFrame, mutable.Map[String, Double], mutable.Map[String, String], String) = {
    val classes = ClassifierSupport.numClasses(df, label).toInt
    val (model, scored) = OperatorSupport.classification(features, label, df, standardization, normMin, normMax) { c =>
      val xgb = new XGBoostClassifier().setMaxDepth(maxDepth).setMaxLeaves(maxLeafNodes).setAlpha(alpha).setLambda(lambda)
        .setNumRound(round).setEta(eta).setNumWorkers(1).setSeed(1L).setMissing(0.0f)
        .setObjective(if (classes > 2) "multi:softprob" else "binary:logistic")
      if (classes > 2) xgb.setNumClass(classes)
      xgb.setFeaturesCol(c.features).setLabelCol(c.label).setPredictionCol(c.prediction)
        .setProbabilityCol(c.probability).setRawPredictionCol(c.rawPrediction)
    }
    val xgb = OperatorSupport.algorithmModel[XGBoostClassificationModel](model)
    val names = ClassifierSupport.preprocessModel(model).slotNames
    val booster = xgb.nativeBooster
    val attrs = mutable.LinkedHashMap("objective" -> xgb.getObjective, "num_class" -> xgb.numClasses.toString,
      "num_round" -> round.toString, "max_depth" -> maxDepth.toString, "max_leaves" -> maxLeafNodes.toString,
      "alpha" -> alpha.toString, "lambda" -> lambda.toString, "eta" -> eta.toString,
      "num_feature" -> booster.getNumFeature.toString) ++ booster.getAttrs
    val trees = booster.getModelDump(names, withStats = false, "text").zipWithIndex
      .map { case (t, i) => s"booster[$i]:\n$t" }.mkString
    val importance = if (isShowVarImportance) OperatorSupport.varImportance(model, df) else null
    (model, scored, importance, attrs, trees)
  }
}
