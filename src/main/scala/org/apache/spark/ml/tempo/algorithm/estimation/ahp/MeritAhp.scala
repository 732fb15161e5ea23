package org.apache.spark.ml.tempo.algorithm.estimation.ahp

import org.apache.spark.ml.param.{ParamMap, StringArrayParam}
import org.apache.spark.ml.tempo.algorithm.estimation.{EvaluationParams, Indicators, MapParam, NormalizeParams}
import org.apache.spark.ml.tempo.support.{DataReader, DataWriter}
import org.apache.spark.ml.util._
import org.apache.spark.ml.{Estimator, Model}
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.{DataFrame, Dataset}
import org.json4s.DefaultFormats
import org.json4s.JsonDSL._

trait MeritAhpParams extends EvaluationParams with NormalizeParams {
  final val factor = new StringArrayParam(this, "factor", "indicator columns")
  final val weight = new MapParam[Double](this, "weight", "indicator column -> weight from the judgement of the hierarchy")
  final val direction = new MapParam[Int](this, "direction", "indicator column -> direction (> 0 positive)")
  setDefault(factor -> Array.empty[String], weight -> Map.empty[String, Double], direction -> Map.empty[String, Int],
    predictionCol -> "prediction")

  def setFactor(value: Array[String]): this.type = set(factor, value)
  def setWeight(value: Map[String, Double]): this.type = set(weight, value)
  def setDirection(value: Map[String, Int]): this.type = set(direction, value)
}

/**
  * AHP evaluation: the indicator weights of the hierarchy are normalized to sum 1, and the score of
  * an object is the weighted sum of its indicators (scaled and turned by direction, see
  * [[Indicators.scaled]]).
  */
class MeritAhp(override val uid: String) extends Estimator[MeritAhpModel] with MeritAhpParams with DefaultParamsWritable {

  def this() = this(Identifiable.randomUID("MeritAhp"))

  override def fit(dataset: Dataset[_]): MeritAhpModel = {
    val total = $(factor).map($(weight)).sum
    val ranges = Indicators.ranges(dataset.toDF(), $(factor))
    copyValues(new MeritAhpModel(uid, $(factor).map($(weight)(_) / total), ranges.map(_._1).toArray,
      ranges.map(_._2).toArray).setParent(this))
  }

  override def transformSchema(schema: StructType): StructType = withPrediction(schema)

  override def copy(extra: ParamMap): MeritAhp = defaultCopy(extra)
}

object MeritAhp extends DefaultParamsReadable[MeritAhp]

/** `weights` (summing to 1) are in the order of the factor columns. */
class MeritAhpModel(override val uid: String, val weights: Array[Double], val mins: Array[Double], val maxs: Array[Double])
  extends Model[MeritAhpModel] with MeritAhpParams with MLWritable {

  override def transform(dataset: Dataset[_]): DataFrame = {
    val score = $(factor).indices.map { j =>
      Indicators.scaled($(factor)(j), (mins(j), maxs(j)), $(direction).getOrElse($(factor)(j), 1) > 0,
        $(isNormalized), $(normalMinValue), $(normalMaxValue)) * weights(j)
    }.reduce(_ + _)
    dataset.toDF().withColumn($(predictionCol), score)
  }

  override def transformSchema(schema: StructType): StructType = withPrediction(schema)

  override def copy(extra: ParamMap): MeritAhpModel =
    copyValues(new MeritAhpModel(uid, weights, mins, maxs), extra).setParent(parent)

  override def write: MLWriter =
    new DataWriter(this, ("weights" -> weights.toSeq) ~ ("mins" -> mins.toSeq) ~ ("maxs" -> maxs.toSeq))
}

object MeritAhpModel extends MLReadable[MeritAhpModel] {
  override def read: MLReader[MeritAhpModel] = new DataReader(classOf[MeritAhpModel], (uid, data, _) => {
    implicit val formats: DefaultFormats.type = DefaultFormats
    def d(k: String) = (data \ k).extract[Array[Double]]
    new MeritAhpModel(uid, d("weights"), d("mins"), d("maxs"))
  })
}
