package org.apache.spark.ml.tempo.algorithm.clustering.visualcluster

import org.apache.spark.ml.clustering.FeatureData
import org.apache.spark.ml.linalg.Vector
import org.apache.spark.ml.param.{BooleanParam, DoubleParam, IntParam, ParamMap}
import org.apache.spark.ml.tempo.algorithm.clustering.{CentroidParams, ClusterSupport}
import org.apache.spark.ml.tempo.support.OperatorSupport.quote
import org.apache.spark.ml.tempo.support.{DataReader, DataWriter}
import org.apache.spark.ml.util.{Identifiable, MLReadable, MLReader, MLWritable, MLWriter, SchemaUtils}
import org.apache.spark.ml.{Estimator, Model, PipelineModel}
import org.apache.spark.sql.functions.{col, udf}
import org.apache.spark.sql.types.{StringType, StructType}
import org.apache.spark.sql.{DataFrame, Dataset}

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

/**
  * One layer of the scale-space clustering: at scale `sigma` the blob centres moved from `down`
  * to `up` (index by index; centres that met are merged after); `sigmaIterLength` is the growth of
  * the scale since the layer before.
  */
case class VisualLayer(sigma: Double, down: Seq[Seq[Double]], up: Seq[Seq[Double]], sigmaIterLength: Double)

/**
  * Visual (scale-space) clustering: the data is seen through a Gaussian blur of growing scale
  * sigma; every row starts as a blob at its place, at each scale each blob climbs to the nearest
  * maximum of the blurred density (x <- sum w_i x_i / sum w_i, w_i = exp(-|x - x_i|² / 2 sigma²)),
  * and blobs that meet merge. The clusters are the blobs at the scale where `numClusters` (or fewer)
  * are left, or, chosen automatically, the number of blobs that lasts over the widest range of scales.
  */
object VisualOperator {

  val SampleSize = 300
  val MaxLayers = 5000

  /**
    * @return model (algorithm stage MeritVisualClusteringModel, cluster labels as text), data,
    *         clusters, the layers where the number of blobs changed as (sigma, down, up, sigma
    *         step), the final centres, variable importance
    */
  def vClusterOperator(features: Array[String], df: Dataset[_], numClusters: Int, sigma: Double, sigmaIterLength: Double,
                       isAutoClustring: Boolean, standard_scaler: String, normMin: String, normMax: String,
                       isComputeFeatureSig: Boolean, isTransform: Boolean)
  : (PipelineModel, DataFrame, FeatureData, Seq[(java.lang.Double, Seq[Seq[Double]], Seq[Seq[Double]], java.lang.Double)], Seq[Seq[Double]],
    mutable.Map[String, Double]) = {
    val (min, max) = ClusterSupport.bounds(normMin, normMax)
    val estimator = new MeritVisualClustering().setNumClusters(numClusters).setSigma(sigma)
      .setSigmaIterLength(sigmaIterLength).setAuto(isAutoClustring)
    val (model, data, featureData, importance) =
      ClusterSupport.operate(features, df, standard_scaler, min, max, isComputeFeatureSig, isTransform) { c =>
        estimator.setFeaturesCol(c.features).setPredictionCol(c.prediction)
      }
    val layers = estimator.layers.map(l => (Double.box(l.sigma), l.down, l.up, Double.box(l.sigmaIterLength)))
    val centers = model.stages(model.stages.length - 2).asInstanceOf[MeritVisualClusteringModel].centers.map(_.toSeq).toSeq
    (model, data, featureData, layers, centers, importance)
  }

  /** Climbs from `x` to the nearest density maximum of `points` at scale `sigma`. */
  def climb(x: Array[Double], points: Array[Array[Double]], sigma: Double): Array[Double] = {
    var cur = x
    var step = Double.MaxValue
    var it = 0
    while (step > 1e-6 * sigma && it < 100) {
      val next = new Array[Double](cur.length)
      var total = 0.0
      points.foreach { p =>
        val w = math.exp(-ClusterSupport.sqdist(cur, p) / (2 * sigma * sigma))
        total += w
        p.indices.foreach(i => next(i) += w * p(i))
      }
      if (total == 0) return cur
      next.indices.foreach(i => next(i) /= total)
      step = math.sqrt(ClusterSupport.sqdist(cur, next))
      cur = next
      it += 1
    }
    cur
  }

