package org.apache.spark.ml.tempo.algorithm.timeseries.vectorautoreg

import breeze.linalg.{DenseMatrix, det, diag, pinv}
import org.apache.commons.math3.distribution.TDistribution
import org.apache.spark.ml.linalg.{Matrices, Matrix}
import org.apache.spark.ml.param.{IntParam, Param, ParamMap, Params, StringArrayParam}
import org.apache.spark.ml.tempo.algorithm.timeseries.{TimeAxis, TsFrame, TsPersist}
import org.apache.spark.ml.util.{Identifiable, MLReadable, MLReader, MLWritable, MLWriter}
import org.apache.spark.ml.{Estimator, Model, Pipeline, PipelineModel, PipelineStage}
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.{DataFrame, Dataset}

/** What the VAR insight shows: equations, coefficient and equation statistics, residual correlations. */
case class VarFeature(equationStrings: Seq[String], coefStatNames: Seq[String], endoVars: Seq[String],
                      coefStats: Seq[Seq[Double]], eqStatNames: Seq[String], equationStats: Seq[Seq[Double]],
                      resCorrMat: Matrix, modelStatMap: Map[String, Double])

trait VarParams extends Params {
  final val endoVars = new StringArrayParam(this, "endoVars", "endogenous series")
  final val maxLag = new IntParam(this, "maxLag", "largest lag order tried (the order of least AIC is taken)")
  final val predictStep = new IntParam(this, "predictStep", "number of points forecast")
  final val seqType = new Param[String](this, "seqType", "time axis type, code or name (see TimeAxis)")
  final val seqDate = new Param[String](this, "seqDate", "first point of the time axis")
  final val seqStep = new IntParam(this, "seqStep", "units between two points of the time axis")
  setDefault(maxLag -> 1, predictStep -> 3, seqType -> "0", seqDate -> "1", seqStep -> 1)

  def setEndoVars(value: Array[String]): this.type = set(endoVars, value)
  def setMaxLag(value: Int): this.type = set(maxLag, value)
  def setPredictStep(value: Int): this.type = set(predictStep, value)
  def setSeqType(value: String): this.type = set(seqType, value)
  def setSeqDate(value: String): this.type = set(seqDate, value)
  def setSeqStep(value: Int): this.type = set(seqStep, value)

  def getEndoVars: Array[String] = $(endoVars)

  def outputNames: Seq[String] = $(endoVars).flatMap(v => Seq(v + "_prediction", v + "_lowBound", v + "_upBound"))

  def varSchema(schema: StructType): StructType = TsFrame.outputSchema(schema, VectorAutoReg.TIME, outputNames)
}

/**
  * Vector autoregression y(t) = A1 y(t-1) + ... + Ap y(t-p) + c + u(t), each equation by least
  * squares; p is the order up to maxLag of least AIC (ln det of the residual covariance plus
  * 2 p K^2 / T, all orders on the same points).
  */
class VectorAutoReg(override val uid: String) extends Estimator[VectorAutoRegModel] with VarParams {

  def this() = this(Identifiable.randomUID("VectorAutoRegression"))

  override def fit(ds: Dataset[_]): VectorAutoRegModel = {
    val y = VectorAutoReg.matrix(ds, $(endoVars))
    val n = y.length
    val k = $(endoVars).length
    val top = math.max(1, math.min($(maxLag), (n - 2) / (k + 1) - 1))
    if (n < 2 * (k + 2)) throw TimeAxis.tooFewRows(n, 2 * (k + 2))
    val p = (1 to top).minBy { p =>
      val f = VectorAutoReg.ols(y, p, top)
      val t = n - top
      math.log(det(f.u.t * f.u / t.toDouble)) + 2.0 * p * k * k / t
    }
    val f = VectorAutoReg.ols(y, p, p)
    val t = n - p
    val m = k * p + 1
    val dof = t - m
    val sigma = f.u.t * f.u / math.max(1, dof).toDouble
    val sigmaMl = f.u.t * f.u / t.toDouble
    val se = DenseMatrix.tabulate(m, k)((r, i) => math.sqrt(sigma(i, i) * f.xtxInv(r, r)))
    val eqStats = Array.tabulate(k) { i =>
      val sse = (0 until t).map(r => f.u(r, i) * f.u(r, i)).sum
      val target = (p until n).map(r => y(r)(i))
      val mean = target.sum / t
      val sst = target.map(v => (v - mean) * (v - mean)).sum
      val r2 = if (sst == 0) 0.0 else 1 - sse / sst
      val ll = -t / 2.0 * (1 + math.log(2 * math.Pi) + math.log(sse / t))
      Array(r2, 1 - (1 - r2) * (t - 1) / dof, sse, math.sqrt(sse / dof), (r2 / (m - 1)) / ((1 - r2) / dof), ll,
        -2 * ll / t + 2.0 * m / t, -2 * ll / t + m * math.log(t) / t).map(TsPersist.finite)
    }
    val ll = -(t * k / 2.0) * (1 + math.log(2 * math.Pi)) - t / 2.0 * math.log(det(sigmaMl))
    val np = k * m
    val modelStats = Map("lag" -> p.toDouble, "detResidCov" -> det(sigma), "logLik" -> ll,
      "AIC" -> (-2 * ll / t + 2.0 * np / t), "SC" -> (-2 * ll / t + np * math.log(t) / t),
      "HQ" -> (-2 * ll / t + 2.0 * np * math.log(math.log(t)) / t)).mapValues(TsPersist.finite).map(identity)
    val corr = Array.tabulate(k, k)((i, j) => TsPersist.finite(sigma(i, j) / math.sqrt(sigma(i, i) * sigma(j, j))))
    val state = VarState(p, VectorAutoReg.rows(f.b), VectorAutoReg.rows(se), VectorAutoReg.rows(sigma), eqStats,
      modelStats, corr, dof, TsPersist.finite((0 until k).map(i => sigmaMl(i, i)).sum / k))
    copyValues(new VectorAutoRegModel(uid, state).setParent(this))
  }

