package org.apache.spark.ml.tempo.algorithm.timeseries.arima

import org.apache.spark.ml.param.{BooleanParam, IntParam, ParamMap}
import org.apache.spark.ml.tempo.algorithm.timeseries.{TsEstimator, TsModel, TsParams, TsPersist, TsStats}
import org.apache.spark.ml.util.{Identifiable, MLReadable, MLReader, MLWriter}
import org.apache.spark.sql.Dataset

/** Orders of ARIMA(p,d,q)(sp,sd,sq)s. */
case class ArimaOrder(p: Int, d: Int, q: Int, sp: Int = 0, sd: Int = 0, sq: Int = 0, s: Int = 1) {
  def coefficients: Int = p + q + sp + sq
}

/**
  * phi(B) Phi(B^s) (1-B)^d (1-B^s)^sd (x(t) - ...) = theta(B) Theta(B^s) e(t), written on x itself:
  * x(t) = c - sum ar(i) x(t-i) + e(t) + sum ma(j) e(t-j), with c = mu phi(1) Phi(1) and mu the mean
  * of the differenced series. Residuals are conditional (zero before the first full lag).
  */
case class ArimaFit(order: ArimaOrder, phi: Array[Double], theta: Array[Double], sphi: Array[Double],
                    stheta: Array[Double], mu: Double) {
  import ArimaCore._
  lazy val ar: Array[Double] = polyMul(polyMul(lagPoly(phi, -1, 1), lagPoly(sphi, -1, order.s)), diffPoly(order))
  lazy val ma: Array[Double] = polyMul(lagPoly(theta, 1, 1), lagPoly(stheta, 1, order.s))
  lazy val c: Double = mu * (1 - phi.sum) * (1 - sphi.sum)

  /** Index of the first residual. */
  def start: Int = ar.length - 1

  def residuals(x: Array[Double]): Array[Double] = {
    val e = new Array[Double](x.length)
    for (t <- start until x.length) {
      var v = x(t) - c
      for (i <- 1 until ar.length) v += ar(i) * x(t - i)
      for (j <- 1 until ma.length if t - j >= 0) v -= ma(j) * e(t - j)
      e(t) = v
    }
    e
  }

  /** One-step predictions of x (x itself before `start`) and h forecasts. */
  def predict(x: Array[Double], h: Int): Array[Double] = {
    val n = x.length
    val e = residuals(x) ++ new Array[Double](h)
    val buf = x ++ new Array[Double](h)
    for (t <- n until n + h) {
      var v = c
      for (i <- 1 until ar.length if t - i >= 0) v -= ar(i) * buf(t - i)
      for (j <- 1 until ma.length if t - j >= 0) v += ma(j) * e(t - j)
      buf(t) = v
    }
    Array.tabulate(n + h)(t => if (t < math.min(start, n)) x(t) else if (t < n) x(t) - e(t) else buf(t))
  }
}

object ArimaCore {

  /** Coefficients of 1 + sign * sum coef(i) B^((i+1) step). */
  def lagPoly(coef: Array[Double], sign: Double, step: Int): Array[Double] = {
    val a = new Array[Double](coef.length * step + 1)
    a(0) = 1.0
    coef.indices.foreach(i => a((i + 1) * step) = sign * coef(i))
    a
  }

  def polyMul(a: Array[Double], b: Array[Double]): Array[Double] = {
    val out = new Array[Double](a.length + b.length - 1)
    for (i <- a.indices; j <- b.indices) out(i + j) += a(i) * b(j)
    out
  }

  def diffPoly(o: ArimaOrder): Array[Double] =
    (Seq.fill(o.d)(lagPoly(Array(1.0), -1, 1)) ++ Seq.fill(o.sd)(lagPoly(Array(1.0), -1, o.s)))
      .foldLeft(Array(1.0))(polyMul)

  def difference(x: Array[Double], d: Int, sd: Int = 0, s: Int = 1): Array[Double] = {
    var w = x
    for (_ <- 0 until sd) w = (s until w.length).map(t => w(t) - w(t - s)).toArray
    for (_ <- 0 until d) w = (1 until w.length).map(t => w(t) - w(t - 1)).toArray
    w
  }

