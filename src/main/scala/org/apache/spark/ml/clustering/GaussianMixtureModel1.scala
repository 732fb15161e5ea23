package org.apache.spark.ml.clustering

import org.apache.spark.ml.linalg.{Matrices, Vectors}
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.stat.distribution.MultivariateGaussian
import org.apache.spark.ml.tempo.support.{DataReader, DataWriter}
import org.apache.spark.ml.util.{Identifiable, MLReadable, MLReader, MLWritable, MLWriter}
import org.apache.spark.ml.{Estimator, Model}
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.{DataFrame, Dataset}
import org.json4s.JsonDSL._
import org.json4s.{DefaultFormats, JValue}

/**
  * EM clustering: Spark's Gaussian mixture, whose model keeps the mixture (weights and Gaussians)
  * in its own metadata. Prediction = most probable component, probability = vector of the
  * component probabilities.
  */
class GaussianMixture1(override val uid: String) extends Estimator[GaussianMixtureModel1] with GaussianMixtureParams {

  def this() = this(Identifiable.randomUID("GaussianMixture1"))

  def setFeaturesCol(value: String): this.type = set(featuresCol, value)
  def setPredictionCol(value: String): this.type = set(predictionCol, value)
  def setProbabilityCol(value: String): this.type = set(probabilityCol, value)
  def setK(value: Int): this.type = set(k, value)
  def setMaxIter(value: Int): this.type = set(maxIter, value)
  def setTol(value: Double): this.type = set(tol, value)
  def setSeed(value: Long): this.type = set(seed, value)

  override def fit(dataset: Dataset[_]): GaussianMixtureModel1 = {
    transformSchema(dataset.schema, logging = true)
    val fitted = copyValues(new GaussianMixture(uid)).fit(dataset)
    copyValues(new GaussianMixtureModel1(uid, fitted.weights, fitted.gaussians).setParent(this))
  }

  override def transformSchema(schema: StructType): StructType = validateAndTransformSchema(schema)

  override def copy(extra: ParamMap): GaussianMixture1 = defaultCopy(extra)
}

class GaussianMixtureModel1(override val uid: String, val weights: Array[Double], val gaussians: Array[MultivariateGaussian])
  extends Model[GaussianMixtureModel1] with GaussianMixtureParams with MLWritable {

  private def mixture: GaussianMixtureModel = copyValues(new GaussianMixtureModel(uid, weights, gaussians))

  override def transform(dataset: Dataset[_]): DataFrame = mixture.transform(dataset)

  override def transformSchema(schema: StructType): StructType = validateAndTransformSchema(schema)

  override def copy(extra: ParamMap): GaussianMixtureModel1 =
    copyValues(new GaussianMixtureModel1(uid, weights, gaussians), extra).setParent(parent)

  override def write: MLWriter = new DataWriter(this,
    ("weights" -> weights.toSeq) ~ ("gaussians" -> gaussians.toSeq.map(g =>
      ("mean" -> g.mean.toArray.toSeq) ~ ("cov" -> g.cov.toArray.toSeq))))
}

object GaussianMixtureModel1 extends MLReadable[GaussianMixtureModel1] {
  override def read: MLReader[GaussianMixtureModel1] =
    new DataReader(classOf[GaussianMixtureModel1], (uid, data: JValue, _) => {
      implicit val formats: DefaultFormats.type = DefaultFormats
      val gaussians = (data \ "gaussians").children.map { g =>
        val mean = (g \ "mean").extract[Seq[Double]].toArray
        new MultivariateGaussian(Vectors.dense(mean), Matrices.dense(mean.length, mean.length, (g \ "cov").extract[Seq[Double]].toArray))
      }.toArray
      new GaussianMixtureModel1(uid, (data \ "weights").extract[Seq[Double]].toArray, gaussians)
    })
}
