package org.apache.spark.ml.tempo.timeseries

import com.valdarex.tempo.TestSpark
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.cloud.evaluation.autotimeseries.{AutoTimeSeriesInsightData, AutoTimeSeriesTree}
import com.valdarex.tempo.mine.FlowTestSupport.{FlowRun, runOperator}
import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.tempo.algorithm.timeseries.TsStats
import org.apache.spark.ml.tempo.algorithm.timeseries.arima.MeritArimaModel
import org.apache.spark.ml.tempo.algorithm.timeseries.autotimeseries.AutoTimeseries
import org.apache.spark.ml.tempo.algorithm.timeseries.halfsparsear.HalfSparseARModel
import org.apache.spark.ml.tempo.algorithm.timeseries.vectorautoreg.{VarInsightFeature, VectorAutoRegModel}
import org.apache.spark.sql.DataFrame
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.util.Random

/** The time-series operators run in flows: a series made here -> operator -> END. */
class TimeSeriesFlowTest {

  private val spark = TestSpark.session

  import spark.implicits._

  private val pkg = "com.valdarex.tempo.mine.cloud.timeseries."

  private def series(values: Seq[Double]): DataFrame = values.toDF("y")

  private def run(op: String, df: DataFrame, params: Map[String, String], maps: Map[String, Map[String, String]] = Map()): FlowRun =
    runOperator(pkg + op, inputs = Seq(df), params = params, maps = maps, roles = Map("y" -> "prediction"),
      outPorts = Seq("exa", "model"))

  /** time -> column value of the operator's output. */
  private def column(run: FlowRun, name: String, timeCol: String = "time"): Map[String, Double] =
    run.assertFinished().dataset().collect().map(r => r.getAs[String](timeCol) -> r.getAs[Double](name)).toMap

  private def stage[T](run: FlowRun): T = run.model().getData.asInstanceOf[PipelineModel].stages(0).asInstanceOf[T]

  private def code(run: FlowRun): String =
    Iterator.iterate(run.error)(_.getCause).takeWhile(_ != null).collectFirst { case e: MineException => e.getCode }.orNull

  private def noise(seed: Int): Iterator[Double] = { val r = new Random(seed); Iterator.continually(r.nextGaussian()) }

  @Test
  def movingAverageHoltAndGreyModelContinueTheirTrend(): Unit = {
    val line = series((0 until 12).map(t => 10.0 + 2 * t))
    val axis = Map("forecastLag" -> "3", "seqType" -> "3", "seqDate" -> "2020-01", "seqStep" -> "1")
    // weights -1, 2 on the last two points extrapolate a straight line
    val ma = column(run("ma.behavior.MeritmaBehavior", line, axis + ("n" -> "2"), Map("weight" -> Map("1" -> "-1", "2" -> "2"))), "y_prediction")
    assertEquals(Seq(34.0, 36.0, 38.0), Seq("2021-01", "2021-02", "2021-03").map(ma))
    assertEquals(16.0, ma("2020-04"), 1e-9)
    val holt = column(run("ewma.behavior.MeritEwmaBehavior", line, axis + ("ewType" -> "double", "isAuto" -> "false"),
      Map("paramS" -> Map("alpha" -> "0.5", "beta" -> "0.5", "gamma" -> "0.5"))), "y_prediction")
    Seq(34.0, 36.0, 38.0).zip(Seq("2021-01", "2021-02", "2021-03")).foreach { case (v, t) => assertEquals(v, holt(t), 1e-9) }
    // Holt-Winters with fitted factors on a seasonal series, and its error path: fewer than two seasons
    val seasonal = series((0 until 16).map(t => 50.0 + t + Seq(4.0, -2.0, -5.0, 3.0)(t % 4)))
    val hw = run("ewma.behavior.MeritEwmaBehavior", seasonal, Map("forecastLag" -> "4", "ewType" -> "triangle",
      "isAuto" -> "true", "period" -> "4"), Map("paramS" -> Map("alpha" -> "0.5", "beta" -> "0.5", "gamma" -> "0.5")))
    val hwPred = column(hw, "y_prediction")
    (16 until 20).foreach(t => assertEquals(50.0 + t + Seq(4.0, -2.0, -5.0, 3.0)(t % 4), hwPred((t + 1).toString), 0.5))
    val short = run("ewma.behavior.MeritEwmaBehavior", series(seasonal.collect().take(7).map(_.getDouble(0))),
      Map("forecastLag" -> "1", "ewType" -> "triangle", "isAuto" -> "false", "period" -> "4"))
    assertEquals(Seq("FAILED", "ALG-C002"), Seq(short.status, code(short)))
    val growth = series((0 until 10).map(t => 5 * math.pow(1.1, t)))
    val grey = run("gray.behavior.MeritGrayBehavior", growth, Map("forecastLag" -> "2"))
    val gm = column(grey, "y_prediction")
    assertEquals(5 * math.pow(1.1, 10), gm("11"), 0.01 * 5 * math.pow(1.1, 10))
    assertTrue(stage[org.apache.spark.ml.tempo.algorithm.timeseries.gray.MeritGrayModel](grey).c < 0.05)
  }

