package org.apache.spark.ml.tempo.algorithm.classification.naivebayes

import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.classification.{NaiveBayes, NaiveBayesModel}
import org.apache.spark.ml.tempo.algorithm.classification.ClassifierSupport
import org.apache.spark.ml.tempo.support.OperatorSupport
import org.apache.spark.sql.{DataFrame, Dataset}

import scala.collection.mutable

/** Naive Bayes (Spark MLlib: multinomial, complement, bernoulli or gaussian). */
class NaiveBayesOperator {

  /**
    * @return model, scored data, the class priors, the features' conditional probabilities (rows
    *         by class; for gaussian the means), the classes, the table of conditional probabilities
    *         (header row, then feature, class, P(feature|class); gaussian: mean and variance),
    *         variable importance
    */
  def naiveBayesClassifierOperator(features: Array[String], label: String, df: Dataset[_], smoothing: Double,
                                   modelType: String, isShowVarImportance: Boolean)
  : (PipelineModel, DataFrame, Array[Double], Array[Array[Double]], Array[String], Array[Array[Any]], mutable.Map[String, Double]) = {
    val (model, scored) = OperatorSupport.classification(features, label, df, "None", 0, 1) { c =>
      new NaiveBayes().setFeaturesCol(c.features).setLabelCol(c.label).setPredictionCol(c.prediction)
        .setProbabilityCol(c.probability).setRawPredictionCol(c.rawPrediction)
        .setSmoothing(smoothing).setModelType(modelType.toLowerCase)
    }
    val nb = OperatorSupport.algorithmModel[NaiveBayesModel](model)
    val pre = ClassifierSupport.preprocessModel(model)
    val classes = pre.labels
    val priors = nb.pi.toArray.map(math.exp)
    val gaussian = nb.getModelType == "gaussian"
    val cond = Array.tabulate(nb.theta.numRows, nb.theta.numCols)((k, j) => if (gaussian) nb.theta(k, j) else math.exp(nb.theta(k, j)))
    val header: Array[Any] = if (gaussian) Array("feature", "class", "mean", "variance") else Array("feature", "class", "probability")
    val rows = for (j <- pre.slotNames.indices.toArray; k <- classes.indices) yield
      if (gaussian) Array[Any](pre.slotNames(j), classes(k), cond(k)(j), nb.sigma(k, j))
      else Array[Any](pre.slotNames(j), classes(k), cond(k)(j))
    (model, scored, priors, cond, classes, header +: rows, ClassifierSupport.importance(isShowVarImportance, model, df))
  }
}
