package org.apache.spark.ml.tempo.cleaning

import com.valdarex.tempo.TestSpark
import com.valdarex.tempo.mine.FlowTestSupport.{FlowRun, runOperator}
import org.apache.spark.sql.DataFrame
import org.junit.Assert._
import org.junit.Test

/**
  * Data cleaning and transform operators in flows (data made here -> operator -> END): missing
  * values, normalisation, binning, anomaly and outlier detection, smoothing and interpolation,
  * local polynomial fitting, date-time transform.
  */
class CleaningFlowTest {

  private val spark = TestSpark.session

  import spark.implicits._

  private val dp = "com.valdarex.tempo.mine.cloud.dp."

  private def run(op: String, df: DataFrame, params: Map[String, String], maps: Map[String, Map[String, String]] = Map()): FlowRun =
    runOperator(dp + op, params, inputs = Seq(df), maps = maps).assertFinished()

  private def column(df: DataFrame, name: String, orderBy: String): Seq[Any] =
    df.orderBy(orderBy).select(name).collect().map(_.get(0)).toSeq

  @Test
  def missingValuesAreImputedReplacedOrDropped(): Unit = {
    val df = Seq((1, Some(1.0), Some("x"), Some(10)), (2, None, Some("y"), None), (3, Some(3.0), Some("x"), Some(30)),
      (4, Some(8.0), None, Some(20))).toDF("id", "a", "b", "c")
    def process(methods: String, custom: String) = run("missvalueprocess.behavior.MissValueProcessBehavior", df,
      Map("filedNames" -> "a,b,c", "filedTypes" -> "DOUBLE,STRING,INT", "processMethods" -> methods,
        "customValues" -> custom)).dataset()
    val imputed = process("mean,mode,median", ",,")
    assertEquals(Seq(1.0, 4.0, 3.0, 8.0), column(imputed, "a", "id"))
    assertEquals(Seq("x", "y", "x", "x"), column(imputed, "b", "id"))
    assertEquals(Seq(10, 20, 30, 20), column(imputed, "c", "id"))
    val custom = process("delete,custom,custom", ",z,7")
    assertEquals(Seq(1, 3, 4), column(custom, "id", "id"))
    assertEquals(Seq("x", "x", "z"), column(custom, "b", "id"))
    assertEquals(Seq(10, 30, 20), column(custom, "c", "id"))
  }

  @Test
  def normalisationScalesEachFieldByItsMethod(): Unit = {
    val df = Seq((1, 1.0, 2.0, -4.0), (2, 2.0, 4.0, 2.0), (3, 3.0, 6.0, 1.0), (4, 5.0, 4.0, 0.0)).toDF("id", "a", "b", "c")
    val out = run("normalizeddata.behavior.NormalizedBehavior", df, Map("filedNames" -> "a|b|c",
      "normalizedMethods" -> "MinMax|ZScore|MaxAbs", "maxMinValues" -> "0,10")).dataset()
    assertEquals(Seq(0.0, 2.5, 5.0, 10.0), column(out, "a_MinMax", "id"))
    val sd = math.sqrt(8.0 / 3)
    column(out, "b_ZScore", "id").zip(Seq(-2 / sd, 0.0, 2 / sd, 0.0))
      .foreach { case (v, e) => assertEquals(e, v.asInstanceOf[Double], 1e-9) }
    assertEquals(Seq(-1.0, 0.5, 0.25, 0.0), column(out, "c_MaxAbs", "id"))
  }

  @Test
  def binningCutsEqualWidthAndMeanStdBins(): Unit = {
    val df = (0 to 9).map(_.toDouble).toDF("x")
    def bin(method: String, param: String, show: String) = run("binning.behavior.BinBehavior", df,
      Map("binningMethod" -> method, "isShowBinInfo" -> show),
      Map("binFields" -> Map("x" -> param), "addMeta" -> Map("1" -> "x_BIN|x_BIN|STRING|regular"))).dataset()
    assertEquals(Seq.fill(3)("[0.0,3.0)") ++ Seq.fill(3)("[3.0,6.0)") ++ Seq.fill(4)("[6.0,9.0]"),
      column(bin("Number", "3", "true"), "x_BIN", "x"))
    val meanStd = bin("MeanStd", "1", "false")
    // mean 4.5, standard deviation 3.03: cut points 1.47, 4.5, 7.53
    assertEquals(Seq(1, 1, 2, 2, 2, 3, 3, 3, 4, 4), column(meanStd, "x_BIN", "x"))
    // two equal-frequency bins of numbers stored as text, cut at the median 4; a dot in a column name
    val text = (0 to 9).map(i => (i.toString, i.toDouble)).toDF("s", "d.x")
    val quantile = run("binning.behavior.BinBehavior", text, Map("binningMethod" -> "Quantile"),
      Map("binFields" -> Map("s" -> "2", "d.x" -> "2"),
        "addMeta" -> Map("1" -> "s_BIN|s_BIN|STRING|regular", "2" -> "d.x_BIN|d.x_BIN|STRING|regular"))).dataset()
    val bins = Seq.fill(4)(1) ++ Seq.fill(6)(2)
    assertEquals(bins, column(quantile, "s_BIN", "`d.x`"))
    assertEquals(bins, column(quantile, "`d.x_BIN`", "`d.x`"))
  }

