package org.apache.spark.ml.tempo.algorithm.timeseries.esn4s

import breeze.linalg.{DenseMatrix, DenseVector, norm}
import org.apache.spark.ml.param.shared.HasSeed
import org.apache.spark.ml.param.{DoubleParam, IntParam, ParamMap}
import org.apache.spark.ml.tempo.algorithm.timeseries.{TsEstimator, TsModel, TsParams, TsPersist, TsStats}
import org.apache.spark.ml.util.{Identifiable, MLReadable, MLReader, MLWriter}
import org.apache.spark.sql.Dataset

import scala.util.Random

trait EsnParams extends TsParams with HasSeed {
  final val reservoirSize = new IntParam(this, "reservoirSize", "number of reservoir units")
  final val spectralRadius = new DoubleParam(this, "spectralRadius", "spectral radius of the reservoir weights")
  final val inputScaling = new DoubleParam(this, "inputScaling", "scale of the input weights")
  final val regParam = new DoubleParam(this, "regParam", "ridge penalty of the readout")
  setDefault(reservoirSize -> 50, spectralRadius -> 0.9, inputScaling -> 1.0, regParam -> 1e-6, seed -> 1L)

  def setReservoirSize(value: Int): this.type = set(reservoirSize, value)
  def setSpectralRadius(value: Double): this.type = set(spectralRadius, value)
  def setInputScaling(value: Double): this.type = set(inputScaling, value)
  def setRegParam(value: Double): this.type = set(regParam, value)
  def setSeed(value: Long): this.type = set(seed, value)
}

/**
  * Echo state network: a fixed random reservoir (10 % connected, scaled to `spectralRadius`) is
  * driven by the standardised series, s(t) = tanh(Win [1; u(t)] + W s(t-1)); a ridge regression
  * readout on [1; u(t); s(t)] predicts u(t+1). The first tenth of the states (at most 10) only
  * warms the reservoir up. Forecasts feed each prediction back as the next input.
  */
class MeritESN(override val uid: String) extends TsEstimator[MeritESNModel] with EsnParams {

  def this() = this(Identifiable.randomUID("MeritESN"))

  override def fit(ds: Dataset[_]): MeritESNModel = {
    val x = seriesOf(ds)
    val rnd = new Random($(seed))
    val size = math.max(1, $(reservoirSize))
    val w = DenseMatrix.tabulate(size, size)((_, _) => if (rnd.nextDouble() < 0.1) rnd.nextDouble() - 0.5 else 0.0)
    // spectral radius by power iteration
    var v = DenseVector.fill(size)(rnd.nextDouble() + 0.1)
    var radius = 0.0
    for (_ <- 0 until 100) { val next = w * v; radius = norm(next) / math.max(norm(v), 1e-300); v = next / math.max(norm(next), 1e-300) }
    val reservoir = if (radius > 0) w * ($(spectralRadius) / radius) else w
    val win = DenseMatrix.tabulate(size, 2)((_, _) => (rnd.nextDouble() * 2 - 1) * $(inputScaling))
    val mean = TsStats.mean(x)
    val sd = math.sqrt(TsStats.variance(x)) match { case 0.0 => 1.0; case s => s }
    val base = EsnState(size, reservoir.data, win.data, Array.empty, mean, sd, 0.0)
    val u = x.map(a => (a - mean) / sd)
    val states = MeritESNModel.run(base, u)
    val washout = math.min(10, u.length / 10)
    val rows = (washout until u.length - 1).map(t => MeritESNModel.features(u(t), states(t))).toArray
    val targets = (washout until u.length - 1).map(t => u(t + 1)).toArray
    val f = DenseMatrix.tabulate(rows.length, size + 2)((i, j) => rows(i)(j))
    val readout = breeze.linalg.inv(f.t * f + DenseMatrix.eye[Double](size + 2) * $(regParam)) * (f.t * DenseVector(targets))
    val fitted = base.copy(readout = readout.toArray)
    val mse = TsStats.mse(x, MeritESNModel.predict(fitted, x, 0), washout + 1)
    copyValues(new MeritESNModel(uid, fitted.copy(mse = TsPersist.finite(mse))).setParent(this))
  }

  override def copy(extra: ParamMap): MeritESN = defaultCopy(extra)
}

case class EsnState(size: Int, reservoir: Array[Double], input: Array[Double], readout: Array[Double],
                    mean: Double, sd: Double, mse: Double)

class MeritESNModel(override val uid: String, val state: EsnState) extends TsModel[MeritESNModel] with EsnParams {

  override def mse: Double = state.mse

  override def predict(x: Array[Double], h: Int): Array[Double] = MeritESNModel.predict(state, x, h)

  override def copy(extra: ParamMap): MeritESNModel = copyValues(new MeritESNModel(uid, state), extra).setParent(parent)

  override def write: MLWriter = TsPersist.writer(this, state)
}

object MeritESNModel extends MLReadable[MeritESNModel] {
  override def read: MLReader[MeritESNModel] =
    TsPersist.reader[MeritESNModel, EsnState](classOf[MeritESNModel], (uid, s) => new MeritESNModel(uid, s))

  private def step(s: EsnState, u: Double, prev: DenseVector[Double]): DenseVector[Double] = {
    val w = new DenseMatrix(s.size, s.size, s.reservoir)
    val win = new DenseMatrix(s.size, 2, s.input)
    (win * DenseVector(1.0, u) + w * prev).map(math.tanh)
  }

  /** Reservoir states after each input. */
  def run(s: EsnState, u: Array[Double]): Array[DenseVector[Double]] =
    u.scanLeft(DenseVector.zeros[Double](s.size))((prev, v) => step(s, v, prev)).tail

  def features(u: Double, state: DenseVector[Double]): Array[Double] = Array(1.0, u) ++ state.toArray

  /** One-step predictions of x (x itself first) and h forecasts. */
  def predict(s: EsnState, x: Array[Double], h: Int): Array[Double] = {
    val u = x.map(a => (a - s.mean) / s.sd)
    val out = DenseVector(s.readout)
    def read(v: Double, st: DenseVector[Double]) = DenseVector(features(v, st)) dot out
    val states = run(s, u)
    val fitted = x.head +: (1 until u.length).map(t => read(u(t - 1), states(t - 1)) * s.sd + s.mean)
    var state = states.last
    var next = read(u.last, state)
    val future = (0 until h).map { _ =>
      val value = next
      state = step(s, value, state)
      next = read(value, state)
      value * s.sd + s.mean
    }
    (fitted ++ future).toArray
  }
}
