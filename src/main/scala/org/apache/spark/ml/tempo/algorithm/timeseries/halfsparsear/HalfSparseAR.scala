package org.apache.spark.ml.tempo.algorithm.timeseries.halfsparsear

import breeze.linalg.{DenseMatrix, DenseVector, max, svd}
import org.apache.spark.ml.param.{DoubleParam, IntParam, ParamMap}
import org.apache.spark.ml.tempo.algorithm.timeseries.{TsEstimator, TsModel, TsParams, TsPersist, TsStats}
import org.apache.spark.ml.util.{Identifiable, MLReadable, MLReader, MLWriter}
import org.apache.spark.ml.{Pipeline, PipelineModel, PipelineStage}
import org.apache.spark.sql.{DataFrame, Dataset}

/**
  * A fitted sparse AR: `coefficients` of lags 1..order (zero where not selected) around `mean`,
  * with the statistics and series the insight shows (predictions with 95 % bounds, then forecasts).
  */
case class L12Model(mean: Double, coefficients: Array[Double], sigma: Double, acf: Array[Double], pacf: Array[Double],
                    predicts: Array[Double], predictsDown: Array[Double], predictsUp: Array[Double]) {
  def getAcf: Array[Double] = acf
  def getPacf: Array[Double] = pacf
  def getPredicts: Array[Double] = predicts
  def getPredictsDown: Array[Double] = predictsDown
  def getPredictsUp: Array[Double] = predictsUp

  /** One-step predictions of x (x itself for the first `order` points) and h forecasts. */
  def predict(x: Array[Double], h: Int): Array[Double] = {
    val r = coefficients.length
    val buf = x ++ new Array[Double](h)
    def oneStep(t: Int) = mean + coefficients.indices.filter(j => t - 1 - j >= 0).map(j => coefficients(j) * (buf(t - 1 - j) - mean)).sum
    val fitted = x.indices.map(t => if (t < r) x(t) else oneStep(t)).toArray
    for (t <- x.length until buf.length) buf(t) = oneStep(t)
    fitted ++ buf.drop(x.length)
  }
}

trait HalfSparseARParams extends TsParams {
  final val order = new IntParam(this, "order", "number of lags considered")
  final val k = new IntParam(this, "k", "number of non-zero lags")
  final val maxIteration = new IntParam(this, "maxIteration", "iterations of half thresholding")
  final val stepSize = new DoubleParam(this, "stepSize", "gradient step, as a share of 1 / ||X||^2")
  setDefault(order -> 20, k -> 1, maxIteration -> 1, stepSize -> 0.1)

  def setOrder(value: Int): this.type = set(order, value)
  def setK(value: Int): this.type = set(k, value)
  def setMaxIteration(value: Int): this.type = set(maxIteration, value)
  def setStepSize(value: Double): this.type = set(stepSize, value)
}

/**
  * AR model with L1/2 ("half") sparsity: from the least-squares coefficients of `order` lags, the
  * iterative half-thresholding algorithm (gradient step, then the half-thresholding operator with
  * the threshold that keeps the k largest) selects k lags, which are then fitted by least squares.
  * The order is at most half the series.
  */
class HalfSparseAR(override val uid: String) extends TsEstimator[HalfSparseARModel] with HalfSparseARParams {

  def this() = this(Identifiable.randomUID("HalfSparseAR"))

