package org.apache.spark.ml.tempo.algorithm.regression.curveregression

import org.apache.spark.ml.feature.PolynomialExpansion
import org.apache.spark.ml.regression.{LinearRegression, LinearRegressionModel}
import org.apache.spark.ml.tempo.support.OperatorSupport
import org.apache.spark.ml.{Pipeline, PipelineModel}
import org.apache.spark.sql.{DataFrame, Dataset}

/** Polynomial curve y = a0 + a1·x + ... + ad·x^d of the label on one (scaled) feature, by least squares. */
class CurveRegressionOperator {

  /**
    * @return model (its algorithm stage a pipeline of the polynomial expansion and the linear
    *         regression), scored data, the coefficients a0 (intercept), a1 ... ad
    */
  def curveRegressionOperator(features: Array[String], label: String, df: Dataset[_], standardization: String,
                              normMin: Double, normMax: Double, degree: Int): (PipelineModel, DataFrame, Array[Double]) = {
    val (model, scored) = OperatorSupport.regression(features, label, df, standardization, normMin, normMax) { c =>
      val powers = c.features + "poly"
      new Pipeline().setStages(Array(
        new PolynomialExpansion().setInputCol(c.features).setOutputCol(powers).setDegree(degree),
        new LinearRegression().setFeaturesCol(powers).setLabelCol(c.label).setPredictionCol(c.prediction)))
    }
    val stages = OperatorSupport.algorithmModel[PipelineModel](model).stages
    val lr = stages(1).asInstanceOf[LinearRegressionModel]
    (model, scored.drop(stages(0).asInstanceOf[PolynomialExpansion].getOutputCol), lr.intercept +: lr.coefficients.toArray)
  }
}
