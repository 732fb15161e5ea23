package org.apache.spark.ml.tempo.algorithm.timeseries

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import breeze.linalg.{DenseMatrix, DenseVector, pinv}
import com.valdarex.tempo.exception.mine.algorithm.{DataSetException, ParamException}
import org.apache.commons.math3.analysis.MultivariateFunction
import org.apache.commons.math3.distribution.ChiSquaredDistribution
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.{NelderMeadSimplex, SimplexOptimizer}
import org.apache.commons.math3.optim.nonlinear.scalar.{GoalType, ObjectiveFunction}
import org.apache.commons.math3.optim.{InitialGuess, MaxEval}
import org.apache.spark.ml.param.{IntParam, Param, Params}
import org.apache.spark.ml.tempo.support.{DataReader, DataWriter}
import org.apache.spark.ml.tempo.support.OperatorSupport.quote
import org.apache.spark.ml.util.{MLReader, MLWritable, MLWriter}
import org.apache.spark.ml.{Estimator, Model}
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.types.{DoubleType, StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Dataset, Row}
import org.json4s.{DefaultFormats, Extraction}

import scala.collection.JavaConverters._

/**
  * What the time-series operators share. The series are small: an operator collects its column to
  * the driver, computes there, and writes one row per input row plus one per forecast step (whose
  * input columns are null), with a leading time column.
  *
  * The time axis (`seqType`, `seqDate`, `seqStep`): 0 numbers (seqDate is the first number, e.g.
  * "1"), 1 years, 2 quarters, 3 months, 4 weeks, 5 days, 6 hours, 7 minutes, 8 seconds (seqDate is
  * the first date, e.g. "2020-01" or "2020-01-01 08:00"; quarters also "2020-Q1"); seqStep units
  * between two points. The type may also be given by its name ("month").
  */
object TimeAxis {

  val NAMES = Array("number", "year", "quarter", "month", "week", "day", "hour", "minute", "second")

  private val FORMATS = Map(1 -> "yyyy", 3 -> "yyyy-MM", 4 -> "yyyy-MM-dd", 5 -> "yyyy-MM-dd", 6 -> "yyyy-MM-dd HH",
    7 -> "yyyy-MM-dd HH:mm", 8 -> "yyyy-MM-dd HH:mm:ss").map { case (k, v) => k -> DateTimeFormatter.ofPattern(v) }

  private def blank(s: String) = s == null || s.trim.isEmpty || s.trim == "null"

  /** The type code of a type given as a code ("3") or a name ("month"). */
  def seqTypeOf(seqType: String): Int =
    if (blank(seqType)) 0
    else if (seqType.trim.forall(_.isDigit)) seqType.trim.toInt
    else NAMES.indexOf(seqType.trim.toLowerCase) match {
      case -1 => throw paramError("seqType")
      case i => i
    }

  def labels(seqType: String, seqDate: String, seqStep: Int, n: Int): Array[String] =
    labels(seqTypeOf(seqType), seqDate, seqStep, n)

  /** `n` consecutive points of the axis. */
  def labels(seqType: Int, seqDate: String, seqStep: Int, n: Int): Array[String] = seqType match {
    case 0 =>
      val start = try BigDecimal(if (blank(seqDate)) "1" else seqDate.trim) catch {
        case _: NumberFormatException => throw paramError("seqDate")
      }
      Array.tabulate(n)(i => (start + BigDecimal(i) * seqStep).bigDecimal.stripTrailingZeros.toPlainString)
    case 2 =>
      val g = numbers(seqDate, "seqDate")
      val q = if (g.length == 2 && g(1) >= 1 && g(1) <= 4) g(1) else (g.lift(1).getOrElse(1) - 1) / 3 + 1
      val first = g(0) * 4 + q - 1
      Array.tabulate(n) { i => val k = first + i * seqStep; s"${Math.floorDiv(k, 4)}-Q${Math.floorMod(k, 4) + 1}" }
    case t if FORMATS.contains(t) =>
      val start = date(seqDate)
      Array.tabulate(n) { i =>
        val k = i.toLong * seqStep
        FORMATS(t).format(t match {
          case 1 => start.plusYears(k)
          case 3 => start.plusMonths(k)
          case 4 => start.plusWeeks(k)
          case 5 => start.plusDays(k)
          case 6 => start.plusHours(k)
          case 7 => start.plusMinutes(k)
          case _ => start.plusSeconds(k)
        })
      }
    case _ => throw paramError("seqType")
  }