  override def fit(ds: Dataset[_]): HalfSparseARModel = {
    val x = seriesOf(ds)
    val r = math.max(1, math.min($(order), (x.length - 1) / 2))
    val keep = math.max(1, math.min($(k), r))
    val mean = TsStats.mean(x)
    val rows = (r until x.length).map(t => Array.tabulate(r)(j => x(t - 1 - j) - mean)).toArray
    val y = DenseVector((r until x.length).map(t => x(t) - mean).toArray)
    val design = DenseMatrix.tabulate(rows.length, r)((i, j) => rows(i)(j))
    val norm = max(svd(design).singularValues)
    val mu = if (norm == 0) 0.0 else $(stepSize) / (norm * norm)
    var beta = DenseVector(TsStats.ols(rows, y.toArray).beta)
    for (_ <- 0 until $(maxIteration)) {
      val z = beta + (design.t * (y - design * beta)) * mu
      beta = HalfSparseAR.threshold(z, keep)
    }
    val support = (0 until r).filter(j => beta(j) != 0.0).sortBy(j => -math.abs(beta(j))).take(keep)
    val refit = TsStats.ols(rows.map(row => support.map(row).toArray), y.toArray).beta
    val coefficients = new Array[Double](r)
    support.zip(refit).foreach { case (j, c) => coefficients(j) = c }
    val base = L12Model(mean, coefficients, 0, Array.empty, Array.empty, Array.empty, Array.empty, Array.empty)
    val fitted = base.predict(x, 0)
    val sigma = math.sqrt(TsStats.mse(x, fitted, r))
    val predicts = base.predict(x, $(forecastLag))
    val nl = TsStats.lags(x.length)
    val l12 = base.copy(sigma = sigma, acf = TsStats.acf(x, nl), pacf = TsStats.pacf(x, nl), predicts = predicts,
      predictsDown = predicts.map(_ - 1.96 * sigma), predictsUp = predicts.map(_ + 1.96 * sigma))
    copyValues(new HalfSparseARModel(uid, l12).setParent(this))
  }

  override def copy(extra: ParamMap): HalfSparseAR = defaultCopy(extra)
}

object HalfSparseAR {

  /** Half thresholding of z with the threshold that keeps its k largest entries. */
  def threshold(z: DenseVector[Double], k: Int): DenseVector[Double] = {
    val sorted = z.toArray.map(math.abs).sorted(Ordering[Double].reverse)
    if (k >= sorted.length) return z
    val lambdaMu = math.sqrt(96) / 9 * math.pow(sorted(k), 1.5)
    val t = math.pow(54, 1.0 / 3) / 4 * math.pow(lambdaMu, 2.0 / 3)
    z.map { v =>
      if (math.abs(v) <= t) 0.0
      else {
        val phi = math.acos(lambdaMu / 8 * math.pow(math.abs(v) / 3, -1.5))
        2.0 / 3 * v * (1 + math.cos(2 * math.Pi / 3 - 2 * phi / 3))
      }
    }
  }
}

class HalfSparseARModel(override val uid: String, val model: L12Model) extends TsModel[HalfSparseARModel] with HalfSparseARParams {

  override def mse: Double = model.sigma * model.sigma

  override def predict(x: Array[Double], h: Int): Array[Double] = model.predict(x, h)

  override def copy(extra: ParamMap): HalfSparseARModel = copyValues(new HalfSparseARModel(uid, model), extra).setParent(parent)

  override def write: MLWriter = TsPersist.writer(this, model)
}

object HalfSparseARModel extends MLReadable[HalfSparseARModel] {
  override def read: MLReader[HalfSparseARModel] =
    TsPersist.reader[HalfSparseARModel, L12Model](classOf[HalfSparseARModel], (uid, s) => new HalfSparseARModel(uid, s))
}

object HalfSparseARTSOperator {

  /** The half-sparse AR operator: a one-stage pipeline; its output starts with the time column. */
  def HalfSparseAROperator(df: Dataset[_], feature: String, order: Int, k: Int, maxIteration: Int, stepSize: Double,
                           forecastStep: Int, seqType: Int, seqDate: String, seqStep: Int): (PipelineModel, DataFrame, HalfSparseARModel) = {
    val estimator = new HalfSparseAR().setFeaturesCol(feature).setOrder(order).setK(k).setMaxIteration(maxIteration)
      .setStepSize(stepSize).setForecastLag(forecastStep).setSeqType(seqType).setSeqDate(seqDate).setSeqStep(seqStep)
    val model = new Pipeline().setStages(Array[PipelineStage](estimator)).fit(df)
    (model, model.transform(df), model.stages(0).asInstanceOf[HalfSparseARModel])
  }
}
