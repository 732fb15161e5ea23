package org.apache.spark.ml.tempo.algorithm.estimation.comprehensiveevaluation

import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.tempo.algorithm.estimation.{EvaluationParams, Indicators, MapParam, NormalizeParams}
import org.apache.spark.ml.tempo.support.{DataReader, DataWriter}
import org.apache.spark.ml.util._
import org.apache.spark.ml.{Estimator, Model}
import org.apache.spark.sql.functions
import org.apache.spark.sql.functions.{count, sum, when}
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.{Column, DataFrame, Dataset}
import org.json4s.DefaultFormats
import org.json4s.JsonDSL._

trait EntropyEvaluationParams extends EvaluationParams with NormalizeParams {
  final val factor = new MapParam[String](this, "factor", "indicator column -> direction (positive or negative)")
  setDefault(factor -> Map.empty[String, String], predictionCol -> "prediction")

  def setFactor(value: Map[String, String]): this.type = set(factor, value)

  protected def scaledCols(ranges: Seq[(Double, Double)]): Seq[Column] = $(featureCols).indices.map { j =>
    val f = $(featureCols)(j)
    Indicators.scaled(f, ranges(j), Indicators.isPositive($(factor).getOrElse(f, "1")), $(isNormalized),
      $(normalMinValue), $(normalMaxValue))
  }
}

/**
  * Entropy weight method: with p_ij = x_ij / sum_i x_ij of the (scaled) indicators, the entropy of
  * indicator j is e_j = -sum_i p_ij ln p_ij / ln n; its weight is (1 - e_j) / sum_k (1 - e_k), and
  * the score of an object the weighted sum of its scaled indicators.
  */
class EntropyEvaluation(override val uid: String) extends Estimator[EntropyEvaluationModel]
  with EntropyEvaluationParams with DefaultParamsWritable {

  def this() = this(Identifiable.randomUID("EntropyEvaluation"))

  override def fit(dataset: Dataset[_]): EntropyEvaluationModel = {
    val df = dataset.toDF()
    val ranges = Indicators.ranges(df, $(featureCols))
    val x = scaledCols(ranges)
    val r = df.select(count("*") +: x.flatMap(c => Seq(sum(c), sum(when(c > 0, c * functions.log(c)).otherwise(0.0)))): _*).head
    val lnN = math.log(r.getLong(0).toDouble)
    val diversity = x.indices.map { j =>
      val (s, sxlnx) = (r.getDouble(1 + 2 * j), r.getDouble(2 + 2 * j))
      1.0 + (sxlnx / s - math.log(s)) / lnN
    }
    val weights = diversity.map(_ / diversity.sum).toArray
    copyValues(new EntropyEvaluationModel(uid, weights, ranges.map(_._1).toArray, ranges.map(_._2).toArray).setParent(this))
  }

  override def transformSchema(schema: StructType): StructType = withPrediction(schema)

  override def copy(extra: ParamMap): EntropyEvaluation = defaultCopy(extra)
}

object EntropyEvaluation extends DefaultParamsReadable[EntropyEvaluation]

/** `weights` are in the order of the feature columns; mins and maxs are those of the training data. */
class EntropyEvaluationModel(override val uid: String, val weights: Array[Double], val mins: Array[Double],
                             val maxs: Array[Double])
  extends Model[EntropyEvaluationModel] with EntropyEvaluationParams with MLWritable {

  override def transform(dataset: Dataset[_]): DataFrame = {
    val score = scaledCols(mins.zip(maxs)).zip(weights).map { case (c, w) => c * w }.reduce(_ + _)
    dataset.toDF().withColumn($(predictionCol), score)
  }

  override def transformSchema(schema: StructType): StructType = withPrediction(schema)

  override def copy(extra: ParamMap): EntropyEvaluationModel =
    copyValues(new EntropyEvaluationModel(uid, weights, mins, maxs), extra).setParent(parent)

  override def write: MLWriter =
    new DataWriter(this, ("weights" -> weights.toSeq) ~ ("mins" -> mins.toSeq) ~ ("maxs" -> maxs.toSeq))
}

object EntropyEvaluationModel extends MLReadable[EntropyEvaluationModel] {
  override def read: MLReader[EntropyEvaluationModel] = new DataReader(classOf[EntropyEvaluationModel], (uid, data, _) => {
    implicit val formats: DefaultFormats.type = DefaultFormats
    def d(k: String) = (data \ k).extract[Array[Double]]
    new EntropyEvaluationModel(uid, d("weights"), d("mins"), d("maxs"))
  })
}
