package org.apache.spark.ml.tempo.algorithm.regression.l1l2regularization

import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.linalg.Vector
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.regression.RegressionModel
import org.apache.spark.ml.tempo.algorithm.classification.ClassifierSupport.dot
import org.apache.spark.ml.tempo.algorithm.classification.Kernels
import org.apache.spark.ml.tempo.algorithm.classification.l1l2sparseiteration.L1L2SparseIteration
import org.apache.spark.ml.tempo.algorithm.regression.{LocalRegData, LocalRegressor, RegressorSupport}
import org.apache.spark.ml.tempo.support.{DataReader, DataWriter, OperatorSupport}
import org.apache.spark.ml.util.{MLReadable, MLReader, MLWritable, MLWriter}
import org.apache.spark.sql.{DataFrame, Dataset}
import org.json4s.DefaultFormats
import org.json4s.JsonDSL._

import scala.collection.mutable

/** Sparse kernel regression with L1/L2 penalty: [[L1L2SparseIteration]] with the squared loss. */
class L1L2RegularizationRegressionOperator {

  /**
    * @param isLambdaSetted whether `regParam` is λ; else λ = 1/n
    * @param sparseK        most non-zero coefficients
    * @return model, scored data, the support samples (null for the linear kernel, whose coefficients
    *         are over the features), the coefficients, the intercept, variable importance
    */
  def l1l2RegularizationRegressionOperator(features: Array[String], label: String, df: Dataset[_], standardization: String,
                                           normMin: Double, normMax: Double, isLambdaSetted: Boolean, kernelFunction: String,
                                           kernelParam: Double, sparseK: Int, regParam: Double, maxIter: Int, stepSize: Double,
                                           isShowVarImportance: Boolean)
  : (PipelineModel, DataFrame, Array[Array[Double]], Array[Double], Double, mutable.Map[String, Double]) = {
    Kernels(kernelFunction, kernelParam)
    val (model, scored) = OperatorSupport.regression(features, label, df, standardization, normMin, normMax) { c =>
      new LocalRegressor[L1L2RegularizationModel]("L1L2Regularization", c, data =>
        L1L2RegularizationModel.fit(data, if (isLambdaSetted) regParam else 1.0 / data.x.length, kernelFunction,
          kernelParam, sparseK, maxIter, stepSize))
    }
    val m = OperatorSupport.algorithmModel[L1L2RegularizationModel](model)
    (model, scored, m.samples, m.coefs, m.intercept, RegressorSupport.importance(isShowVarImportance, model, df))
  }
}

/** f(x) = coefs·φ(x) + intercept, φ as in [[L1L2SparseIteration.design]]. */
class L1L2RegularizationModel(override val uid: String, val samples: Array[Array[Double]], val coefs: Array[Double],
                              val intercept: Double, val kernelType: String, val kernelParam: Double,
                              override val numFeatures: Int)
  extends RegressionModel[Vector, L1L2RegularizationModel] with MLWritable {

  override def predict(features: Vector): Double =
    dot(coefs, L1L2SparseIteration.design(features.toArray, samples, kernelType, kernelParam)) + intercept

  override def copy(extra: ParamMap): L1L2RegularizationModel = copyValues(
    new L1L2RegularizationModel(uid, samples, coefs, intercept, kernelType, kernelParam, numFeatures), extra).setParent(parent)

  override def write: MLWriter = new DataWriter(this, ("samples" -> Option(samples).map(_.toSeq.map(_.toSeq))) ~
    ("coefs" -> coefs.toSeq) ~ ("intercept" -> intercept) ~ ("kernelType" -> kernelType) ~
    ("kernelParam" -> kernelParam) ~ ("numFeatures" -> numFeatures))
}

object L1L2RegularizationModel extends MLReadable[L1L2RegularizationModel] {

  /** The support samples are the basis rows with a non-zero coefficient. */
  def fit(data: LocalRegData, lambda: Double, kernelType: String, kernelParam: Double, sparseK: Int, maxIter: Int,
          stepSize: Double): L1L2RegularizationModel = {
    val basis = L1L2SparseIteration.basis(data.x, kernelType)
    val phi = data.x.map(L1L2SparseIteration.design(_, basis, kernelType, kernelParam))
    val (w, b) = L1L2SparseIteration.fit(phi, data.y, L1L2SparseIteration.squared, 1.0, lambda, sparseK, maxIter, stepSize)
    val used = if (basis == null) w.indices else w.indices.filter(w(_) != 0)
    new L1L2RegularizationModel(data.uid, if (basis == null) null else used.map(basis).toArray, used.map(w).toArray, b,
      kernelType, kernelParam, data.x.head.length)
  }

  override def read: MLReader[L1L2RegularizationModel] = new DataReader(classOf[L1L2RegularizationModel], (uid, data, _) => {
    implicit val formats: DefaultFormats.type = DefaultFormats
    new L1L2RegularizationModel(uid, (data \ "samples").toOption.map(_.extract[Seq[Seq[Double]]].map(_.toArray).toArray).orNull,
      (data \ "coefs").extract[Seq[Double]].toArray, (data \ "intercept").extract[Double],
      (data \ "kernelType").extract[String], (data \ "kernelParam").extract[Double], (data \ "numFeatures").extract[Int])
  })
}