  override def transformSchema(schema: StructType): StructType = varSchema(schema)

  override def copy(extra: ParamMap): VectorAutoReg = defaultCopy(extra)
}

object VectorAutoReg {

  val TIME = "TimeSequence"

  def matrix(ds: Dataset[_], cols: Array[String]): Array[Array[Double]] =
    cols.map(c => TsFrame.series(ds, c)).transpose

  def rows(m: DenseMatrix[Double]): Array[Array[Double]] = Array.tabulate(m.rows, m.cols)((i, j) => m(i, j))

  /** Regressors of row t: y(t-1) ... y(t-p), then 1. */
  def regressors(y: Array[Array[Double]], t: Int, p: Int): Array[Double] = (1 to p).flatMap(l => y(t - l)).toArray :+ 1.0

  case class Fit(b: DenseMatrix[Double], u: DenseMatrix[Double], xtxInv: DenseMatrix[Double])

  /** Least squares of all equations of order p on the rows from `from` on. */
  def ols(y: Array[Array[Double]], p: Int, from: Int): Fit = {
    val rowsX = (from until y.length).map(t => regressors(y, t, p)).toArray
    val x = DenseMatrix.tabulate(rowsX.length, rowsX(0).length)((i, j) => rowsX(i)(j))
    val yy = DenseMatrix.tabulate(rowsX.length, y(0).length)((i, j) => y(from + i)(j))
    val inv = pinv(x.t * x)
    val b = inv * (x.t * yy)
    Fit(b, yy - x * b, inv)
  }
}

case class VarState(lag: Int, coef: Array[Array[Double]], stdErr: Array[Array[Double]], sigma: Array[Array[Double]],
                    eqStats: Array[Array[Double]], modelStats: Map[String, Double], resCorr: Array[Array[Double]],
                    dof: Int, mse: Double)

