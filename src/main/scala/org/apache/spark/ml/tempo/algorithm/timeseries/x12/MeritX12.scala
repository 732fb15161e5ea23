package org.apache.spark.ml.tempo.algorithm.timeseries.x12

import org.apache.spark.ml.param.shared.HasPredictionCol
import org.apache.spark.ml.param.{Param, ParamMap}
import org.apache.spark.ml.tempo.algorithm.timeseries.arima.{ArimaCore, ArimaFit, ArimaOrder}
import org.apache.spark.ml.tempo.algorithm.timeseries.seasonresolve.{DecomposeParams, Decompose}
import org.apache.spark.ml.tempo.algorithm.timeseries.{TimeAxis, TsFrame, TsPersist, TsStats}
import org.apache.spark.ml.util.{Identifiable, MLReadable, MLReader, MLWritable, MLWriter}
import org.apache.spark.ml.{Estimator, Model}
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.{DataFrame, Dataset}

trait X12Params extends DecomposeParams with HasPredictionCol {
  final val forecastLag = new Param[String](this, "forecastLag", "number of points forecast (and filtered) after the series")
  final val seasonalma = new Param[String](this, "seasonalma", "final seasonal filter: 3x3, 3x5, 3x9 ... or stable (empty: 3x5)")
  final val trendma = new Param[String](this, "trendma", "Henderson trend filter length (empty: period + 1, odd)")
  setDefault(forecastLag -> "0", seasonalma -> "", trendma -> "")

  def setForecastLag(value: String): this.type = set(forecastLag, value)
  def setSeasonalma(value: String): this.type = set(seasonalma, value)
  def setTrendma(value: String): this.type = set(trendma, value)

  def horizon: Int = if ($(forecastLag) == null || $(forecastLag).trim.isEmpty) 0 else $(forecastLag).trim.toInt
}

/**
  * X-12 style seasonal adjustment: the series is extended by the backcasts and forecasts of the
  * airline model ARIMA(0,1,1)(0,1,1) (on logarithms when multiplicative), then the X-11 filters run twice:
  * centred moving average trend, 3x3 seasonal filter, Henderson trend of the adjusted series,
  * final seasonal filter, Henderson trend again; the filters use the points there are at the ends.
  * Output: season, trend, irregular and prediction (trend and season; the forecast on forecast rows).
  */
class MeritX12(override val uid: String) extends Estimator[MeritX12Model] with X12Params {

  def this() = this(Identifiable.randomUID("MeritX12"))

  override def fit(ds: Dataset[_]): MeritX12Model = {
    val x = TsFrame.series(ds, $(featuresCol))
    val m = periodValue
    if (m < 2 || x.length < 2 * m) throw TimeAxis.tooFewRows(x.length, 2 * math.max(m, 2))
    Decompose.checkPositive(x, multiplicative, $(featuresCol))
    val airline = ArimaCore.fit(X11.scale(x, multiplicative), ArimaOrder(0, 1, 1, 0, 1, 1, m), intercept = false)._1
    val model = copyValues(new MeritX12Model(uid, X12State(airline.theta, airline.stheta, Array.empty, Array.empty)))
    val irregular = model.components(x)._4.take(x.length)
    val nl = TsStats.lags(x.length)
    copyValues(new MeritX12Model(uid, model.state.copy(acf = TsStats.acf(irregular, nl), pcf = TsStats.pacf(irregular, nl)))
      .setParent(this))
  }

  override def transformSchema(schema: StructType): StructType = decomposedSchema(schema)

  override def copy(extra: ParamMap): MeritX12 = defaultCopy(extra)
}

case class X12State(theta: Array[Double], stheta: Array[Double], acf: Array[Double], pcf: Array[Double])

class MeritX12Model(override val uid: String, val state: X12State) extends Model[MeritX12Model] with X12Params with MLWritable {

  /** Autocorrelations and partial autocorrelations of the irregular part, lags 1.. */
  def acf: Array[Double] = state.acf
  def pcf: Array[Double] = state.pcf

  /**
    * (series with `horizon` forecasts, season, trend, irregular). The filters run on the series
    * extended by backcasts and forecasts far enough for the filters to be symmetric on it.
    */
  private[x12] def components(x: Array[Double]): (Array[Double], Array[Double], Array[Double], Array[Double]) = {
    val m = periodValue
    val mul = multiplicative
    val henderson = X11.henderson(X11.trendLength($(trendma), m))
    val seasonal = X11.seasonalWeights($(seasonalma))
    // how far the ends of the series reach into the filtered values: the centred average, the two
    // seasonal filters (3x3 first) and the two Henderson filters
    val extra = m + 2 * m + seasonal.map(_.length / 2).getOrElse(0) * m + henderson.length
    val airline = ArimaFit(ArimaOrder(0, 1, 1, 0, 1, 1, m), Array.empty, state.theta, Array.empty, state.stheta, 0.0)
    val z = X11.scale(x, mul)
    def unscale(v: Array[Double]) = if (mul) v.map(math.exp) else v
    val ahead = unscale(airline.predict(z, math.max(horizon, extra)).drop(x.length))
    val back = unscale(airline.predict(z.reverse, extra).drop(x.length).reverse)
    val (s, t, i) = X11.decompose(back ++ x ++ ahead, m, mul, seasonal, henderson)
    def kept(v: Array[Double]) = v.slice(extra, extra + x.length + horizon)
    (x ++ ahead.take(horizon), kept(s), kept(t), kept(i))
  }

