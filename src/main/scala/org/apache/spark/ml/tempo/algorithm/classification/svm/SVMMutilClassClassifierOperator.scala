package org.apache.spark.ml.tempo.algorithm.classification.svm

import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.classification.ProbabilisticClassificationModel
import org.apache.spark.ml.linalg.{Vector, Vectors}
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.tempo.algorithm.classification.{ClassifierSupport, Kernels, LocalClassifier, LocalData}
import org.apache.spark.ml.tempo.support.{DataReader, DataWriter, OperatorSupport}
import org.apache.spark.ml.util.{MLReadable, MLReader, MLWritable, MLWriter}
import org.apache.spark.mllib.linalg.{Vector => OldVector, Vectors => OldVectors}
import org.apache.spark.sql.{DataFrame, Dataset}
import org.json4s.JsonDSL._
import org.json4s.{DefaultFormats, JValue}

import scala.collection.mutable

/** Kernel support vector machine, one-vs-one for more than two classes. */
class SVMMutilClassClassifierOperator {

  /**
    * @param regParam       λ of (1/n)·Σ hinge + λ/2·|w|², i.e. C = 1 / (n·λ) for the n rows of a class pair
    * @param kernelFunction see [[Kernels]]
    * @return model, scored data, the dual coefficients (α·y of the support vectors, `(0)(pair)`),
    *         the intercepts (`(0)(pair)`), variable importance, the SVM model
    */
  def svmMutilClassClassifierOperator(features: Array[String], label: String, df: Dataset[_], standard_scaler: String,
                                      normMin: Double, normMax: Double, maxIter: Int, regParam: Double,
                                      kernelFunction: String, kernelParam: Double, isShowVarImportance: Boolean)
  : (PipelineModel, DataFrame, Array[Array[OldVector]], Array[Array[Double]], mutable.Map[String, Double], SVMMutilClassModel) = {
    Kernels(kernelFunction, kernelParam)
    val (model, scored) = OperatorSupport.classification(features, label, df, standard_scaler, normMin, normMax) { c =>
      new LocalClassifier[SVMMutilClassModel]("SVMMutilClass", c,
        data => SVMMutilClassModel.fit(data, maxIter, regParam, kernelFunction, kernelParam))
    }
    val svm = OperatorSupport.algorithmModel[SVMMutilClassModel](model)
    (model, scored, svm.getWeights(), svm.getIntercepts(), ClassifierSupport.importance(isShowVarImportance, model, df), svm)
  }
}

/**
  * Binary machine of the class pair (`first`, `second`): f(x) = Σ coef_s·K(sv_s, x) + b, f > 0 votes
  * for `first`; coef = α·y with y = +1 for `first`, -1 for `second`.
  */
case class SvmPair(first: Int, second: Int, sv: Array[Array[Double]], coef: Array[Double], b: Double) {
  def toJson: JValue = ("first" -> first) ~ ("second" -> second) ~ ("sv" -> sv.toSeq.map(_.toSeq)) ~
    ("coef" -> coef.toSeq) ~ ("b" -> b)
}

/** One machine per class pair (i < j, in that order); class scores are the votes of the machines. */
class SVMMutilClassModel(override val uid: String, val pairs: Array[SvmPair], val labels: Array[String],
                         val kernelFunction: String, val kernelParam: Double)
  extends ProbabilisticClassificationModel[Vector, SVMMutilClassModel] with MLWritable {

  private val kernel = Kernels(kernelFunction, kernelParam)

  override def numClasses: Int = labels.length

  override def numFeatures: Int = pairs.flatMap(_.sv.headOption).headOption.map(_.length).getOrElse(0)

  /** The support vectors of pair `i` as "label,x1,x2,...". */
  def sampled(i: Int): Array[String] = {
    val p = pairs(i)
    p.sv.indices.map(s => (labels(if (p.coef(s) > 0) p.first else p.second) +: p.sv(s).map(_.toString)).mkString(",")).toArray
  }

  /** The support vectors of every pair. */
  def sampled(): Array[Array[String]] = pairs.indices.map(i => sampled(i)).toArray

  def getWeights(): Array[Array[OldVector]] = Array(pairs.map(p => OldVectors.dense(p.coef)))

  def getIntercepts(): Array[Array[Double]] = Array(pairs.map(_.b))

  def decision(p: SvmPair, x: Array[Double]): Double = p.sv.indices.map(s => p.coef(s) * kernel(p.sv(s), x)).sum + p.b

  override def predictRaw(features: Vector): Vector = {
    val x = features.toArray
    val votes = new Array[Double](numClasses)
    pairs.foreach(p => votes(if (decision(p, x) > 0) p.first else p.second) += 1)
    Vectors.dense(votes)
  }

  override protected def raw2probabilityInPlace(rawPrediction: Vector): Vector = ClassifierSupport.normalise(rawPrediction)

  override def copy(extra: ParamMap): SVMMutilClassModel =
    copyValues(new SVMMutilClassModel(uid, pairs, labels, kernelFunction, kernelParam), extra).setParent(parent)

  override def write: MLWriter = new DataWriter(this, ("pairs" -> pairs.toList.map(_.toJson)) ~ ("labels" -> labels.toSeq) ~
    ("kernelFunction" -> kernelFunction) ~ ("kernelParam" -> kernelParam))
}

