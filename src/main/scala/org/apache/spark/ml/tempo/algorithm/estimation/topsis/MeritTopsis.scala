package org.apache.spark.ml.tempo.algorithm.estimation.topsis

import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.tempo.algorithm.estimation.{EvaluationParams, Indicators, MapParam}
import org.apache.spark.ml.tempo.support.OperatorSupport.quote
import org.apache.spark.ml.tempo.support.{DataReader, DataWriter}
import org.apache.spark.ml.util._
import org.apache.spark.ml.{Estimator, Model}
import org.apache.spark.sql.functions.{array, col, max, min, sqrt, sum, udf}
import org.apache.spark.sql.types.{DoubleType, StructType}
import org.apache.spark.sql.{DataFrame, Dataset}
import org.json4s.DefaultFormats
import org.json4s.JsonDSL._

trait MeritTopsisParams extends EvaluationParams {
  final val factor = new MapParam[String](this, "factor", "indicator column -> direction (positive or negative)")
  final val weight = new MapParam[Double](this, "weight", "indicator column -> weight")
  setDefault(factor -> Map.empty[String, String], weight -> Map.empty[String, Double], predictionCol -> "prediction")

  def setFactor(value: Map[String, String]): this.type = set(factor, value)
  def setWeight(value: Map[String, Double]): this.type = set(weight, value)
}

/**
  * TOPSIS: each indicator is vector-normalized (x / sqrt(sum x^2)) and weighted; the score of an
  * object is its closeness to the ideal solution, d- / (d+ + d-), where d+ and d- are its Euclidean
  * distances to the best and the worst value of each indicator (the maximum of a positive, the
  * minimum of a negative indicator, and conversely).
  */
class MeritTopsis(override val uid: String) extends Estimator[MeritTopsisModel] with MeritTopsisParams
  with DefaultParamsWritable {

  def this() = this(Identifiable.randomUID("MeritTopsis"))

  override def fit(dataset: Dataset[_]): MeritTopsisModel = {
    val factors = $(factor).keys.toArray
    val r = dataset.toDF().select(factors.flatMap { f =>
      val x = col(quote(f)).cast(DoubleType)
      Seq(sqrt(sum(x * x)), max(x), min(x))
    }: _*).head
    val total = factors.map($(weight)).sum
    val weights = factors.map(f => $(weight)(f) / total)
    val norms = factors.indices.map(j => if (r.getDouble(3 * j) > 0) r.getDouble(3 * j) else 1.0).toArray
    val positive = factors.map(f => Indicators.isPositive($(factor)(f)))
    def ideal(best: Boolean) = factors.indices.map { j =>
      weights(j) * r.getDouble(3 * j + (if (positive(j) == best) 1 else 2)) / norms(j)
    }.toArray
    copyValues(new MeritTopsisModel(uid, factors, weights, norms, ideal(true), ideal(false)).setParent(this))
  }

  override def transformSchema(schema: StructType): StructType = withPrediction(schema)

  override def copy(extra: ParamMap): MeritTopsis = defaultCopy(extra)
}

object MeritTopsis extends DefaultParamsReadable[MeritTopsis]

class MeritTopsisModel(override val uid: String, val factors: Array[String], val weights: Array[Double],
                       val norms: Array[Double], val best: Array[Double], val worst: Array[Double])
  extends Model[MeritTopsisModel] with MeritTopsisParams with MLWritable {

  override def transform(dataset: Dataset[_]): DataFrame = {
    val (w, n, b, z) = (weights, norms, best, worst)
    val closeness = udf { xs: Seq[Double] =>
      val v = xs.indices.map(j => w(j) * xs(j) / n(j))
      val dPlus = math.sqrt(v.indices.map(j => math.pow(v(j) - b(j), 2)).sum)
      val dMinus = math.sqrt(v.indices.map(j => math.pow(v(j) - z(j), 2)).sum)
      if (dPlus + dMinus == 0) 0.0 else dMinus / (dPlus + dMinus)
    }
    dataset.toDF().withColumn($(predictionCol), closeness(array(factors.map(f => col(quote(f)).cast(DoubleType)): _*)))
  }

  override def transformSchema(schema: StructType): StructType = withPrediction(schema)

  override def copy(extra: ParamMap): MeritTopsisModel =
    copyValues(new MeritTopsisModel(uid, factors, weights, norms, best, worst), extra).setParent(parent)

  override def write: MLWriter = new DataWriter(this, ("factors" -> factors.toSeq) ~ ("weights" -> weights.toSeq) ~
    ("norms" -> norms.toSeq) ~ ("best" -> best.toSeq) ~ ("worst" -> worst.toSeq))
}

object MeritTopsisModel extends MLReadable[MeritTopsisModel] {
  override def read: MLReader[MeritTopsisModel] = new DataReader(classOf[MeritTopsisModel], (uid, data, _) => {
    implicit val formats: DefaultFormats.type = DefaultFormats
    def d(k: String) = (data \ k).extract[Array[Double]]
    new MeritTopsisModel(uid, (data \ "factors").extract[Array[String]], d("weights"), d("norms"), d("best"), d("worst"))
  })
}