  /**
    * Labels "year.sub-period" of a series with `period` points a year, from `startDate` such as
    * "2005.01" (the first quarter or month of 2005): "2005.01", "2005.02", ... "2006.01".
    */
  def periodLabels(startDate: String, period: Int, n: Int): Array[String] = {
    val g = numbers(startDate, "startDate")
    val first = g(0) * period + g.lift(1).getOrElse(1) - 1
    val width = math.max(2, period.toString.length)
    Array.tabulate(n) { i =>
      val k = first + i
      s"${Math.floorDiv(k, period)}." + ("%0" + width + "d").format(Math.floorMod(k, period) + 1)
    }
  }

  private def numbers(s: String, param: String): Array[Int] = {
    val g = "\\d+".r.findAllIn(if (s == null) "" else s).toArray
    if (g.isEmpty) throw paramError(param)
    // "20200115" and "202001" are read as yyyyMMdd and yyyyMM
    if (g.length == 1 && (g(0).length == 8 || g(0).length == 6)) (g(0).take(4) +: g(0).drop(4).grouped(2).toArray).map(_.toInt)
    else g.map(_.toInt)
  }

  private def date(s: String): LocalDateTime = {
    val given = numbers(s, "seqDate")
    val g = given ++ Array(1, 1, 0, 0, 0).drop(given.length - 1)
    LocalDateTime.of(g(0), g(1), g(2), g(3), g(4), g(5))
  }

  def paramError(param: String): ParamException = {
    val e = new ParamException("", "ALG-P001")
    e.putCustomMessage("param", param)
    e
  }

  def tooFewRows(rows: Int, min: Int): DataSetException = {
    val e = new DataSetException("", "ALG-C002")
    e.putCustomMessage("rowNum", rows.toString)
    e.putCustomMessage("minRowNum", min.toString)
    e
  }
}

/** Statistics of a series and of model residuals. */
object TsStats {

  def mean(x: Array[Double]): Double = if (x.isEmpty) 0.0 else x.sum / x.length

  def variance(x: Array[Double]): Double = { val m = mean(x); if (x.isEmpty) 0.0 else x.map(v => (v - m) * (v - m)).sum / x.length }

  /** Mean squared difference of `x` and `fitted` from index `from` on (0 when there is none). */
  def mse(x: Array[Double], fitted: Array[Double], from: Int): Double = {
    val idx = math.max(0, from) until x.length
    if (idx.isEmpty) 0.0 else idx.map(t => math.pow(x(t) - fitted(t), 2)).sum / idx.length
  }

  /** Default number of lags shown: at most 24 and half the series. */
  def lags(n: Int): Int = math.max(1, math.min(24, n / 2))

  /** Autocorrelations of lags 1..nlags. */
  def acf(x: Array[Double], nlags: Int): Array[Double] = {
    val m = mean(x)
    val d = x.map(_ - m)
    val c0 = d.map(v => v * v).sum
    Array.tabulate(math.min(nlags, x.length - 1).max(0)) { k0 =>
      val k = k0 + 1
      if (c0 == 0) 0.0 else (0 until x.length - k).map(t => d(t) * d(t + k)).sum / c0
    }
  }

  /** Partial autocorrelations of lags 1..nlags (Durbin-Levinson). */
  def pacf(x: Array[Double], nlags: Int): Array[Double] = {
    val r = acf(x, nlags)
    val out = new Array[Double](r.length)
    var phi = Array.empty[Double]
    for (k <- r.indices) {
      val num = r(k) - phi.indices.map(j => phi(j) * r(k - 1 - j)).sum
      val den = 1 - phi.indices.map(j => phi(j) * r(j)).sum
      val pkk = if (den == 0) 0.0 else num / den
      phi = phi.indices.map(j => phi(j) - pkk * phi(k - 1 - j)).toArray :+ pkk
      out(k) = pkk
    }
    out
  }

  /** p-value of the Ljung-Box test of no autocorrelation up to lag `h`, `fitdf` fitted parameters. */
  def ljungBox(e: Array[Double], h: Int, fitdf: Int): Double = {
    val n = e.length
    val r = acf(e, h)
    val q = n * (n + 2.0) * r.indices.map(k => r(k) * r(k) / (n - k - 1)).sum
    1 - new ChiSquaredDistribution(math.max(1, r.length - fitdf)).cumulativeProbability(q)
  }

  def durbinWatson(e: Array[Double]): Double = {
    val ss = e.map(v => v * v).sum
    if (ss == 0) 0.0 else (1 until e.length).map(t => math.pow(e(t) - e(t - 1), 2)).sum / ss
  }