  override def transform(ds: Dataset[_]): DataFrame = {
    transformSchema(ds.schema, logging = true)
    val x = TsFrame.series(ds, $(featuresCol))
    val (ext, s, t, i) = components(x)
    val prediction = ext.indices.map(k => if (k < x.length) Decompose.join(t(k), s(k), multiplicative) else ext(k)).toArray
    TsFrame.output(ds, TsFrame.TIME, TimeAxis.periodLabels($(startDate), periodValue, ext.length),
      componentNames.zip(Seq(s, t, i, prediction)))
  }

  override def transformSchema(schema: StructType): StructType = decomposedSchema(schema)

  override def copy(extra: ParamMap): MeritX12Model = copyValues(new MeritX12Model(uid, state), extra).setParent(parent)

  override def write: MLWriter = TsPersist.writer(this, state)
}

object MeritX12Model extends MLReadable[MeritX12Model] {
  override def read: MLReader[MeritX12Model] =
    TsPersist.reader[MeritX12Model, X12State](classOf[MeritX12Model], (uid, s) => new MeritX12Model(uid, s))
}

/** The X-11 filters. */
object X11 {

  def scale(x: Array[Double], mul: Boolean): Array[Double] = if (mul) x.map(math.log) else x

  /** Henderson weights of `n` (odd) terms. */
  def henderson(n: Int): Array[Double] = {
    val p = n / 2
    val m = p + 2.0
    val den = 8 * m * (m * m - 1) * (4 * m * m - 1) * (4 * m * m - 9) * (4 * m * m - 25)
    Array.tabulate(2 * p + 1) { k =>
      val j = (k - p).toDouble
      315 * ((m - 1) * (m - 1) - j * j) * (m * m - j * j) * ((m + 1) * (m + 1) - j * j) * (3 * m * m - 16 - 11 * j * j) / den
    }
  }

  def trendLength(trendma: String, period: Int): Int = {
    val given = "\\d+".r.findFirstIn(if (trendma == null) "" else trendma).map(_.toInt)
    val n = given.getOrElse(period + 1)
    if (n % 2 == 0) n + 1 else math.max(3, n)
  }

  /** Weights of a p x q seasonal moving average ("3x5"), None for "stable" (the mean of all years). */
  def seasonalWeights(spec: String): Option[Array[Double]] = {
    val s = if (spec == null) "" else spec.trim.toLowerCase
    if (s.startsWith("stable")) None
    else {
      val pq = "(\\d+)\\s*[x*]\\s*(\\d+)".r.findFirstMatchIn(s).map(g => (g.group(1).toInt, g.group(2).toInt)).getOrElse((3, 5))
      Some(convolve(uniform(pq._1), uniform(pq._2)))
    }
  }

  private def uniform(k: Int): Array[Double] = Array.fill(math.max(1, k))(1.0 / math.max(1, k))

  private def convolve(a: Array[Double], b: Array[Double]): Array[Double] = ArimaCore.polyMul(a, b)

  /** Smoothing of each season position across the years. */
  def seasonal(si: Array[Double], m: Int, w: Option[Array[Double]]): Array[Double] = {
    val out = new Array[Double](si.length)
    for (j <- 0 until m) {
      val idx = si.indices.filter(_ % m == j)
      val values = idx.map(si).toArray
      val smooth = w match {
        case Some(weights) => Decompose.truncated(values, weights)
        case None => Array.fill(values.length)(TsStats.mean(values))
      }
      idx.zip(smooth).foreach { case (t, v) => out(t) = v }
    }
    out
  }

  /** (season, trend, irregular) */
  def decompose(y: Array[Double], m: Int, mul: Boolean, finalSeasonal: Option[Array[Double]],
                trend: Array[Double]): (Array[Double], Array[Double], Array[Double]) = {
    def remove(a: Array[Double], b: Array[Double]) = a.indices.map(t => Decompose.remove(a(t), b(t), mul)).toArray
    val centred = Decompose.centredWeights(m)
    def normalise(s: Array[Double]) = remove(s, Decompose.truncated(s, centred))
    val t1 = Decompose.truncated(y, centred)
    val s1 = normalise(seasonal(remove(y, t1), m, Some(convolve(uniform(3), uniform(3)))))
    val t2 = Decompose.truncated(remove(y, s1), trend)
    val s2 = normalise(seasonal(remove(y, t2), m, finalSeasonal))
    val adjusted = remove(y, s2)
    val t3 = Decompose.truncated(adjusted, trend)
    (s2, t3, remove(adjusted, t3))
  }
}
