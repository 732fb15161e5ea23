package org.apache.spark.ml.tempo.algorithm.regression.linearregression

import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.regression.{LinearRegression, LinearRegressionModel}
import org.apache.spark.ml.tempo.algorithm.regression.RegressorSupport
import org.apache.spark.ml.tempo.support.OperatorSupport
import org.apache.spark.sql.{DataFrame, Dataset}

import scala.collection.mutable

/** Linear regression (Spark MLlib), with ridge, lasso or elastic-net penalty. */
class LinearRegressionOperator {

  /**
    * @param regParam   strength of the penalty
    * @param solver     "auto", "normal" or "l-bfgs"
    * @param elasticNet share of the L1 penalty (0 ridge, 1 lasso)
    * @return model, scored data, the coefficients (plain features first, then the one-hot levels of
    *         the text features) followed by the intercept, R² and RMSE on the training data, the
    *         levels of each text feature (level -> index), variable importance
    */
  def linearRegressionOperator(features: Array[String], label: String, df: Dataset[_], standardization: String,
                               normMin: Double, normMax: Double, regParam: Double, maxIter: Int, tolerance: Double,
                               solver: String, elasticNet: Double, isShowVarImportance: Boolean)
  : (PipelineModel, DataFrame, Array[Double], mutable.Map[String, mutable.Map[String, Double]], mutable.Map[String, Double]) = {
    val (model, scored) = OperatorSupport.regression(features, label, df, standardization, normMin, normMax) { c =>
      new LinearRegression().setFeaturesCol(c.features).setLabelCol(c.label).setPredictionCol(c.prediction)
        .setRegParam(regParam).setMaxIter(maxIter).setTol(tolerance).setSolver(solver).setElasticNetParam(elasticNet)
    }
    val lr = OperatorSupport.algorithmModel[LinearRegressionModel](model)
    val coefs = RegressorSupport.insightSlots(model).map(lr.coefficients(_))
    (model, scored, coefs ++ Array(lr.intercept, lr.summary.r2, lr.summary.rootMeanSquaredError),
      RegressorSupport.levels(model), RegressorSupport.importance(isShowVarImportance, model, df))
  }
}
