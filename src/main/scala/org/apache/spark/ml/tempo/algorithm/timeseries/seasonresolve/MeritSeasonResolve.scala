package org.apache.spark.ml.tempo.algorithm.timeseries.seasonresolve

import org.apache.spark.ml.param.{Param, ParamMap}
import org.apache.spark.ml.tempo.algorithm.timeseries.{HasSeriesCol, TimeAxis, TsFrame, TsPersist, TsStats}
import org.apache.spark.ml.util.{Identifiable, MLReadable, MLReader, MLWritable, MLWriter}
import org.apache.spark.ml.{Estimator, Model}
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.{DataFrame, Dataset}

/** Parameters of the seasonal decompositions (also used by X-12). */
trait DecomposeParams extends HasSeriesCol {
  final val period = new Param[String](this, "period", "points per year (season length)")
  final val resolveType = new Param[String](this, "resolveType", "add (x = T + S + I) or mul (x = T * S * I)")
  final val startDate = new Param[String](this, "startDate", "year and sub-period of the first point, e.g. 2005.01")
  setDefault(period -> "4", resolveType -> "add", startDate -> "2005.01")

  def setPeriod(value: String): this.type = set(period, value)
  def setResolveType(value: String): this.type = set(resolveType, value)
  def setStartDate(value: String): this.type = set(startDate, value)

  def periodValue: Int = $(period).trim.toInt

  def multiplicative: Boolean = $(resolveType) != null && $(resolveType).trim.toLowerCase.startsWith("mul")

  def componentNames: Seq[String] = Seq("_season", "_trend", "_irregular", "_prediction").map($(featuresCol) + _)

  def decomposedSchema(schema: StructType): StructType = TsFrame.outputSchema(schema, TsFrame.TIME, componentNames)
}

/**
  * Classical seasonal decomposition: the trend is the centred moving average over one period
  * (2 x period when the period is even), carried to both ends by the least-squares line through it;
  * the season of each position is the mean of the detrended values there, centred (sum 0, or mean 1
  * when multiplicative); the irregular part is what remains, the prediction trend and season.
  */
class MeritSeasonResolve(override val uid: String) extends Estimator[MeritSeasonResolveModel] with DecomposeParams {

  def this() = this(Identifiable.randomUID("MeritSeasonResolve"))

  override def fit(ds: Dataset[_]): MeritSeasonResolveModel = {
    val x = TsFrame.series(ds, $(featuresCol))
    val m = periodValue
    if (m < 2 || x.length < 2 * m) throw TimeAxis.tooFewRows(x.length, 2 * math.max(m, 2))
    Decompose.checkPositive(x, multiplicative, $(featuresCol))
    val trend = Decompose.trend(x, m)
    val detrended = x.indices.map(t => Decompose.remove(x(t), trend(t), multiplicative)).toArray
    val raw = Array.tabulate(m)(j => TsStats.mean(detrended.indices.filter(_ % m == j).map(detrended).toArray))
    val centre = TsStats.mean(raw)
    val season = raw.map(Decompose.remove(_, centre, multiplicative))
    copyValues(new MeritSeasonResolveModel(uid, season).setParent(this))
  }

  override def transformSchema(schema: StructType): StructType = decomposedSchema(schema)

  override def copy(extra: ParamMap): MeritSeasonResolve = defaultCopy(extra)
}

class MeritSeasonResolveModel(override val uid: String, val season: Array[Double])
  extends Model[MeritSeasonResolveModel] with DecomposeParams with MLWritable {

  override def transform(ds: Dataset[_]): DataFrame = {
    transformSchema(ds.schema, logging = true)
    val x = TsFrame.series(ds, $(featuresCol))
    val mul = multiplicative
    val trend = Decompose.trend(x, season.length)
    val s = x.indices.map(t => season(t % season.length)).toArray
    val fitted = x.indices.map(t => Decompose.join(trend(t), s(t), mul)).toArray
    val irregular = x.indices.map(t => Decompose.remove(x(t), fitted(t), mul)).toArray
    TsFrame.output(ds, TsFrame.TIME, TimeAxis.periodLabels($(startDate), season.length, x.length),
      componentNames.zip(Seq(s, trend, irregular, fitted)))
  }

  override def transformSchema(schema: StructType): StructType = decomposedSchema(schema)

  override def copy(extra: ParamMap): MeritSeasonResolveModel =
    copyValues(new MeritSeasonResolveModel(uid, season), extra).setParent(parent)

  override def write: MLWriter = TsPersist.writer(this, SeasonState(season))
}

case class SeasonState(season: Array[Double])

object MeritSeasonResolveModel extends MLReadable[MeritSeasonResolveModel] {
  override def read: MLReader[MeritSeasonResolveModel] = TsPersist.reader[MeritSeasonResolveModel, SeasonState](
    classOf[MeritSeasonResolveModel], (uid, s) => new MeritSeasonResolveModel(uid, s.season))
}

/** Filters of the decompositions (classical and X-11). */
object Decompose {

  def remove(x: Double, part: Double, mul: Boolean): Double = if (mul) x / part else x - part

  def join(a: Double, b: Double, mul: Boolean): Double = if (mul) a * b else a + b

  def checkPositive(x: Array[Double], mul: Boolean, colName: String): Unit =
    if (mul && x.exists(_ <= 0)) {
      val e = new com.valdarex.tempo.exception.mine.algorithm.ValueException("", "ALG-V012")
      e.putCustomMessage("colName", colName)
      throw e
    }

  /** Weights of the centred moving average over one period (2 x m for even m). */
  def centredWeights(m: Int): Array[Double] =
    if (m % 2 == 1) Array.fill(m)(1.0 / m)
    else Array.tabulate(m + 1)(i => if (i == 0 || i == m) 0.5 / m else 1.0 / m)

  /** The symmetric filter `w` where it fits, NaN at the ends. */
  def filter(x: Array[Double], w: Array[Double]): Array[Double] = {
    val k = w.length / 2
    Array.tabulate(x.length)(t => if (t < k || t + k >= x.length) Double.NaN else w.indices.map(i => w(i) * x(t - k + i)).sum)
  }

  /** The symmetric filter `w`, near the ends on the points there are, weights rescaled to sum 1. */
  def truncated(x: Array[Double], w: Array[Double]): Array[Double] = {
    val k = w.length / 2
    Array.tabulate(x.length) { t =>
      val used = w.indices.filter(i => t - k + i >= 0 && t - k + i < x.length)
      used.map(i => w(i) * x(t - k + i)).sum / used.map(w(_)).sum
    }
  }

  /** Centred moving average trend, extended to the ends along its least-squares line. */
  def trend(x: Array[Double], m: Int): Array[Double] = {
    val cma = filter(x, centredWeights(m))
    val known = cma.indices.filterNot(t => cma(t).isNaN)
    val line = TsStats.ols(known.map(t => Array(1.0, t.toDouble)).toArray, known.map(cma).toArray).beta
    cma.indices.map(t => if (cma(t).isNaN) line(0) + line(1) * t else cma(t)).toArray
  }
}