  /**
    * Conditional sum of squares fit (Nelder-Mead from zero coefficients). `from` makes the sum start
    * no earlier than that index, so fits of several orders compare on the same points.
    * Returns the fit, its sum of squares and the number of residuals summed.
    */
  def fit(x: Array[Double], order: ArimaOrder, intercept: Boolean, from: Int = 0): (ArimaFit, Double, Int) = {
    import order._
    val mu = if (intercept) TsStats.mean(difference(x, d, sd, s)) else 0.0
    def unpack(v: Array[Double]) = ArimaFit(order, v.slice(0, p), v.slice(p, p + q), v.slice(p + q, p + q + sp),
      v.slice(p + q + sp, coefficients), mu)
    def css(v: Array[Double]): Double = {
      val f = unpack(v)
      val e = f.residuals(x)
      (math.max(f.start, from) until x.length).map(t => e(t) * e(t)).sum
    }
    val best = unpack(TsStats.minimize(css, new Array[Double](coefficients), 0.1, 300 * (coefficients + 1)))
    (best, css(Array(best.phi, best.theta, best.sphi, best.stheta).flatten), x.length - math.max(best.start, from))
  }

  /** AIC of a CSS fit with `k` estimated parameters besides the variance. */
  def aic(css: Double, nEff: Int, k: Int): Double =
    if (nEff <= 0 || css <= 0) 0.0 else nEff * (math.log(2 * math.Pi * css / nEff) + 1) + 2 * (k + 1)
}

trait ArimaParams extends TsParams {
  final val period = new IntParam(this, "period", "season length (0 or 1: no seasonal part)")
  final val p = new IntParam(this, "p", "AR order")
  final val d = new IntParam(this, "d", "differencing order")
  final val q = new IntParam(this, "q", "MA order")
  final val maxP = new IntParam(this, "maxP", "largest AR order tried by autofit")
  final val maxD = new IntParam(this, "maxD", "largest differencing order tried by autofit")
  final val maxQ = new IntParam(this, "maxQ", "largest MA order tried by autofit")
  final val includeIntercept = new BooleanParam(this, "includeIntercept", "whether the differenced series has a mean")
  final val autofit = new BooleanParam(this, "autofit", "whether d is chosen by the ADF test and p, q by AIC")
  setDefault(period -> 0, p -> 1, d -> 0, q -> 1, maxP -> 5, maxD -> 2, maxQ -> 5, includeIntercept -> true, autofit -> false)

  def setPeriod(value: Int): this.type = set(period, value)
  def setP(value: Int): this.type = set(p, value)
  def setD(value: Int): this.type = set(d, value)
  def setQ(value: Int): this.type = set(q, value)
  def setMaxP(value: Int): this.type = set(maxP, value)
  def setMaxD(value: Int): this.type = set(maxD, value)
  def setMaxQ(value: Int): this.type = set(maxQ, value)
  def setIncludeIntercept(value: Boolean): this.type = set(includeIntercept, value)
  def setAutofit(value: Boolean): this.type = set(autofit, value)

  def getP: Int = $(p)
  def getD: Int = $(d)
  def getQ: Int = $(q)
  def getAutofit: Boolean = $(autofit)
}

/**
  * ARIMA(p,d,q), fitted by conditional least squares. With a period above 1 and at least three
  * periods of data the model is seasonal, with the seasonal part (0,1,1) of that period. Autofit
  * differences while the ADF test (5 %) keeps the unit root, up to maxD, then takes the p <= maxP,
  * q <= maxQ of least AIC.
  */
class MeritArima(override val uid: String) extends TsEstimator[MeritArimaModel] with ArimaParams {

  def this() = this(Identifiable.randomUID("MeritArima"))