  @Test
  def decompositionsRecoverTheSeason(): Unit = {
    val s = Seq(3.0, -1.0, -4.0, 2.0)
    val y = (0 until 24).map(t => 20.0 + 0.5 * t + s(t % 4))
    val params = Map("colName" -> "y", "period" -> "4", "startDate" -> "2005.01", "resolveType" -> "add")
    val classic = run("seasonresolve.behavior.MeritSeasonResolveBehavior", series(y.take(16)), params).assertFinished()
    val season = column(classic, "y_season")
    val trend = column(classic, "y_trend")
    (0 until 16).foreach { t =>
      val time = s"${2005 + t / 4}.0${t % 4 + 1}"
      assertEquals(s(t % 4), season(time), 1e-9)
      assertEquals(20.0 + 0.5 * t, trend(time), 1e-9)
    }
    val tooShort = run("seasonresolve.behavior.MeritSeasonResolveBehavior", series(y.take(10)), params)
    assertEquals(Seq("FAILED", "ALG-C002"), Seq(tooShort.status, code(tooShort)))
    val x12 = run("x12.behavior.MeritX12Behavior", series(y), params ++ Map("forecastLag" -> "4", "seasonma" -> "3x3", "trendma" -> "5"))
    val x12Season = column(x12, "y_season")
    val x12Pred = column(x12, "y_prediction")
    (0 until 28).foreach { t =>
      val time = s"${2005 + t / 4}.0${t % 4 + 1}"
      assertEquals(s(t % 4), x12Season(time), 0.05)
      if (t >= 24) assertEquals(20.0 + 0.5 * t + s(t % 4), x12Pred(time), 1e-6)
    }
  }

  @Test
  def arimaFitsAnAr1AndAutofitDifferencesATrend(): Unit = {
    val e = noise(7)
    val ar = Iterator.iterate(0.0)(v => 0.6 * v + e.next()).drop(20).take(300).toSeq
    val fitted = run("sarima.behavior.MeritArimaBehavior", series(ar), Map("p" -> "1", "d" -> "0", "q" -> "0",
      "autofit" -> "false", "forecastLag" -> "2"))
    val model = stage[MeritArimaModel](fitted.assertFinished())
    // conditional least squares of an AR(1) is the regression of x(t) on x(t-1)
    val slope = TsStats.ols((1 until ar.length).map(t => Array(1.0, ar(t - 1))).toArray, ar.drop(1).toArray).beta(1)
    assertEquals(slope, model.arCoefficients(0), 1e-4)
    assertEquals(0.6, model.arCoefficients(0), 0.1)
    assertEquals(1.0, model.mse, 0.2)
    val forecast = column(fitted, "y_prediction")
    assertEquals(model.arimaFit.c + model.arCoefficients(0) * ar.last, forecast("301"), 1e-9)
    val n = noise(3)
    val trend = (0 until 60).map(t => 3 + 0.5 * t + 0.2 * n.next())
    val auto = run("sarima.behavior.MeritArimaBehavior", series(trend), Map("autofit" -> "true", "maxP" -> "2", "maxQ" -> "2",
      "maxD" -> "2", "forecastLag" -> "3"))
    assertEquals(1, stage[MeritArimaModel](auto.assertFinished()).getD)
    assertEquals(3 + 0.5 * 62, column(auto, "y_prediction")("63"), 1.0)
  }

  @Test
  def halfSparseArSelectsTheTrueLag(): Unit = {
    val e = noise(11)
    val x = Iterator.iterate((0.0, 0.0)) { case (a, b) => (b, 0.7 * a + e.next()) }.map(_._2).drop(20).take(250).toSeq
    val result = run("halfsparsear.behavior.HalfSparseARBehavior", series(x), Map("order" -> "5", "k" -> "1",
      "maxIteration" -> "5", "stepSize" -> "0.5", "forecastStep" -> "2")).assertFinished()
    val coefficients = stage[HalfSparseARModel](result).model.coefficients
    assertEquals(0.7, coefficients(1), 0.1)
    assertEquals(Seq(0.0, 0.0, 0.0, 0.0), coefficients.zipWithIndex.filter(_._2 != 1).map(_._1).toSeq)
    assertEquals("time", result.dataset().columns(0))
    assertEquals(252, result.dataset().count())
  }