  /**
    * Runs the scale-space clustering of `points`.
    * @return the final centres and the layers where the number of blobs changed
    */
  def cluster(points: Array[Array[Double]], numClusters: Int, sigma0: Double, sigmaStep: Double,
              auto: Boolean): (Array[Array[Double]], Seq[VisualLayer]) = {
    var blobs = points.map(_.clone())
    val layers = ArrayBuffer[VisualLayer]()
    val lifetime = mutable.LinkedHashMap[Int, Double]()
    val byCount = mutable.Map[Int, Array[Array[Double]]]()
    var sigma = sigma0
    var lastRecorded = sigma0
    var level = 0
    def done = if (auto) blobs.length <= 1 else blobs.length <= math.max(numClusters, 1)
    while (!done && level < MaxLayers) {
      val up = blobs.map(climb(_, points, sigma))
      val merged = ArrayBuffer[Array[Double]]()
      up.foreach(u => if (!merged.exists(m => math.sqrt(ClusterSupport.sqdist(m, u)) < 0.01 * sigma)) merged += u)
      if (merged.length != blobs.length || level == 0) {
        layers += VisualLayer(sigma, blobs.map(_.toSeq).toSeq, up.map(_.toSeq).toSeq, sigma - lastRecorded)
        lastRecorded = sigma
      }
      blobs = merged.toArray
      lifetime(blobs.length) = lifetime.getOrElse(blobs.length, 0.0) + sigmaStep
      byCount.getOrElseUpdate(blobs.length, blobs)
      sigma += sigmaStep
      level += 1
    }
    val chosen =
      if (!auto) blobs
      else {
        val candidates = lifetime.filter { case (n, _) => n >= 2 && n < points.length }
        if (candidates.isEmpty) blobs else byCount(candidates.maxBy(_._2)._1)
      }
    (chosen, layers)
  }
}

class MeritVisualClustering(override val uid: String) extends Estimator[MeritVisualClusteringModel] with CentroidParams {

  def this() = this(Identifiable.randomUID("MeritVisualClustering"))

  final val numClusters = new IntParam(this, "numClusters", "number of clusters (unless chosen)")
  final val sigma = new DoubleParam(this, "sigma", "first scale")
  final val sigmaIterLength = new DoubleParam(this, "sigmaIterLength", "growth of the scale per step")
  final val auto = new BooleanParam(this, "auto", "whether the number of clusters is chosen")
  setDefault(numClusters -> 3, sigma -> 0.01, sigmaIterLength -> 0.01, auto -> false)

  def setNumClusters(value: Int): this.type = set(numClusters, value)
  def setSigma(value: Double): this.type = set(sigma, value)
  def setSigmaIterLength(value: Double): this.type = set(sigmaIterLength, value)
  def setAuto(value: Boolean): this.type = set(auto, value)

  /** The layers of the last fit. */
  var layers: Seq[VisualLayer] = Nil

  override def fit(dataset: Dataset[_]): MeritVisualClusteringModel = {
    transformSchema(dataset.schema, logging = true)
    val points = ClusterSupport.sample(dataset.select(col(quote($(featuresCol)))), VisualOperator.SampleSize, 1L)
    val (centers, ls) = VisualOperator.cluster(points, $(numClusters), $(sigma), $(sigmaIterLength), $(auto))
    layers = ls
    copyValues(new MeritVisualClusteringModel(uid, centers).setParent(this))
  }

  override def transformSchema(schema: StructType): StructType =
    SchemaUtils.appendColumn(schema, $(predictionCol), StringType)

  override def copy(extra: ParamMap): MeritVisualClustering = defaultCopy(extra)
}

/** Visual clustering model: a row belongs to the nearest final blob; the label is its index as text. */
class MeritVisualClusteringModel(override val uid: String, val centers: Array[Array[Double]])
  extends Model[MeritVisualClusteringModel] with CentroidParams with MLWritable {

  override def transform(dataset: Dataset[_]): DataFrame = {
    transformSchema(dataset.schema, logging = true)
    val c = centers
    val assign = udf { v: Vector => ClusterSupport.nearest(c, v.toArray).toString }
    dataset.withColumn($(predictionCol), assign(col(quote($(featuresCol)))))
  }

  override def transformSchema(schema: StructType): StructType =
    SchemaUtils.appendColumn(schema, $(predictionCol), StringType)

  override def copy(extra: ParamMap): MeritVisualClusteringModel =
    copyValues(new MeritVisualClusteringModel(uid, centers), extra).setParent(parent)

  override def write: MLWriter = new DataWriter(this, ClusterSupport.centersJson(centers))
}

object MeritVisualClusteringModel extends MLReadable[MeritVisualClusteringModel] {
  override def read: MLReader[MeritVisualClusteringModel] = new DataReader(classOf[MeritVisualClusteringModel],
    (uid, data, _) => new MeritVisualClusteringModel(uid, ClusterSupport.readCenters(data)))
}
