package org.apache.spark.ml.tempo.algorithm.estimation

import org.apache.spark.ml.param._
import org.apache.spark.ml.param.shared.HasPredictionCol
import org.apache.spark.ml.tempo.support.OperatorSupport.quote
import org.apache.spark.sql.functions.{col, lit, max, min}
import org.apache.spark.sql.types.{DoubleType, StructField, StructType}
import org.apache.spark.sql.{Column, DataFrame}
import org.json4s.DefaultFormats
import org.json4s.jackson.JsonMethods.parse
import org.json4s.jackson.Serialization

/** A Param holding a map keyed by column name, saved as a JSON object. */
class MapParam[V: Manifest](parent: Params, name: String, doc: String) extends Param[Map[String, V]](parent, name, doc) {
  override def jsonEncode(value: Map[String, V]): String = Serialization.write(value)(DefaultFormats)

  override def jsonDecode(json: String): Map[String, V] = {
    implicit val formats: DefaultFormats.type = DefaultFormats
    parse(json).extract[Map[String, V]]
  }
}

/** What the comprehensive evaluation operators share: the indicator columns, the object evaluated, the score column. */
trait EvaluationParams extends Params with HasPredictionCol {
  final val featureCols = new StringArrayParam(this, "featureCols", "columns of the data")
  final val evalObj = new Param[String](this, "evalObj", "column naming the object evaluated")
  setDefault(featureCols -> Array.empty[String], evalObj -> "")

  def setFeatureCols(value: Array[String]): this.type = set(featureCols, value)
  def setEvalObj(value: String): this.type = set(evalObj, value)
  def setPredictionCol(value: String): this.type = set(predictionCol, value)

  def getFeatureCols: Array[String] = $(featureCols)
  def getEvalObj: String = $(evalObj)

  protected def withPrediction(schema: StructType): StructType =
    StructType(schema.fields.filter(_.name != $(predictionCol)) :+ StructField($(predictionCol), DoubleType))
}

/** Min-max scaling of the indicators into [normalMinValue, normalMaxValue] (entropy weight, AHP). */
trait NormalizeParams extends Params {
  final val isNormalized = new BooleanParam(this, "isNormalized", "whether the indicators are scaled into [normalMinValue, normalMaxValue]")
  final val normalMinValue = new DoubleParam(this, "normalMinValue", "lower bound of the scaled indicators")
  final val normalMaxValue = new DoubleParam(this, "normalMaxValue", "upper bound of the scaled indicators")
  setDefault(isNormalized -> false, normalMinValue -> 0.0, normalMaxValue -> 10.0)

  def setIsNormalized(value: Boolean): this.type = set(isNormalized, value)
  def setNormalMinValue(value: Double): this.type = set(normalMinValue, value)
  def setNormalMaxValue(value: Double): this.type = set(normalMaxValue, value)
}

object Indicators {

  /**
    * Direction of an indicator as the designer gives it: a number (> 0 positive, the more the
    * better; 0 or less negative) or a word ("negative", "cost", "min", "负向", "逆向", "反向").
    */
  def isPositive(direction: String): Boolean = {
    val d = if (direction == null) "" else direction.trim.toLowerCase
    scala.util.Try(d.toDouble > 0).getOrElse(
      !Seq("neg", "cost", "min", "负", "逆", "反").exists(d.startsWith))
  }

  /** Minimum and maximum of each column, as Double. */
  def ranges(df: DataFrame, cols: Seq[String]): Seq[(Double, Double)] = {
    val r = df.select(cols.flatMap(c => Seq(min(col(quote(c)).cast(DoubleType)), max(col(quote(c)).cast(DoubleType)))): _*).head
    cols.indices.map(i => (r.getDouble(2 * i), r.getDouble(2 * i + 1)))
  }

  /**
    * An indicator made comparable: normalized, (x - min) / (max - min) (reversed for a negative
    * indicator) scaled into [lo, hi]; else the value itself, mirrored within [min, max] for a
    * negative indicator, so that more is better either way.
    */
  def scaled(c: String, range: (Double, Double), positive: Boolean, normalized: Boolean, lo: Double, hi: Double): Column = {
    val (mn, mx) = range
    val x = col(quote(c)).cast(DoubleType)
    if (normalized) {
      val t = if (mx > mn) (x - mn) / (mx - mn) else lit(1.0)
      (if (positive) t else lit(1.0) - t) * (hi - lo) + lo
    } else if (positive) x else lit(mx + mn) - x
  }
}
