package org.apache.spark.ml.tempo.algorithm.clustering.twostep

import org.apache.spark.internal.Logging
import org.apache.spark.ml.clustering.FeatureData
import org.apache.spark.ml.linalg.{Vector, VectorUDT}
import org.apache.spark.ml.param.shared.{HasInputCols, HasPredictionCol}
import org.apache.spark.ml.param.{BooleanParam, IntParam, ParamMap, Params}
import org.apache.spark.ml.tempo.algorithm.clustering.ClusterSupport
import org.apache.spark.ml.tempo.support.OperatorSupport.quote
import org.apache.spark.ml.tempo.support.{DataReader, DataWriter}
import org.apache.spark.ml.util.{Identifiable, MLReadable, MLReader, MLWritable, MLWriter, SchemaUtils}
import org.apache.spark.ml.{Estimator, Model, PipelineModel}
import org.apache.spark.sql.functions.{col, udf}
import org.apache.spark.sql.types.{IntegerType, StructType}
import org.apache.spark.sql.{DataFrame, Dataset}
import org.json4s.JsonDSL._
import org.json4s.{DefaultFormats, JValue}

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

/**
  * Clustering feature of a group of rows: count, sum and sum of squares of each feature. The
  * log-likelihood term of the group is xi = -n * sum_k 0.5 * log(var_k + delta_k), delta the
  * variances of the whole data (so a one-row group has a finite term).
  */
case class CF(n: Double, ls: Array[Double], ss: Array[Double]) {
  def +(o: CF): CF = CF(n + o.n, ls.zip(o.ls).map(p => p._1 + p._2), ss.zip(o.ss).map(p => p._1 + p._2))

  def mean: Array[Double] = ls.map(_ / n)

  def variance: Array[Double] = ls.indices.map(k => math.max(ss(k) / n - math.pow(ls(k) / n, 2), 0.0)).toArray

  def xi(delta: Array[Double]): Double = {
    val v = variance
    -n * v.indices.filter(k => delta(k) > 0).map(k => 0.5 * math.log(v(k) + delta(k))).sum
  }
}

object CF {
  def of(x: Array[Double]): CF = CF(1.0, x.clone(), x.map(v => v * v))
}

/** The distance between two groups: of their means (Euclidean) or the loss of log-likelihood of merging them. */
class TwoStepDistance(logLikelihood: Boolean, delta: Array[Double]) extends Serializable {
  def apply(a: CF, b: CF): Double =
    if (logLikelihood) a.xi(delta) + b.xi(delta) - (a + b).xi(delta)
    else math.sqrt(ClusterSupport.sqdist(a.mean, b.mean))
}

/**
  * Two-step clustering. Step 1 reads every row once and gathers them into at most [[MaxEntries]]
  * pre-clusters (a row joins the nearest pre-cluster within the threshold, else opens one; when
  * there are too many, the threshold grows and close pre-clusters merge). Step 2 merges the
  * pre-clusters hierarchically, always the closest two. The number of clusters is given or chosen:
  * BIC bounds it (the first J whose BIC change is under 4 % of the first change), then the J with the
  * largest ratio of the distances of the merges to J-1 and to J.
  */
object TwoStepOperator extends Logging {

  val MaxEntries = 200
  val MaxAutoClusters = 15

  /**
    * @param verbose   whether the pre-clusters and the chosen number are logged
    * @param algParams distanceMode (a name holding "log": log-likelihood, else Euclidean),
    *                  isAutoClusterNum, numClusters, standard_scaler, minValue, maxValue
    * @return model (algorithm stage TwoStepClusterModel), data, clusters, variable importance
    */
  def operate(verbose: Boolean, df: Dataset[_], features: Array[String], isShowVarImportance: Boolean,
              algParams: mutable.Map[String, String],
              isTransform: Boolean): (PipelineModel, DataFrame, FeatureData, mutable.Map[String, Double]) = {
    val (min, max) = ClusterSupport.bounds(algParams.getOrElse("minValue", null), algParams.getOrElse("maxValue", null))
    val logLikelihood = algParams.getOrElse("distanceMode", "").toLowerCase.contains("log")
    val auto = algParams.getOrElse("isAutoClusterNum", "false").toBoolean
    val k = algParams.getOrElse("numClusters", "3").toInt
    ClusterSupport.operate(features, df, algParams.getOrElse("standard_scaler", "None"), min, max, isShowVarImportance,
      isTransform) { c =>
      new TwoStepCluster().setInputCols(Array(c.features)).setPredictionCol(c.prediction)
        .setLogLikelihood(logLikelihood).setAuto(auto).setNumClusters(k).setVerbose(verbose)
    }
  }