class VectorAutoRegModel(override val uid: String, val state: VarState)
  extends Model[VectorAutoRegModel] with VarParams with MLWritable {

  def endoCols: Array[String] = getEndoVars

  /** Mean one-step residual variance of the equations. */
  def mse: Double = state.mse

  private def coefficient(r: Int, i: Int) = state.coef(r)(i)

  /** One-step predictions of each series (the value itself for the first `lag` points) and h forecasts. */
  def predict(y: Array[Array[Double]], h: Int): Array[Array[Double]] = {
    val p = state.lag
    val k = getEndoVars.length
    val buf = y.map(_.clone()) ++ Array.fill(h)(new Array[Double](k))
    def oneStep(t: Int) = { val r = VectorAutoReg.regressors(buf, t, p); Array.tabulate(k)(i => r.indices.map(j => r(j) * coefficient(j, i)).sum) }
    val fitted = y.indices.map(t => if (t < p) y(t) else oneStep(t)).toArray
    for (t <- y.length until buf.length) buf(t) = oneStep(t)
    fitted ++ buf.drop(y.length)
  }

  /** Forecast error variances of each series, 1..h steps ahead. */
  def forecastVariances(h: Int): Array[Array[Double]] = {
    val k = getEndoVars.length
    val a = (1 to state.lag).map(l => DenseMatrix.tabulate(k, k)((i, j) => coefficient((l - 1) * k + j, i)))
    val sigma = DenseMatrix.tabulate(k, k)((i, j) => state.sigma(i)(j))
    val psi = scala.collection.mutable.ArrayBuffer(DenseMatrix.eye[Double](k))
    for (l <- 1 until h) psi += (1 to math.min(l, state.lag)).map(r => a(r - 1) * psi(l - r)).reduce(_ + _)
    var acc = DenseMatrix.zeros[Double](k, k)
    (0 until h).map { l => acc = acc + psi(l) * sigma * psi(l).t; diag(acc).toArray }.toArray
  }

  override def transform(ds: Dataset[_]): DataFrame = {
    transformSchema(ds.schema, logging = true)
    val y = VectorAutoReg.matrix(ds, getEndoVars)
    val h = $(predictStep)
    val pred = predict(y, h)
    val variances = Array.fill(y.length)(getEndoVars.indices.map(i => state.sigma(i)(i)).toArray) ++ forecastVariances(h)
    val cols = getEndoVars.indices.flatMap { i =>
      val v = pred.map(_(i))
      val w = variances.map(r => 1.96 * math.sqrt(r(i)))
      Seq(v, v.indices.map(t => v(t) - w(t)).toArray, v.indices.map(t => v(t) + w(t)).toArray)
    }
    TsFrame.output(ds, VectorAutoReg.TIME, TimeAxis.labels($(seqType), $(seqDate), $(seqStep), y.length + h), outputNames.zip(cols))
  }

  override def transformSchema(schema: StructType): StructType = varSchema(schema)

  override def copy(extra: ParamMap): VectorAutoRegModel = copyValues(new VectorAutoRegModel(uid, state), extra).setParent(parent)

  override def write: MLWriter = TsPersist.writer(this, state)
}

object VectorAutoRegModel extends MLReadable[VectorAutoRegModel] {
  override def read: MLReader[VectorAutoRegModel] =
    TsPersist.reader[VectorAutoRegModel, VarState](classOf[VectorAutoRegModel], (uid, s) => new VectorAutoRegModel(uid, s))
}

/** The insight of a fitted VAR. */
class VarInsightFeature(model: VectorAutoRegModel) {

  def get(): VarFeature = {
    val vars = model.getEndoVars
    val s = model.state
    val k = vars.length
    val names = (1 to s.lag).flatMap(l => vars.map(v => s"$v(-$l)")) :+ "C"
    val tDist = if (s.dof > 0) Some(new TDistribution(s.dof)) else None
    val equations = vars.indices.map { i =>
      val terms = names.indices.map(r => (s.coef(r)(i), names(r)))
      vars(i) + " = " + terms.zipWithIndex.map { case ((c, name), j) =>
        val term = if (name == "C") f"${math.abs(c)}%.4f" else f"${math.abs(c)}%.4f*$name"
        if (j == 0) (if (c < 0) "-" else "") + term else (if (c < 0) " - " else " + ") + term
      }.mkString
    }
    val coefStats = for (i <- 0 until k; r <- names.indices) yield {
      val c = s.coef(r)(i)
      val se = s.stdErr(r)(i)
      val t = if (se == 0) 0.0 else c / se
      Seq(c, se, t, tDist.map(d => 2 * (1 - d.cumulativeProbability(math.abs(t)))).getOrElse(0.0))
    }
    VarFeature(equations, Seq("Coefficient", "Std. Error", "t-Statistic", "Prob."), vars, coefStats,
      Seq("R-squared", "Adj. R-squared", "Sum sq. resids", "S.E. equation", "F-statistic", "Log likelihood", "Akaike AIC", "Schwarz SC"),
      s.eqStats.map(_.toSeq).toSeq, Matrices.dense(k, k, s.resCorr.transpose.flatten), s.modelStats)
  }
}

/** The VAR operator: a one-stage pipeline, its output and its insight. */
object VAROperator {

  def varOperate(df: Dataset[_], endoVars: Array[String], maxLag: Int, seqStep: Int, seqType: String,
                 startTime: String, predictStep: Int): (PipelineModel, DataFrame, VarFeature) = {
    val estimator = new VectorAutoReg().setEndoVars(endoVars).setMaxLag(maxLag).setPredictStep(predictStep)
      .setSeqType(seqType).setSeqDate(startTime).setSeqStep(seqStep)
    val model = new Pipeline().setStages(Array[PipelineStage](estimator)).fit(df)
    (model, model.transform(df), new VarInsightFeature(model.stages(0).asInstanceOf[VectorAutoRegModel]).get())
  }
}