object SVMMutilClassModel extends MLReadable[SVMMutilClassModel] {

  def fit(data: LocalData, maxIter: Int, regParam: Double, kernelFunction: String, kernelParam: Double): SVMMutilClassModel = {
    val kernel = Kernels(kernelFunction, kernelParam)
    val pairs = for (i <- 0 until data.numClasses; j <- i + 1 until data.numClasses) yield {
      val rows = data.y.indices.filter(r => data.y(r) == i || data.y(r) == j).toArray
      val x = rows.map(data.x)
      val y = rows.map(r => if (data.y(r) == i) 1.0 else -1.0)
      val (alpha, b) = smo(x, y, 1 / (x.length * regParam), kernel, maxIter)
      val sv = alpha.indices.filter(alpha(_) > 1e-8).toArray
      SvmPair(i, j, sv.map(x), sv.map(s => alpha(s) * y(s)), b)
    }
    new SVMMutilClassModel(data.uid, pairs.toArray, data.labels, kernelFunction, kernelParam)
  }

  /**
    * Sequential minimal optimisation (Platt) of the dual soft-margin SVM: passes over the rows that
    * break the KKT conditions (tolerance 1e-3), each optimised jointly with the row of the most
    * different error (failing that, the first row that gives progress), until a pass changes
    * nothing or `maxIter` passes are done.
    * @return (α, b) of f(x) = Σ α_i·y_i·K(x_i, x) + b
    */
  def smo(x: Array[Array[Double]], y: Array[Double], c: Double, kernel: (Array[Double], Array[Double]) => Double,
          maxIter: Int, tol: Double = 1e-3): (Array[Double], Double) = {
    val n = x.length
    val k = Array.tabulate(n, n)((i, j) => kernel(x(i), x(j)))
    val alpha = new Array[Double](n)
    val e = y.map(-_)
    var b = 0.0
    def step(i1: Int, i2: Int): Boolean = {
      val (a1, a2, y1, y2) = (alpha(i1), alpha(i2), y(i1), y(i2))
      val (lo, hi) = if (y1 != y2) (math.max(0, a2 - a1), math.min(c, c + a2 - a1)) else (math.max(0, a2 + a1 - c), math.min(c, a2 + a1))
      val eta = k(i1)(i1) + k(i2)(i2) - 2 * k(i1)(i2)
      if (i1 == i2 || lo >= hi || eta <= 1e-12) return false
      val n2 = math.min(hi, math.max(lo, a2 + y2 * (e(i1) - e(i2)) / eta))
      if (math.abs(n2 - a2) < 1e-8 * (n2 + a2 + 1e-8)) return false
      val n1 = a1 + y1 * y2 * (a2 - n2)
      val (d1, d2) = (y1 * (n1 - a1), y2 * (n2 - a2))
      val b1 = b - e(i1) - d1 * k(i1)(i1) - d2 * k(i1)(i2)
      val b2 = b - e(i2) - d1 * k(i1)(i2) - d2 * k(i2)(i2)
      val nb = if (n1 > 0 && n1 < c) b1 else if (n2 > 0 && n2 < c) b2 else (b1 + b2) / 2
      for (r <- 0 until n) e(r) += d1 * k(i1)(r) + d2 * k(i2)(r) + nb - b
      alpha(i1) = n1; alpha(i2) = n2; b = nb
      true
    }
    var pass = 0
    var changed = 1
    while (pass < maxIter && changed > 0) {
      changed = 0
      for (i1 <- 0 until n) {
        val r1 = e(i1) * y(i1)
        if ((r1 < -tol && alpha(i1) < c) || (r1 > tol && alpha(i1) > 0)) {
          val i2 = (0 until n).maxBy(j => if (j == i1) -1.0 else math.abs(e(i1) - e(j)))
          if (step(i1, i2) || (0 until n).exists(step(i1, _))) changed += 1
        }
      }
      pass += 1
    }
    (alpha, b)
  }

  override def read: MLReader[SVMMutilClassModel] = new DataReader(classOf[SVMMutilClassModel], (uid, data, _) => {
    implicit val formats: DefaultFormats.type = DefaultFormats
    val pairs = (data \ "pairs").children.map(p => SvmPair((p \ "first").extract[Int], (p \ "second").extract[Int],
      (p \ "sv").extract[Seq[Seq[Double]]].map(_.toArray).toArray, (p \ "coef").extract[Seq[Double]].toArray, (p \ "b").extract[Double]))
    new SVMMutilClassModel(uid, pairs.toArray, (data \ "labels").extract[Seq[String]].toArray,
      (data \ "kernelFunction").extract[String], (data \ "kernelParam").extract[Double])
  })
}