  /** Step 1 over `rows`. */
  def preCluster(rows: Iterator[Array[Double]], distance: TwoStepDistance): ArrayBuffer[CF] = {
    var threshold = 0.0
    var entries = ArrayBuffer[CF]()
    def insert(into: ArrayBuffer[CF], cf: CF): Unit = {
      if (into.isEmpty) into += cf
      else {
        val j = into.indices.minBy(i => distance(into(i), cf))
        if (distance(into(j), cf) <= threshold) into(j) = into(j) + cf else into += cf
      }
    }
    rows.foreach { x =>
      insert(entries, CF.of(x))
      while (entries.length > MaxEntries) {
        val closest = (for (i <- entries.indices; j <- i + 1 until entries.length) yield distance(entries(i), entries(j))).min
        threshold = math.max(threshold * 2, closest)
        val rebuilt = ArrayBuffer[CF]()
        entries.foreach(insert(rebuilt, _))
        entries = rebuilt
      }
    }
    entries
  }

  /**
    * Step 2: merges `entries` down to the number of clusters asked, or chosen when `k` <= 0.
    * @return the clusters, as sums of pre-clusters
    */
  def merge(entries: Seq[CF], k: Int, distance: TwoStepDistance, delta: Array[Double], total: Double): Array[CF] = {
    val clusters = ArrayBuffer(entries: _*)
    val levels = mutable.Map[Int, Array[CF]](clusters.length -> clusters.toArray)
    val mergeDistance = mutable.Map[Int, Double]() // J -> distance of the merge from J to J - 1
    val bic = mutable.Map[Int, Double]()
    val params = 2 * delta.length
    def bicOf(cs: Seq[CF]): Double = -2 * cs.map(_.xi(delta)).sum + cs.length * params * math.log(total)
    bic(clusters.length) = bicOf(clusters)
    val stop = if (k > 0) k else 1
    while (clusters.length > stop) {
      val pairs = for (i <- clusters.indices; j <- i + 1 until clusters.length) yield (i, j, distance(clusters(i), clusters(j)))
      val (i, j, d) = pairs.minBy(_._3)
      mergeDistance(clusters.length) = d
      clusters(i) = clusters(i) + clusters(j)
      clusters.remove(j)
      levels(clusters.length) = clusters.toArray
      bic(clusters.length) = bicOf(clusters)
    }
    if (k > 0) return clusters.toArray
    val most = math.min(MaxAutoClusters, entries.length)
    if (most < 2) return levels(entries.length)
    val firstChange = bic(1) - bic.getOrElse(2, bic(1))
    val bound = (1 until most).find(j => firstChange != 0 && (bic(j) - bic(j + 1)) / firstChange < 0.04).getOrElse(most)
    val chosen = (2 to math.max(2, math.min(bound, entries.length - 1))).maxBy(j => mergeDistance(j) / math.max(mergeDistance.getOrElse(j + 1, 0.0), 1e-12))
    levels(chosen)
  }
}

trait TwoStepParams extends Params with HasInputCols with HasPredictionCol {
  final val logLikelihood = new BooleanParam(this, "logLikelihood", "log-likelihood distance (else Euclidean)")
  setDefault(logLikelihood -> true)

  def setInputCols(value: Array[String]): this.type = set(inputCols, value)
  def setPredictionCol(value: String): this.type = set(predictionCol, value)
  def setLogLikelihood(value: Boolean): this.type = set(logLikelihood, value)

