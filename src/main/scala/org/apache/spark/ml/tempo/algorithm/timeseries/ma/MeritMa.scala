package org.apache.spark.ml.tempo.algorithm.timeseries.ma

import org.apache.spark.ml.param.{DoubleArrayParam, IntParam, ParamMap}
import org.apache.spark.ml.tempo.algorithm.timeseries.{TsEstimator, TsModel, TsParams, TsPersist, TsStats}
import org.apache.spark.ml.util.{Identifiable, MLReadable, MLReader, MLWriter}
import org.apache.spark.sql.Dataset

trait MaParams extends TsParams {
  final val n = new IntParam(this, "n", "window length (0: the number of weights)")
  final val weight = new DoubleArrayParam(this, "weight", "weights of the window, oldest point first")
  setDefault(n -> 0, weight -> Array.empty[Double])

  def setN(value: Int): this.type = set(n, value)
  def setWeight(value: Array[Double]): this.type = set(weight, value)
  def setNFuture(value: Int): this.type = setForecastLag(value)
}

/**
  * Weighted moving average: the prediction of x(t) is sum w(i) x(t-n+i) / sum w(i) over the last
  * n points; forecasts go on with the predictions. Without weights (or a number of weights other
  * than n) all points of the window weigh the same.
  */
class MeritMa(override val uid: String) extends TsEstimator[MeritMaModel] with MaParams {

  def this() = this(Identifiable.randomUID("MeritMa"))

  override def fit(ds: Dataset[_]): MeritMaModel = {
    val x = seriesOf(ds)
    val window = if ($(n) > 0) $(n) else math.max(1, $(weight).length)
    val w = if ($(weight).length == window && $(weight).sum != 0) $(weight) else Array.fill(window)(1.0 / window)
    val mse = TsStats.mse(x, MeritMaModel.predict(w, x, 0), window)
    copyValues(new MeritMaModel(uid, w, mse).setParent(this)).setN(window)
  }

  override def copy(extra: ParamMap): MeritMa = defaultCopy(extra)
}

class MeritMaModel(override val uid: String, val weights: Array[Double], override val mse: Double)
  extends TsModel[MeritMaModel] with MaParams {

  def getWeight(): Array[Double] = weights

  def getN(): Int = weights.length

  override def predict(x: Array[Double], h: Int): Array[Double] = MeritMaModel.predict(weights, x, h)

  override def copy(extra: ParamMap): MeritMaModel = copyValues(new MeritMaModel(uid, weights, mse), extra).setParent(parent)

  override def write: MLWriter = TsPersist.writer(this, MaState(weights, TsPersist.finite(mse)))
}

case class MaState(weights: Array[Double], mse: Double)

object MeritMaModel extends MLReadable[MeritMaModel] {
  override def read: MLReader[MeritMaModel] =
    TsPersist.reader[MeritMaModel, MaState](classOf[MeritMaModel], (uid, s) => new MeritMaModel(uid, s.weights, s.mse))

  def predict(weights: Array[Double], x: Array[Double], h: Int): Array[Double] = {
    val window = weights.length
    val buf = x ++ new Array[Double](h)
    def average(t: Int): Double = {
      val used = (0 until window).filter(i => t - window + i >= 0)
      used.map(i => weights(i) * buf(t - window + i)).sum / used.map(weights(_)).sum
    }
    for (t <- x.length until buf.length) buf(t) = average(t)
    Array.tabulate(buf.length)(t => if (t < x.length && t < window) x(t) else if (t < x.length) average(t) else buf(t))
  }
}
