package org.apache.spark.ml.tempo.algorithm.clustering

import org.apache.spark.ml.clustering.FeatureData
import org.apache.spark.ml.linalg.Vector
import org.apache.spark.ml.param.shared.{HasFeaturesCol, HasPredictionCol}
import org.apache.spark.ml.param.{ParamMap, Params}
import org.apache.spark.ml.tempo.support.OperatorSupport.quote
import org.apache.spark.ml.tempo.support.{DataReader, DataWriter, OperatorSupport, StageCols}
import org.apache.spark.ml.util.{MLWritable, MLWriter, SchemaUtils}
import org.apache.spark.ml.{Estimator, Model, PipelineModel, PipelineStage}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.functions.{col, udf}
import org.apache.spark.sql.types.{IntegerType, StructType}
import org.apache.spark.sql.{DataFrame, Dataset, SparkSession}
import org.json4s.JsonAST.{JArray, JDouble, JValue}
import org.json4s.DefaultFormats

import scala.collection.mutable

/** What the clustering operators share. */
object ClusterSupport {

  /**
    * Fits [preprocess, scaler?, algorithm, predictor] on `df` and describes the clusters it found
    * (in the units of the features). With `isTransform` the scored data is returned, else `df`.
    *
    * @return model, data, cluster description, variable importance (empty unless asked for)
    */
  def operate(features: Array[String], df: Dataset[_], standardization: String, normMin: Double, normMax: Double,
              isShowVarImportance: Boolean, isTransform: Boolean)
             (algorithm: StageCols => PipelineStage): (PipelineModel, DataFrame, FeatureData, mutable.Map[String, Double]) = {
    val (model, scored) = OperatorSupport.clustering(features, df, standardization, normMin, normMax)(algorithm)
    val featureData = FeatureData(model, scored)
    val importance = if (isShowVarImportance) OperatorSupport.varImportance(model, df) else mutable.Map[String, Double]()
    (model, if (isTransform) scored else df.toDF(), featureData, importance)
  }

  /** The vector column the algorithm stage (the one before the predictor) clusters. */
  def algorithmFeaturesCol(model: PipelineModel): String = {
    val alg = OperatorSupport.algorithmModel[Params](model)
    if (alg.hasParam("featuresCol")) alg.getOrDefault(alg.getParam("featuresCol")).toString
    else alg.getOrDefault(alg.getParam("inputCols")).asInstanceOf[Array[String]].head
  }

  /** Bounds given as text: "" and null give [0, 1]. */
  def bounds(normMin: String, normMax: String): (Double, Double) =
    (OperatorSupport.toBound(normMin, 0.0), OperatorSupport.toBound(normMax, 1.0))

  def sqdist(a: Array[Double], b: Array[Double]): Double = {
    var s = 0.0
    var i = 0
    while (i < a.length) { val d = a(i) - b(i); s += d * d; i += 1 }
    s
  }

  /** Index of the centre nearest to `x` (squared Euclidean distance). */
  def nearest(centers: Array[Array[Double]], x: Array[Double]): Int = {
    var best = 0
    var bestD = Double.MaxValue
    var i = 0
    while (i < centers.length) {
      val d = sqdist(centers(i), x)
      if (d < bestD) { bestD = d; best = i }
      i += 1
    }
    best
  }

  def mean(points: Seq[Array[Double]]): Array[Double] = {
    val m = new Array[Double](points.head.length)
    points.foreach(p => p.indices.foreach(i => m(i) += p(i)))
    m.map(_ / points.size)
  }

  /** The vectors of the first column of `df`. */
  def vectors(df: Dataset[_]): RDD[Array[Double]] = df.toDF().rdd.map(_.getAs[Vector](0).toArray)

  /** At most `size` vectors of the first column of `df`, drawn at random with `seed` (all of them when fewer). */
  def sample(df: Dataset[_], size: Int, seed: Long): Array[Array[Double]] =
    vectors(df).takeSample(withReplacement = false, size, seed)

  def centersJson(centers: Array[Array[Double]]): JValue = JArray(centers.map(c => JArray(c.map(JDouble(_)).toList)).toList)

  def readCenters(data: JValue): Array[Array[Double]] = {
    implicit val formats: DefaultFormats.type = DefaultFormats
    data.extract[Seq[Seq[Double]]].map(_.toArray).toArray
  }
}

trait CentroidParams extends Params with HasFeaturesCol with HasPredictionCol {
  def setFeaturesCol(value: String): this.type = set(featuresCol, value)
  def setPredictionCol(value: String): this.type = set(predictionCol, value)

  protected def withPrediction(schema: StructType): StructType = {
    SchemaUtils.checkColumnType(schema, $(featuresCol), new org.apache.spark.ml.linalg.VectorUDT)
    SchemaUtils.appendColumn(schema, $(predictionCol), IntegerType)
  }
}

/**
  * A clustering that ends in centres: a row belongs to the cluster of the nearest centre (prediction
  * = its index). The centres are kept in the model's metadata.
  */
abstract class CentroidModel[M <: CentroidModel[M]](override val uid: String, val centers: Array[Array[Double]])
  extends Model[M] with CentroidParams with MLWritable {

  def predict(features: Vector): Int = ClusterSupport.nearest(centers, features.toArray)

  override def transform(dataset: Dataset[_]): DataFrame = {
    transformSchema(dataset.schema, logging = true)
    val c = centers
    val assign = udf { v: Vector => ClusterSupport.nearest(c, v.toArray) }
    dataset.withColumn($(predictionCol), assign(col(quote($(featuresCol)))))
  }

  override def transformSchema(schema: StructType): StructType = withPrediction(schema)

  override def write: MLWriter = new DataWriter(this, ClusterSupport.centersJson(centers))
}

object CentroidModel {
  def reader[M <: CentroidModel[M]](cls: Class[M], build: (String, Array[Array[Double]]) => M): DataReader[M] =
    new DataReader(cls, (uid, data, _) => build(uid, ClusterSupport.readCenters(data)))
}

/**
  * Estimator of a [[CentroidModel]] that learns on the feature vectors: `train(uid, data, spark)`
  * gives the model (`data` is the features column of the training data).
  */
class CentroidEstimator[M <: CentroidModel[M]](override val uid: String,
                                               train: (String, Dataset[_], SparkSession) => M)
  extends Estimator[M] with CentroidParams {

  override def fit(dataset: Dataset[_]): M = {
    transformSchema(dataset.schema, logging = true)
    copyValues(train(uid, dataset.select(col(quote($(featuresCol)))), dataset.sparkSession).setParent(this))
  }

  override def transformSchema(schema: StructType): StructType = withPrediction(schema)

  override def copy(extra: ParamMap): CentroidEstimator[M] = copyValues(new CentroidEstimator[M](uid, train), extra)
}
