package org.apache.spark.ml.tempo.algorithm.timeseries.gray

import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.tempo.algorithm.timeseries.{TsEstimator, TsModel, TsParams, TsPersist, TsStats}
import org.apache.spark.ml.util.{Identifiable, MLReadable, MLReader, MLWriter}
import org.apache.spark.sql.Dataset

trait GrayParams extends TsParams {
  def setforecastLag(value: Int): this.type = setForecastLag(value)
}

/**
  * Grey model GM(1,1): on the accumulated series x1, dx1/dt + a x1 = b, with a and b fitted by
  * least squares on the background values z(k) = (x1(k) + x1(k-1)) / 2; predictions are the
  * differences of x1^(k) = (x(0) - b/a) e^(-ak) + b/a.
  */
class MeritGray(override val uid: String) extends TsEstimator[MeritGrayModel] with GrayParams {

  def this() = this(Identifiable.randomUID("MeritGray"))

  override def fit(ds: Dataset[_]): MeritGrayModel = {
    val x = seriesOf(ds)
    val x1 = x.scanLeft(0.0)(_ + _).tail
    val rows = (1 until x.length).map(k => Array(-(x1(k) + x1(k - 1)) / 2, 1.0)).toArray
    val ab = TsStats.ols(rows, x.drop(1)).beta
    val fitted = MeritGrayModel.predict(ab(0), ab(1), x, 0)
    val e = (1 until x.length).map(k => x(k) - fitted(k)).toArray
    val s1 = math.sqrt(TsStats.variance(x))
    val s2 = math.sqrt(TsStats.variance(e))
    // posterior error ratio and small-error probability
    val c = if (s1 == 0) 0.0 else s2 / s1
    val eMean = TsStats.mean(e)
    val p = if (e.isEmpty) 0.0 else e.count(v => math.abs(v - eMean) < 0.6745 * s1).toDouble / e.length
    copyValues(new MeritGrayModel(uid, GrayState(ab(0), ab(1), TsStats.mse(x, fitted, 1), c, p)).setParent(this))
  }

  override def copy(extra: ParamMap): MeritGray = defaultCopy(extra)
}

case class GrayState(a: Double, b: Double, mse: Double, c: Double, p: Double)

class MeritGrayModel(override val uid: String, val state: GrayState) extends TsModel[MeritGrayModel] with GrayParams {

  override def mse: Double = state.mse

  /** Posterior error ratio (residual deviation / series deviation). */
  def c: Double = state.c

  /** Small-error probability: share of residuals within 0.6745 series deviations of their mean. */
  def p: Double = state.p

  override def predict(x: Array[Double], h: Int): Array[Double] = MeritGrayModel.predict(state.a, state.b, x, h)

  override def copy(extra: ParamMap): MeritGrayModel = copyValues(new MeritGrayModel(uid, state), extra).setParent(parent)

  override def write: MLWriter = TsPersist.writer(this, state.copy(mse = TsPersist.finite(state.mse)))
}

object MeritGrayModel extends MLReadable[MeritGrayModel] {
  override def read: MLReader[MeritGrayModel] =
    TsPersist.reader[MeritGrayModel, GrayState](classOf[MeritGrayModel], (uid, s) => new MeritGrayModel(uid, s))

  def predict(a: Double, b: Double, x: Array[Double], h: Int): Array[Double] = {
    // x1^(k); a = 0 is the straight line x(0) + b k
    def acc(k: Int): Double = if (math.abs(a) < 1e-12) x(0) + b * k else (x(0) - b / a) * math.exp(-a * k) + b / a
    Array.tabulate(x.length + h)(k => if (k == 0) x(0) else acc(k) - acc(k - 1))
  }
}