  /**
    * Augmented Dickey-Fuller statistic (with constant): the t value of g in
    * dx(t) = a + g x(t-1) + sum b(i) dx(t-i); lags (n-1)^(1/3) by default. Below about -2.86 the
    * unit root is rejected at 5 %.
    */
  def adf(x: Array[Double], lags: Int = -1): Double = {
    val k = if (lags >= 0) lags else math.cbrt(x.length - 1.0).toInt
    val dx = (1 until x.length).map(t => x(t) - x(t - 1)).toArray
    val rows = (k until dx.length).map(t => (Array(1.0, x(t)) ++ (1 to k).map(i => dx(t - i)), dx(t)))
    if (rows.length <= k + 3) return 0.0
    val fit = ols(rows.map(_._1).toArray, rows.map(_._2).toArray)
    val sigma2 = fit.residuals.map(v => v * v).sum / (rows.length - k - 2)
    val se = math.sqrt(sigma2 * fit.xtxInv(1, 1))
    if (se == 0) 0.0 else fit.beta(1) / se
  }

  case class Ols(beta: Array[Double], residuals: Array[Double], xtxInv: DenseMatrix[Double])

  /** Least squares of y on the rows of x (pseudo-inverse, so collinear columns do not fail). */
  def ols(x: Array[Array[Double]], y: Array[Double]): Ols = {
    val m = DenseMatrix.tabulate(x.length, if (x.isEmpty) 0 else x(0).length)((i, j) => x(i)(j))
    val inv = pinv(m.t * m)
    val beta = inv * (m.t * DenseVector(y))
    val res = DenseVector(y) - m * beta
    Ols(beta.toArray, res.toArray, inv)
  }

  /** Nelder-Mead minimum of `f` from `start`; the best point seen if the evaluations run out. */
  def minimize(f: Array[Double] => Double, start: Array[Double], step: Double = 0.1, maxEval: Int = 4000): Array[Double] = {
    if (start.isEmpty) return start
    var best = start
    var bestValue = Double.PositiveInfinity
    val objective = new MultivariateFunction {
      override def value(p: Array[Double]): Double = {
        val v = f(p)
        val safe = if (v.isNaN || v.isInfinite) Double.MaxValue else v
        if (safe < bestValue) { bestValue = safe; best = p.clone() }
        safe
      }
    }
    try {
      new SimplexOptimizer(1e-10, 1e-12).optimize(new MaxEval(maxEval), new ObjectiveFunction(objective),
        GoalType.MINIMIZE, new InitialGuess(start), new NelderMeadSimplex(start.length, step))
    } catch {
      case _: org.apache.commons.math3.exception.TooManyEvaluationsException =>
    }
    best
  }

  /** Minimum of `f` over the unit box [0,1]^dims: a grid of 0.05, 0.15 ... 0.95, then a pattern search. */
  def boxMinimize(f: Array[Double] => Double, dims: Int): Array[Double] = {
    val grid = (0 until 10).map(i => 0.05 + 0.1 * i)
    var best = Array.fill(dims)(0.5)
    var bestValue = Double.PositiveInfinity
    def tryPoint(p: Array[Double]): Unit = { val v = f(p); if (v < bestValue) { bestValue = v; best = p } }
    def all(d: Int): Seq[Array[Double]] = if (d == 0) Seq(Array.empty[Double]) else for (g <- grid; r <- all(d - 1)) yield g +: r
    all(dims).foreach(tryPoint)
    var step = 0.05
    while (step > 1e-4) {
      var moved = false
      for (i <- 0 until dims; s <- Seq(step, -step)) {
        val p = best.clone()
        p(i) = math.min(1.0, math.max(0.0, p(i) + s))
        val before = bestValue
        tryPoint(p)
        if (bestValue < before) moved = true
      }
      if (!moved) step /= 2
    }
    best
  }
}

/** Reading a series column and writing the operators' output rows. */
object TsFrame {

  val TIME = "time"

  /** The column as doubles, in row order (null becomes NaN). */
  def series(ds: Dataset[_], name: String): Array[Double] =
    ds.select(col(quote(name)).cast(DoubleType)).collect().map(r => if (r.isNullAt(0)) Double.NaN else r.getDouble(0))

  def outputSchema(schema: StructType, timeCol: String, newCols: Seq[String]): StructType =
    StructType(StructField(timeCol, StringType) +: schema.fields.map(_.copy(nullable = true)) ++:
      newCols.map(StructField(_, DoubleType)))