  protected def withPrediction(schema: StructType): StructType = {
    SchemaUtils.checkColumnType(schema, $(inputCols).head, new VectorUDT)
    SchemaUtils.appendColumn(schema, $(predictionCol), IntegerType)
  }
}

class TwoStepCluster(override val uid: String) extends Estimator[TwoStepClusterModel] with TwoStepParams with Logging {

  def this() = this(Identifiable.randomUID("TwoStepCluster"))

  final val auto = new BooleanParam(this, "auto", "whether the number of clusters is chosen")
  final val numClusters = new IntParam(this, "numClusters", "number of clusters")
  final val verbose = new BooleanParam(this, "verbose", "whether the steps are logged")
  setDefault(auto -> false, numClusters -> 3, verbose -> false)

  def setAuto(value: Boolean): this.type = set(auto, value)
  def setNumClusters(value: Int): this.type = set(numClusters, value)
  def setVerbose(value: Boolean): this.type = set(verbose, value)

  override def fit(dataset: Dataset[_]): TwoStepClusterModel = {
    transformSchema(dataset.schema, logging = true)
    val data = dataset.select(col(quote($(inputCols).head))).toDF()
    val summary = ClusterSupport.vectors(data).map(CF.of).reduce(_ + _)
    val delta = summary.variance
    val distance = new TwoStepDistance($(logLikelihood), delta)
    val entries = TwoStepOperator.preCluster(data.toLocalIterator().asScala.map(_.getAs[Vector](0).toArray), distance)
    val clusters = TwoStepOperator.merge(entries, if ($(auto)) 0 else $(numClusters), distance, delta, summary.n)
    if ($(verbose)) logInfo(s"two-step: ${entries.length} pre-clusters, ${clusters.length} clusters")
    copyValues(new TwoStepClusterModel(uid, clusters, delta).setParent(this))
  }

  override def transformSchema(schema: StructType): StructType = withPrediction(schema)

  override def copy(extra: ParamMap): TwoStepCluster = defaultCopy(extra)
}

/** Two-step model: a row belongs to the nearest cluster by the distance of the clustering. */
class TwoStepClusterModel(override val uid: String, val clusters: Array[CF], val delta: Array[Double])
  extends Model[TwoStepClusterModel] with TwoStepParams with MLWritable {

  override def transform(dataset: Dataset[_]): DataFrame = {
    transformSchema(dataset.schema, logging = true)
    val cs = clusters
    val distance = new TwoStepDistance($(logLikelihood), delta)
    val assign = udf { v: Vector =>
      val one = CF.of(v.toArray)
      cs.indices.minBy(j => distance(cs(j), one))
    }
    dataset.withColumn($(predictionCol), assign(col(quote($(inputCols).head))))
  }

  override def transformSchema(schema: StructType): StructType = withPrediction(schema)

  override def copy(extra: ParamMap): TwoStepClusterModel =
    copyValues(new TwoStepClusterModel(uid, clusters, delta), extra).setParent(parent)

  override def write: MLWriter = new DataWriter(this, ("delta" -> delta.toSeq) ~ ("clusters" -> clusters.toSeq.map(c =>
    ("n" -> c.n) ~ ("ls" -> c.ls.toSeq) ~ ("ss" -> c.ss.toSeq))))
}

object TwoStepClusterModel extends MLReadable[TwoStepClusterModel] {
  override def read: MLReader[TwoStepClusterModel] = new DataReader(classOf[TwoStepClusterModel], (uid, data: JValue, _) => {
    implicit val formats: DefaultFormats.type = DefaultFormats
    val clusters = (data \ "clusters").children.map(c =>
      CF((c \ "n").extract[Double], (c \ "ls").extract[Seq[Double]].toArray, (c \ "ss").extract[Seq[Double]].toArray)).toArray
    new TwoStepClusterModel(uid, clusters, (data \ "delta").extract[Seq[Double]].toArray)
  })
}