  override def fit(ds: Dataset[_]): MeritArimaModel = {
    val x = seriesOf(ds)
    val s = $(period)
    val seasonal = s > 1 && x.length >= 3 * s
    def order(p: Int, d: Int, q: Int) = if (seasonal) ArimaOrder(p, d, q, 0, 1, 1, s) else ArimaOrder(p, d, q)
    val k = (o: ArimaOrder) => o.coefficients + (if ($(includeIntercept)) 1 else 0)
    val (fit, css, nEff) = if (!$(autofit)) ArimaCore.fit(x, order($(p), $(d), $(q)), $(includeIntercept)) else {
      val base = if (seasonal) ArimaCore.difference(x, 0, 1, s) else x
      var dd = 0
      while (dd < $(maxD) && TsStats.adf(ArimaCore.difference(base, dd)) > -2.86) dd += 1
      val from = $(maxP) + dd + (if (seasonal) s else 0)
      val fits = for (pp <- 0 to $(maxP); qq <- 0 to $(maxQ)) yield {
        val r = ArimaCore.fit(x, order(pp, dd, qq), $(includeIntercept), from)
        (r, ArimaCore.aic(r._2, r._3, k(r._1.order)))
      }
      val best = fits.minBy(_._2)._1._1
      ArimaCore.fit(x, best.order, $(includeIntercept))
    }
    val e = fit.residuals(x).drop(fit.start)
    val w = ArimaCore.difference(x, fit.order.d, fit.order.sd, fit.order.s)
    val nl = TsStats.lags(w.length)
    val o = fit.order
    val state = ArimaState(o.p, o.d, o.q, o.sp, o.sd, o.sq, o.s, fit.phi, fit.theta, fit.sphi, fit.stheta, fit.mu,
      TsPersist.finite(css / math.max(1, nEff)), TsPersist.finite(ArimaCore.aic(css, nEff, k(o))),
      TsPersist.finite(TsStats.ljungBox(e, math.max(1, math.min(10, e.length / 5)), o.coefficients)),
      TsPersist.finite(TsStats.durbinWatson(e)), TsPersist.finite(TsStats.adf(x)), TsStats.acf(w, nl), TsStats.pacf(w, nl), 1.96 / math.sqrt(math.max(1, w.length)))
    copyValues(new MeritArimaModel(uid, state).setParent(this)).setP(o.p).setD(o.d).setQ(o.q)
  }

  override def copy(extra: ParamMap): MeritArima = defaultCopy(extra)
}

case class ArimaState(p: Int, d: Int, q: Int, sp: Int, sd: Int, sq: Int, s: Int, phi: Array[Double], theta: Array[Double],
                      sphi: Array[Double], stheta: Array[Double], mu: Double, mse: Double, aic: Double, lb: Double,
                      dw: Double, adf: Double, acf: Array[Double], pacf: Array[Double], hat: Double)

class MeritArimaModel(override val uid: String, val state: ArimaState) extends TsModel[MeritArimaModel] with ArimaParams {

  lazy val arimaFit: ArimaFit = ArimaFit(ArimaOrder(state.p, state.d, state.q, state.sp, state.sd, state.sq, state.s),
    state.phi, state.theta, state.sphi, state.stheta, state.mu)

  override def mse: Double = state.mse

  /** AR and MA coefficients (non-seasonal). */
  def arCoefficients: Array[Double] = state.phi
  def maCoefficients: Array[Double] = state.theta

  def aic: Double = state.aic

  /** p-value of the Ljung-Box test on the residuals. */
  def lb: Double = state.lb

  /** Durbin-Watson statistic of the residuals. */
  def dw: Double = state.dw

  /** ADF statistic of the series. */
  def adf: Double = state.adf

  /** Autocorrelations of the differenced series, lags 1.. */
  def acf(): Array[Double] = state.acf
  def pacf(): Array[Double] = state.pacf
  def acfUpHat(): Double = state.hat
  def acfDownHat(): Double = -state.hat
  def pacfUpHat(): Double = state.hat
  def pacfDownHat(): Double = -state.hat

  override def predict(x: Array[Double], h: Int): Array[Double] = arimaFit.predict(x, h)

  override def copy(extra: ParamMap): MeritArimaModel = copyValues(new MeritArimaModel(uid, state), extra).setParent(parent)

  override def write: MLWriter = TsPersist.writer(this, state)
}

object MeritArimaModel extends MLReadable[MeritArimaModel] {
  override def read: MLReader[MeritArimaModel] =
    TsPersist.reader[MeritArimaModel, ArimaState](classOf[MeritArimaModel], (uid, s) => new MeritArimaModel(uid, s))
}