  @Test
  def anomalyDetectionFlagsTheLargestMahalanobisDistances(): Unit = {
    // mean 4, sample variance 12.5: distances |x - 4| / 3.536
    val df = Seq(1.0, 2.0, 3.0, 4.0, 10.0).toDF("x")
    def detect(params: (String, String)*) = run("anomalydetection.behavior.AnomalyDetectionBehavior", df,
      Map("inputCols" -> "x") ++ params).dataset()
    val byNumber = detect("method" -> "number", "number" -> "1")
    assertEquals(Seq("false", "false", "false", "false", "true"), column(byNumber, "isExceptional", "x"))
    assertEquals(6 / math.sqrt(12.5), column(byNumber, "exceptional_degree", "x").last.asInstanceOf[Double], 1e-9)
    val byThreshold = detect("method" -> "threshold", "threshold" -> "0.8")
    assertEquals(Seq("true", "false", "false", "false", "true"), column(byThreshold, "isExceptional", "x"))
  }

  @Test
  def outlierDetectionTagsOrReplacesBoxplotOutliers(): Unit = {
    val df = (Seq(1.0, 2, 3, 4, 5, 6, 7, 8, 9, 100).map(v => (v, v % 2))).toDF("v", "w")
    def detect(method: String, fill: String, data: DataFrame = df) = run("outlierdetection.behavior.OutlierDetectionBehavior", data,
      Map("method" -> method, "mode" -> "OR", "tagColumnMeta" -> "isOutlier|isOutlier|STRING|regular"),
      Map("feaMethod" -> Map("0" -> ("v|boxplot" + fill)))).dataset()
    assertEquals(Seq.fill(9)("false") :+ "true", column(detect("tag", ""), "isOutlier", "v"))
    assertEquals(Seq(0.0, 1, 2, 3, 4, 5, 6, 7, 8, 9), column(detect("replace", "|0"), "v", "v"))
    // deleted: the outlier only; a value that is no number (tagged "false") stays
    val text = df.select($"v".cast("string").as("v"), $"w").union(Seq(("NA", 0.0)).toDF("v", "w"))
    assertEquals((1 to 9).map(_ + ".0") :+ "NA", column(detect("delete", "", text), "v", "v"))
  }

  @Test
  def smoothingAveragesNeighboursAndLagrangeFillsGaps(): Unit = {
    val series = Seq((1, Some(1.0)), (2, Some(4.0)), (3, Some(1.0)), (4, Some(4.0)), (5, Some(1.0))).toDF("t", "y")
    val smooth = run("smooth.behavior.SmoothBehavior", series,
      Map("method" -> "smooth", "SmoothIternum" -> "1", "smoothX" -> "t", "smoothY" -> "y")).dataset()
    assertEquals(Seq("t", "smooth"), smooth.columns.toSeq)
    assertEquals(Seq(1.0, 2.0, 3.0, 2.0, 1.0), column(smooth, "smooth", "t"))
    // y = t², the missing value at t = 2 from the quadratic through t = 0, 1, 3
    val gap = Seq((0, Some(0.0)), (1, Some(1.0)), (2, None), (3, Some(9.0)), (4, Some(16.0))).toDF("t", "y")
    val filled = run("smooth.behavior.SmoothBehavior", gap,
      Map("method" -> "lagrange", "SmoothGrainnum" -> "3", "lagrangeX" -> "t", "lagrangeY" -> "y")).dataset()
    assertEquals(4.0, column(filled, "y", "t")(2).asInstanceOf[Double], 1e-9)
  }

  @Test
  def localPolynomialFittingWithAllRowsIsTheLeastSquaresLine(): Unit = {
    val df = Seq((1.0, 1.0), (2.0, 3.0), (3.0, 2.0), (4.0, 5.0)).toDF("x", "y")
    val out = runOperator(dp + "localpolyregfitting.behavior.LocalPolyRegFittingBehavior",
      Map("colY" -> "y", "weight" -> "uniform", "numSample" -> "1", "tagColumnMeta" -> "y_fit|y_fit|DOUBLE|regular"),
      inputs = Seq(df), maps = Map("localpolyregfitting_roleprediction" -> Map("0" -> "x|x|DOUBLE|prediction")))
      .assertFinished().dataset()
    column(out, "y_fit", "x").zip(Seq(1.1, 2.2, 3.3, 4.4)).foreach { case (v, e) => assertEquals(e, v.asInstanceOf[Double], 1e-9) }
  }

  @Test
  def dateTimeTransformExtractsPartsIntervalsAndCuts(): Unit = {
    val df = Seq("2020-03-15 10:00:00", "2020-01-11 00:00:00").toDF("d")
    val out = run("datetimetransform.behavior.DateTimeTransformBehavior", df, Map(), Map(
      "transformFields" -> Map(
        "0" -> """{"d":"d1"}|date2num|false|{"part":"month"}|x|d1|INT""",
        "1" -> """{"d":"d2"}|interval2integer|{"unit":"day","ref":"2020-01-01"}|x|d2|INT""",
        "2" -> """{"d":"d3"}|cutdate|month|x|d3|TIMESTAMP"""),
      "addMeta" -> Map("1" -> "d1|d1|INT|regular", "2" -> "d2|d2|INT|regular", "3" -> "d3|d3|TIMESTAMP|regular"))).dataset()
    val rows = out.orderBy("d").collect().map(r => (r.getAs[Int]("d1"), r.getAs[Int]("d2"), r.getAs[java.sql.Timestamp]("d3").toString))
    assertEquals(Seq((1, 10, "2020-01-01 00:00:00.0"), (3, 74, "2020-03-01 00:00:00.0")), rows.toSeq)
  }
}
