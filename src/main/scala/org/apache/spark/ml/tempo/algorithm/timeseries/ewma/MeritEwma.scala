package org.apache.spark.ml.tempo.algorithm.timeseries.ewma

import org.apache.spark.ml.param.{BooleanParam, DoubleArrayParam, IntParam, Param, ParamMap}
import org.apache.spark.ml.tempo.algorithm.timeseries.{TimeAxis, TsEstimator, TsModel, TsParams, TsPersist, TsStats}
import org.apache.spark.ml.util.{Identifiable, MLReadable, MLReader, MLWriter}
import org.apache.spark.sql.Dataset

trait EwmaParams extends TsParams {
  final val paramS = new DoubleArrayParam(this, "paramS", "smoothing factors alpha, beta, gamma")
  final val ewtype = new Param[String](this, "ewtype", "single, double (Holt) or triangle (Holt-Winters)")
  final val isauto = new BooleanParam(this, "isauto", "whether the factors are chosen by least squares")
  final val period = new IntParam(this, "period", "season length of triangle smoothing")
  setDefault(paramS -> Array(0.5, 0.5, 0.5), ewtype -> "single", isauto -> false, period -> 4)

  def setParamS(value: Array[Double]): this.type = set(paramS, value)
  def setEwtype(value: String): this.type = set(ewtype, value)
  def setIsauto(value: Boolean): this.type = set(isauto, value)
  def setPeriod(value: Int): this.type = set(period, value)
  def setNFuture(value: Int): this.type = setForecastLag(value)

  def getEwmaType(): String = $(ewtype)
  def getIsauto(): Boolean = $(isauto)
  def getPeriod(): Int = $(period)

  /** How many factors the smoothing type uses. */
  protected def factorCount: Int = $(ewtype) match {
    case "single" => 1
    case "double" => 2
    case "triangle" => 3
    case _ => throw TimeAxis.paramError("ewType")
  }
}

/**
  * Exponential smoothing: single (level), double (Holt: level and trend) or triangle
  * (Holt-Winters: level, trend and additive season of `period` points). With `isauto` the factors
  * minimise the squared one-step errors in [0, 1]; the model keeps the factors its type uses.
  */
class MeritEwma(override val uid: String) extends TsEstimator[MeritEwmaModel] with EwmaParams {

  def this() = this(Identifiable.randomUID("MeritEwma"))

  override def fit(ds: Dataset[_]): MeritEwmaModel = {
    val x = seriesOf(ds)
    val k = factorCount
    val m = $(period)
    if ($(ewtype) == "triangle" && (m < 2 || x.length < 2 * m)) throw TimeAxis.tooFewRows(x.length, 2 * math.max(m, 2))
    val from = MeritEwmaModel.firstPredicted($(ewtype), m)
    def sse(p: Array[Double]): Double = TsStats.mse(x, MeritEwmaModel.smooth(x, 0, $(ewtype), p, m), from)
    val factors = if ($(isauto)) TsStats.boxMinimize(sse, k) else $(paramS).take(k)
    copyValues(new MeritEwmaModel(uid, factors, sse(factors)).setParent(this)).setParamS(factors)
  }

  override def copy(extra: ParamMap): MeritEwma = defaultCopy(extra)
}

class MeritEwmaModel(override val uid: String, val factors: Array[Double], override val mse: Double)
  extends TsModel[MeritEwmaModel] with EwmaParams {

  def getParamS(): Array[Double] = factors

  def getParamS(i: Int): Double = factors(i)

  override def predict(x: Array[Double], h: Int): Array[Double] = MeritEwmaModel.smooth(x, h, $(ewtype), factors, $(period))

  override def copy(extra: ParamMap): MeritEwmaModel = copyValues(new MeritEwmaModel(uid, factors, mse), extra).setParent(parent)

  override def write: MLWriter = TsPersist.writer(this, EwmaState(factors, TsPersist.finite(mse)))
}

case class EwmaState(factors: Array[Double], mse: Double)

object MeritEwmaModel extends MLReadable[MeritEwmaModel] {
  override def read: MLReader[MeritEwmaModel] =
    TsPersist.reader[MeritEwmaModel, EwmaState](classOf[MeritEwmaModel], (uid, s) => new MeritEwmaModel(uid, s.factors, s.mse))

  /** First index whose prediction uses history only. */
  def firstPredicted(ewtype: String, period: Int): Int = ewtype match {
    case "single" => 1
    case "double" => 2
    case _ => period
  }

  /** One-step predictions of x (x itself before `firstPredicted`) and h forecasts. */
  def smooth(x: Array[Double], h: Int, ewtype: String, f: Array[Double], period: Int): Array[Double] = {
    val n = x.length
    val out = new Array[Double](n + h)
    ewtype match {
      case "single" =>
        var level = x(0)
        out(0) = x(0)
        for (t <- 1 until n) { out(t) = level; level = f(0) * x(t) + (1 - f(0)) * level }
        for (t <- n until n + h) out(t) = level
      case "double" =>
        var level = x(0)
        var trend = if (n > 1) x(1) - x(0) else 0.0
        out(0) = x(0)
        for (t <- 1 until n) {
          out(t) = if (t == 1) x(1) else level + trend
          val next = f(0) * x(t) + (1 - f(0)) * (level + trend)
          trend = f(1) * (next - level) + (1 - f(1)) * trend
          level = next
        }
        for (t <- n until n + h) out(t) = level + (t - n + 1) * trend
      case _ =>
        val m = period
        var level = TsStats.mean(x.take(m))
        var trend = (TsStats.mean(x.slice(m, 2 * m)) - level) / m
        val season = Array.tabulate(n)(t => if (t < m) x(t) - level else 0.0)
        for (t <- 0 until m) out(t) = x(t)
        for (t <- m until n) {
          out(t) = level + trend + season(t - m)
          val next = f(0) * (x(t) - season(t - m)) + (1 - f(0)) * (level + trend)
          trend = f(1) * (next - level) + (1 - f(1)) * trend
          season(t) = f(2) * (x(t) - next) + (1 - f(2)) * season(t - m)
          level = next
        }
        for (t <- n until n + h) { val k = t - n + 1; out(t) = level + k * trend + season(n - m + (k - 1) % m) }
    }
    out
  }
}
