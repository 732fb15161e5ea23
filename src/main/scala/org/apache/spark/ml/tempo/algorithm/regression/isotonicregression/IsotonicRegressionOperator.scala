package org.apache.spark.ml.tempo.algorithm.regression.isotonicregression

import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.regression.{IsotonicRegression, IsotonicRegressionModel}
import org.apache.spark.ml.tempo.support.OperatorSupport
import org.apache.spark.sql.{DataFrame, Dataset}

/** Isotonic regression of the label on one feature (Spark MLlib). */
class IsotonicRegressionOperator {

  /**
    * @param isotonic increasing (true) or decreasing (false) fit
    * @return model, scored data, the boundaries and the predictions at them
    */
  def isotonicRegressionOperator(features: Array[String], label: String, df: Dataset[_], isotonic: Boolean)
  : (PipelineModel, DataFrame, Seq[Array[Double]]) = {
    val (model, scored) = OperatorSupport.regression(features, label, df, "None", 0, 1) { c =>
      new IsotonicRegression().setFeaturesCol(c.features).setLabelCol(c.label).setPredictionCol(c.prediction)
        .setIsotonic(isotonic)
    }
    val ir = OperatorSupport.algorithmModel[IsotonicRegressionModel](model)
    (model, scored, Seq(ir.boundaries.toArray, ir.predictions.toArray))
  }
}
