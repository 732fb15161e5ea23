package org.apache.spark.ml.tempo.algorithm.regression.svm

import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.linalg.{Vector, Vectors}
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.regression.RegressionModel
import org.apache.spark.ml.tempo.algorithm.classification.Kernels
import org.apache.spark.ml.tempo.algorithm.regression.{LocalRegData, LocalRegressor, RegressorSupport}
import org.apache.spark.ml.tempo.support.{DataReader, DataWriter, OperatorSupport}
import org.apache.spark.ml.util.{MLReadable, MLReader, MLWritable, MLWriter}
import org.apache.spark.sql.{DataFrame, Dataset}
import org.json4s.DefaultFormats
import org.json4s.JsonDSL._

import scala.collection.mutable

/** Kernel support vector regression (ε-insensitive loss). */
class SVMRegressionOperator {

  /**
    * @param regParam       λ of (1/n)·Σ loss + λ/2·|w|², i.e. C = 1 / (n·λ)
    * @param maxIter        most passes over the rows
    * @param kernelFunction see [[Kernels]]
    * @return model, scored data, the coefficients of the support vectors (see [[SVMRegressionModel.sampled]]),
    *         the intercept, the levels of each text feature (level -> index), variable importance
    */
  def SVMRegressionOperator(features: Array[String], label: String, df: Dataset[_], standardization: String,
                            normMin: Double, normMax: Double, regParam: Double, maxIter: Int, kernelFunction: String,
                            kernelParam: Double, isShowVarImportance: Boolean)
  : (PipelineModel, DataFrame, Vector, Double, mutable.Map[String, mutable.Map[String, Double]], mutable.Map[String, Double]) = {
    Kernels(kernelFunction, kernelParam)
    val (model, scored) = OperatorSupport.regression(features, label, df, standardization, normMin, normMax) { c =>
      new LocalRegressor[SVMRegressionModel]("SVMRegression", c,
        data => SVMRegressionModel.fit(data, regParam, maxIter, kernelFunction, kernelParam))
    }
    val svm = OperatorSupport.algorithmModel[SVMRegressionModel](model)
    svm.order = RegressorSupport.insightSlots(model)
    (model, scored, Vectors.dense(svm.coefs), svm.intercept, RegressorSupport.levels(model),
      RegressorSupport.importance(isShowVarImportance, model, df))
  }
}

/** f(x) = Σ coefs_s·K(sv_s, x) + intercept. */
class SVMRegressionModel(override val uid: String, val sv: Array[Array[Double]], val coefs: Array[Double],
                         val intercept: Double, val kernelFunction: String, val kernelParam: Double)
  extends RegressionModel[Vector, SVMRegressionModel] with MLWritable {

  private val kernel = Kernels(kernelFunction, kernelParam)

  /** Order of the vector slots in [[sampled]] (by default as in the vector; the operator sets the insight's order). */
  var order: Array[Int] = sv.headOption.map(_.indices.toArray).getOrElse(Array.empty)

  /** The support vectors as "x1,x2,...", the slots in the order of `order`. */
  def sampled(): Array[String] = sv.map(s => order.map(s(_)).mkString(","))

  override def numFeatures: Int = sv.headOption.map(_.length).getOrElse(0)

  override def predict(features: Vector): Double = {
    val x = features.toArray
    sv.indices.map(s => coefs(s) * kernel(sv(s), x)).sum + intercept
  }

  override def copy(extra: ParamMap): SVMRegressionModel = {
    val m = copyValues(new SVMRegressionModel(uid, sv, coefs, intercept, kernelFunction, kernelParam), extra).setParent(parent)
    m.order = order
    m
  }

  override def write: MLWriter = new DataWriter(this, ("sv" -> sv.toSeq.map(_.toSeq)) ~ ("coefs" -> coefs.toSeq) ~
    ("intercept" -> intercept) ~ ("kernelFunction" -> kernelFunction) ~ ("kernelParam" -> kernelParam) ~ ("order" -> order.toSeq))
}

object SVMRegressionModel extends MLReadable[SVMRegressionModel] {

  /**
    * The dual of ε-SVR with the intercept taken into the kernel (K + 1, so intercept = Σβ):
    * min ½·βᵀ(K+1)β - yᵀβ + ε·|β|₁ over -C <= β <= C, by exact coordinate descent (passes until no
    * β moves by more than 1e-6·C or `maxIter` passes). ε is a tenth of the label's standard deviation.
    */
  def fit(data: LocalRegData, regParam: Double, maxIter: Int, kernelFunction: String, kernelParam: Double): SVMRegressionModel = {
    val kernel = Kernels(kernelFunction, kernelParam)
    val (x, y, n) = (data.x, data.y, data.y.length)
    val c = 1 / (n * regParam)
    val mean = y.sum / n
    val eps = 0.1 * math.sqrt(y.map(v => (v - mean) * (v - mean)).sum / n)
    val k = Array.tabulate(n, n)((i, j) => kernel(x(i), x(j)) + 1)
    val beta = new Array[Double](n)
    val f = new Array[Double](n) // (K+1)β
    var (pass, moved) = (0, Double.MaxValue)
    while (pass < maxIter && moved > 1e-6 * c) {
      moved = 0
      for (i <- 0 until n if k(i)(i) > 0) {
        val r = f(i) - k(i)(i) * beta(i) - y(i)
        val next = math.max(-c, math.min(c, -math.signum(r) * math.max(math.abs(r) - eps, 0) / k(i)(i)))
        val d = next - beta(i)
        if (d != 0) {
          for (j <- 0 until n) f(j) += d * k(i)(j)
          beta(i) = next
          moved = math.max(moved, math.abs(d))
        }
      }
      pass += 1
    }
    val s = beta.indices.filter(beta(_) != 0).toArray
    new SVMRegressionModel(data.uid, s.map(x), s.map(beta), beta.sum, kernelFunction, kernelParam)
  }

  override def read: MLReader[SVMRegressionModel] = new DataReader(classOf[SVMRegressionModel], (uid, data, _) => {
    implicit val formats: DefaultFormats.type = DefaultFormats
    val m = new SVMRegressionModel(uid, (data \ "sv").extract[Seq[Seq[Double]]].map(_.toArray).toArray,
      (data \ "coefs").extract[Seq[Double]].toArray, (data \ "intercept").extract[Double],
      (data \ "kernelFunction").extract[String], (data \ "kernelParam").extract[Double])
    m.order = (data \ "order").extract[Seq[Int]].toArray
    m
  })
}
