package org.apache.spark.ml.tempo.algorithm.classification.l1l2sparseiteration

import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.classification.ProbabilisticClassificationModel
import org.apache.spark.ml.linalg.{Vector, Vectors}
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.tempo.algorithm.classification.{ClassifierSupport, Kernels, LocalClassifier, LocalData}
import org.apache.spark.ml.tempo.support.{DataReader, DataWriter, OperatorSupport}
import org.apache.spark.ml.util.{MLReadable, MLReader, MLWritable, MLWriter}
import org.apache.spark.sql.{DataFrame, Dataset}
import org.json4s.DefaultFormats
import org.json4s.JsonDSL._

import scala.collection.mutable

/** Sparse kernel classifier with L1/L2 penalty, one-vs-rest logistic models (see [[L1L2SparseIteration]]). */
object L1L2SparseIterationClassificationOperator {

  /**
    * @param isLambdaSetted whether `regParam` is λ; else λ = 1/n
    * @param sparseK        most non-zero coefficients of each class model
    * @return model, scored data, the support samples (null for the linear kernel, whose
    *         coefficients are over the features), the classes, the coefficients of each class over
    *         the support samples, the intercepts, variable importance
    */
  def L1L2SparseIterationOperator(features: Array[String], label: String, df: Dataset[_], standardization: String,
                                  normMin: Double, normMax: Double, isLambdaSetted: Boolean, kernelType: String,
                                  kernelParam: Double, sparseK: Int, regParam: Double, maxIter: Int, stepSize: Double,
                                  isShowVarImportance: Boolean)
  : (PipelineModel, DataFrame, Array[Array[Double]], Array[String], Array[Array[Double]], Array[Double], mutable.Map[String, Double]) = {
    Kernels(kernelType, kernelParam)
    val (model, scored) = OperatorSupport.classification(features, label, df, standardization, normMin, normMax) { c =>
      new LocalClassifier[L1L2SparseIterationModel]("L1L2SparseIteration", c, data =>
        L1L2SparseIterationModel.fit(data, if (isLambdaSetted) regParam else 1.0 / data.x.length, kernelType, kernelParam,
          sparseK, maxIter, stepSize))
    }
    val m = OperatorSupport.algorithmModel[L1L2SparseIterationModel](model)
    (model, scored, m.samples, m.labels, m.coefs, m.intercepts, ClassifierSupport.importance(isShowVarImportance, model, df))
  }
}

/** Class c scores f_c(x) = coefs(c)·φ(x) + intercepts(c); probabilities are the normalised sigmoids of the scores. */
class L1L2SparseIterationModel(override val uid: String, val samples: Array[Array[Double]], val coefs: Array[Array[Double]],
                               val intercepts: Array[Double], val labels: Array[String], val kernelType: String,
                               val kernelParam: Double, override val numFeatures: Int)
  extends ProbabilisticClassificationModel[Vector, L1L2SparseIterationModel] with MLWritable {

  override def numClasses: Int = labels.length

  override def predictRaw(features: Vector): Vector = {
    val phi = L1L2SparseIteration.design(features.toArray, samples, kernelType, kernelParam)
    Vectors.dense(coefs.indices.map(c => ClassifierSupport.dot(coefs(c), phi) + intercepts(c)).toArray)
  }

  override protected def raw2probabilityInPlace(rawPrediction: Vector): Vector =
    ClassifierSupport.normalise(Vectors.dense(rawPrediction.toArray.map(f => 1 / (1 + math.exp(-f)))))

  override def copy(extra: ParamMap): L1L2SparseIterationModel = copyValues(
    new L1L2SparseIterationModel(uid, samples, coefs, intercepts, labels, kernelType, kernelParam, numFeatures), extra).setParent(parent)

  override def write: MLWriter = new DataWriter(this, ("samples" -> Option(samples).map(_.toSeq.map(_.toSeq))) ~
    ("coefs" -> coefs.toSeq.map(_.toSeq)) ~ ("intercepts" -> intercepts.toSeq) ~ ("labels" -> labels.toSeq) ~
    ("kernelType" -> kernelType) ~ ("kernelParam" -> kernelParam) ~ ("numFeatures" -> numFeatures))
}

object L1L2SparseIterationModel extends MLReadable[L1L2SparseIterationModel] {

  /** One logistic model per class (class +1, the rest -1); the support samples are the basis rows any class uses. */
  def fit(data: LocalData, lambda: Double, kernelType: String, kernelParam: Double, sparseK: Int, maxIter: Int,
          stepSize: Double): L1L2SparseIterationModel = {
    val basis = L1L2SparseIteration.basis(data.x, kernelType)
    val phi = data.x.map(L1L2SparseIteration.design(_, basis, kernelType, kernelParam))
    val fits = (0 until data.numClasses).map { c =>
      L1L2SparseIteration.fit(phi, data.y.map(v => if (v == c) 1.0 else -1.0), L1L2SparseIteration.logistic, 0.25,
        lambda, sparseK, maxIter, stepSize)
    }
    val used = if (basis == null) phi.head.indices else phi.head.indices.filter(j => fits.exists(_._1(j) != 0))
    new L1L2SparseIterationModel(data.uid, if (basis == null) null else used.map(basis).toArray,
      fits.map(f => used.map(f._1).toArray).toArray, fits.map(_._2).toArray, data.labels, kernelType, kernelParam, data.x.head.length)
  }

  override def read: MLReader[L1L2SparseIterationModel] = new DataReader(classOf[L1L2SparseIterationModel], (uid, data, _) => {
    implicit val formats: DefaultFormats.type = DefaultFormats
    new L1L2SparseIterationModel(uid, (data \ "samples").extractOpt[Seq[Seq[Double]]].map(_.map(_.toArray).toArray).orNull,
      (data \ "coefs").extract[Seq[Seq[Double]]].map(_.toArray).toArray, (data \ "intercepts").extract[Seq[Double]].toArray,
      (data \ "labels").extract[Seq[String]].toArray, (data \ "kernelType").extract[String],
      (data \ "kernelParam").extract[Double], (data \ "numFeatures").extract[Int])
  })
}