  @Test
  def vectorAutoregressionRecoversItsCoefficients(): Unit = {
    val e = noise(5)
    val a = Array(Array(0.5, 0.2), Array(-0.3, 0.4))
    val y = Iterator.iterate(Array(0.0, 0.0)) { v =>
      Array(a(0)(0) * v(0) + a(0)(1) * v(1) + 1 + e.next(), a(1)(0) * v(0) + a(1)(1) * v(1) + 0.5 * e.next())
    }.drop(10).take(400).toSeq
    val df = y.map(v => (v(0), v(1))).toDF("a", "b")
    val result = runOperator("com.valdarex.tempo.mine.cloud.timeseries.vectorautoreg.behavior.VectorAutoRegBehavior",
      inputs = Seq(df), params = Map("endoVars" -> "a|b", "predictStep" -> "2", "maxLag" -> "3", "seqType" -> "5",
        "seqDate" -> "2021-03-01", "seqStep" -> "1"), outPorts = Seq("exa", "model")).assertFinished()
    val feature = new VarInsightFeature(stage[VectorAutoRegModel](result)).get()
    assertEquals(1.0, feature.modelStatMap("lag"), 0.0)
    // rows: equation a (a(-1), b(-1), C), then equation b
    val coef = feature.coefStats.map(_.head)
    Seq(a(0)(0), a(0)(1), a(1)(0), a(1)(1)).zip(Seq(coef(0), coef(1), coef(3), coef(4))).foreach { case (want, got) =>
      assertEquals(want, got, 0.1)
    }
    val out = result.dataset()
    assertEquals(402, out.count())
    val last = out.collect().find(_.getAs[String]("TimeSequence") == java.time.LocalDate.of(2021, 3, 1).plusDays(401).toString).get
    assertTrue(last.getAs[Double]("a_lowBound") < last.getAs[Double]("a_prediction"))
    assertTrue(last.isNullAt(last.fieldIndex("a")))
  }

  @Test
  def vectorAutoregressionInsightLabelsItsTimes(): Unit = {
    val e = noise(6)
    val df = (0 until 100).map(_ => (e.next(), e.next())).toDF("a", "b")
    val result = runOperator("com.valdarex.tempo.mine.cloud.timeseries.vectorautoreg.behavior.VectorAutoRegBehavior",
      inputs = Seq(df), params = Map("endoVars" -> "a|b", "predictStep" -> "2", "maxLag" -> "3", "seqType" -> "5",
        "seqDate" -> "2021-03-01", "seqStep" -> "1"), outPorts = Seq("exa", "model")).assertFinished()
    val insight = result.insights.map(_._2)
      .collectFirst { case i: com.valdarex.tempo.mine.cloud.timeseries.vectorautoreg.VectorautoregInsightData => i }.get
    // the bare time values, not the rows' bracketed text
    assertEquals(Seq("2021-03-01", "2021-03-02"), insight.getTimeList.asScala.take(2))
  }

  @Test
  def lstmLearnsASine(): Unit = {
    val y = (0 until 40).map(t => 5 + 3 * math.sin(0.5 * t))
    val result = run("lstmseries.behavior.LstmSeriesBehavior", series(y), Map("weightInit" -> "XAVIER", "nEPochs" -> "150",
      "learningRate" -> "0.05", "optimizationAlgo" -> "ADAM", "batchSize" -> "20", "seed" -> "1", "numsHiddenLayer" -> "1",
      "numsHiddenNeuro" -> "8", "typesActive" -> "TANH", "seqType" -> "0", "seqDate" -> "1", "seqStep" -> "1", "forecastLag" -> "2"))
    val pred = column(result, "y_prediction")
    val mse = (2 until 40).map(t => math.pow(pred((t + 1).toString) - y(t), 2)).sum / 38
    assertTrue(s"mse $mse", mse < 0.2)
    assertEquals(5 + 3 * math.sin(20.0), pred("41"), 0.8)
  }

  @Test
  def autoTimeSeriesKeepsTheBestAlgorithm(): Unit = {
    val line = series((0 until 15).map(t => 4.0 + 3 * t))
    val result = runOperator("com.valdarex.tempo.mine.cloud.evaluation.autotimeseries.behavior.AutoTimeSeriesBehavior",
      inputs = Seq(line), roles = Map("y" -> "prediction"), outPorts = Seq("exa", "model"),
      params = Map("algIdList" -> "0|1", "algNameList" -> "ma|ewma", "paramMethodList" -> "default|list", "forecastLag" -> "2"),
      maps = Map("autoParamSet" -> Map("1" -> "[\"ewType\"]|[\"single,double\"]"))).assertFinished()
    val insight = result.insights.map(_._2).collectFirst { case i: AutoTimeSeriesInsightData => i }.get
    assertEquals(("ewma", "double"), (insight.getBestModelName, insight.getParams.get("ewType")))
    assertEquals(49.0, column(result, "y_prediction")("16"), 1e-6)
  }

  @Test
  def autoTimeSeriesTreeOffersWhatTheOperatorRuns(): Unit = {
    val tree = new AutoTimeSeriesTree().tree().asScala
    assertEquals(Seq("ma", "ewma", "sarima", "halfsparsear", "vectorautoreg", "esn"), tree.map(_.get("name")))
    tree.foreach { algorithm =>
      val params = algorithm.get("params").asInstanceOf[java.util.List[java.util.Map[String, Object]]].asScala
        .map(p => String.valueOf(p.get("name")) -> String.valueOf(p.get("default"))).toMap
      AutoTimeseries.estimator(String.valueOf(algorithm.get("name")), "y", params, mutable.Map[String, String]())
    }
  }
}