  /**
    * `timeCol` with `times`, the input rows, then one row per further time (the input columns null),
    * and the new columns (one value per time; NaN is written as null).
    */
  def output(ds: Dataset[_], timeCol: String, times: Array[String], newCols: Seq[(String, Array[Double])]): DataFrame = {
    val df = ds.toDF()
    val rows = df.collect()
    val width = df.schema.length
    val out = times.indices.map { i =>
      val orig = if (i < rows.length) rows(i).toSeq else Seq.fill(width)(null)
      val added = newCols.map { case (_, v) => if (i < v.length && !v(i).isNaN) v(i) else null }
      Row.fromSeq(times(i) +: orig ++: added)
    }
    df.sparkSession.createDataFrame(out.asJava, outputSchema(df.schema, timeCol, newCols.map(_._1)))
  }
}

/** The series column (its getter is called with and without parentheses). */
trait HasSeriesCol extends Params {
  final val featuresCol = new Param[String](this, "featuresCol", "series column")

  def setFeaturesCol(value: String): this.type = set(featuresCol, value)

  def getFeaturesCol(): String = $(featuresCol)
}

/** Column and time-axis parameters of the single-series forecasters. */
trait TsParams extends HasSeriesCol {
  final val seqType = new IntParam(this, "seqType", "time axis: 0 number, 1 year, 2 quarter, 3 month, 4 week, 5 day, 6 hour, 7 minute, 8 second")
  final val seqDate = new Param[String](this, "seqDate", "first point of the time axis")
  final val seqStep = new IntParam(this, "seqStep", "units between two points of the time axis")
  final val forecastLag = new IntParam(this, "forecastLag", "number of points forecast after the series")
  setDefault(seqType -> 0, seqDate -> "1", seqStep -> 1, forecastLag -> 3)

  def setSeqType(value: Int): this.type = set(seqType, value)
  def setSeqDate(value: String): this.type = set(seqDate, value)
  def setSeqStep(value: Int): this.type = set(seqStep, value)
  def setForecastLag(value: Int): this.type = set(forecastLag, value)

  def getSeqType: Int = $(seqType)
  def getSeqDate: String = $(seqDate)
  def getSeqStep: Int = $(seqStep)
  def getForecastLag: Int = $(forecastLag)

  /** `<feature>_prediction` */
  def predictionName: String = $(featuresCol) + "_prediction"

  def outputSchema(schema: StructType): StructType = TsFrame.outputSchema(schema, TsFrame.TIME, Seq(predictionName))

  protected def seriesOf(ds: Dataset[_]): Array[Double] = TsFrame.series(ds, $(featuresCol))
}

abstract class TsEstimator[M <: Model[M]] extends Estimator[M] with TsParams {
  override def transformSchema(schema: StructType): StructType = outputSchema(schema)
}

/**
  * A fitted single-series forecaster: the output has `time`, the input columns and
  * `<feature>_prediction`, the one-step predictions of the series (the value itself where the
  * model has too little history) followed by `forecastLag` forecasts.
  */
abstract class TsModel[M <: TsModel[M]] extends Model[M] with TsParams with MLWritable {

  /** Mean squared one-step error on the series the model was fitted on. */
  def mse: Double

  /** One-step predictions of `x` and `h` forecasts after it (length x.length + h). */
  def predict(x: Array[Double], h: Int): Array[Double]

  override def transform(ds: Dataset[_]): DataFrame = {
    transformSchema(ds.schema, logging = true)
    val x = seriesOf(ds)
    val h = $(forecastLag)
    TsFrame.output(ds, TsFrame.TIME, TimeAxis.labels($(seqType), $(seqDate), $(seqStep), x.length + h),
      Seq(predictionName -> predict(x, h)))
  }

  override def transformSchema(schema: StructType): StructType = outputSchema(schema)
}

/** Model data kept as JSON (a case class) in the metadata file, through a1's DataWriter/DataReader. */
object TsPersist {
  implicit val formats: DefaultFormats.type = DefaultFormats

  def writer(instance: Params, state: AnyRef): MLWriter = new DataWriter(instance, Extraction.decompose(state))

  def reader[M <: Params, S: Manifest](cls: Class[M], build: (String, S) => M): MLReader[M] =
    new DataReader(cls, (uid, data, _) => build(uid, data.extract[S]))

  /** NaN and infinities are not JSON numbers. */
  def finite(v: Double): Double = if (v.isNaN || v.isInfinite) 0.0 else v
}
