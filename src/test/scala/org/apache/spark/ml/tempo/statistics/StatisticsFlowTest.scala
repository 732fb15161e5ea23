package org.apache.spark.ml.tempo.statistics

import com.valdarex.tempo.TestSpark
import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.statistics.partialcorr.PartialCorrInsightData
import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.statistics.ppandqq.QQCheckInsightData
import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.statistics.ppcheck.PpCheckInsightData
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.FlowTestSupport.{FlowRun, runOperator}
import com.valdarex.tempo.mine.cloud.statistics.anova.AnovaInsightData
import com.valdarex.tempo.mine.cloud.statistics.probitregression.ProbitRegressionInsightData
import org.apache.commons.math3.distribution.NormalDistribution
import org.apache.spark.sql.{DataFrame, Row}
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._
import scala.reflect.ClassTag

/** The statistics operators run in flows: data made here -> operator -> END. */
class StatisticsFlowTest {

  private val spark = TestSpark.session

  import spark.implicits._

  private val pkg = "com.valdarex.tempo.mine.cloud.statistics."

  private def table(df: DataFrame): Map[String, Row] = df.collect().map(r => r.getString(0) -> r).toMap

  private def insight[T: ClassTag](run: FlowRun): T = run.insights.map(_._2).collectFirst { case i: T => i }.get

  /** Code of the MineException that failed the run (a check inside a Spark task arrives wrapped). */
  private def code(run: FlowRun): String =
    Iterator.iterate(run.error)(_.getCause).takeWhile(_ != null).collectFirst { case e: MineException => e.getCode }.orNull

  // Mutually orthogonal zero-mean columns, for correlations known exactly.
  private val u = Seq(Seq(1, 1, 1, 1, -1, -1, -1, -1), Seq(1, 1, -1, -1, 1, 1, -1, -1), Seq(1, -1, 1, -1, 1, -1, 1, -1),
    Seq(1, -1, -1, 1, 1, -1, -1, 1)).map(_.map(_.toDouble))

  @Test
  def descriptiveStatisticsOfNumericAndNominalColumns(): Unit = {
    val df = Seq((1.0, "a"), (2.0, "b"), (2.0, "b"), (3.0, null), (7.0, "c")).toDF("x", "g")
    val run = runOperator(pkg + "descriptivestatistics.behavior.DescriptiveStatisticsBehavior", inputs = Seq(df),
      params = Map("numMethodsblack" -> "false", "unNumMethodsblack" -> "false", "selectCols" -> "x|g",
        "numMethods" -> "count|misValueCount|max|min|range|moed|std|mean|median",
        "unNumMethods" -> "count|misValueCount|maxCount|minCount", "isSelectNumCols" -> "true", "selectNumCols" -> "x",
        "isSelectUnNumCols" -> "true", "selectUnNumCols" -> "g"), outPorts = Seq("exa", "graph")).assertFinished()
    val stats = table(run.dataset("out"))
    val x = stats("x").getValuesMap[Any](Seq("fullnums", "missingValueCount", "maximum", "minimum", "ranges", "modes", "mean", "median"))
    assertEquals(Map("fullnums" -> 5.0, "missingValueCount" -> 0.0, "maximum" -> 7.0, "minimum" -> 1.0, "ranges" -> 6.0,
      "modes" -> 2.0, "mean" -> 3.0, "median" -> 2.0), x)
    assertEquals(math.sqrt(5.5), stats("x").getAs[Double]("std"), 1e-12)
    assertNull(stats("x").getAs[Any]("skewness"))
    val g = stats("g")
    assertEquals(Seq(4.0, 1.0, "b"), Seq(g.getAs[Double]("fullnums"), g.getAs[Double]("missingValueCount"), g.getAs[String]("maximumCount")))
  }

  @Test
  def correlationMatrixPearsonAndSpearman(): Unit = {
    val df = (1 to 6).map(i => (i.toDouble, 2.0 * i + 1, -1.0 * i, math.pow(i, 3))).toDF("x", "y", "z", "c")
    def corr(method: String) = runOperator("com.valdarex.tempo.mine.cloud.dp.correlationcoefficient.behavior.CorrelationCoefficientBehavior",
      inputs = Seq(df), params = Map("filedNames" -> "x,y,z,c", "method" -> method)).assertFinished()
      .dataset("out").collect().map(r => (r.getString(0) + r.getString(1)) -> r.getDouble(2)).toMap
    val pearson = corr("pearson")
    assertEquals(6, pearson.size)
    assertEquals(1.0, pearson("xy"), 1e-12)
    assertEquals(-1.0, pearson("xz"), 1e-12)
    assertTrue(pearson("xc") < 0.99)
    assertEquals(1.0, corr("spearman")("xc"), 1e-12)
  }

  @Test
  def anovaTableOfOneFactor(): Unit = {
    val df = Seq(("a", 1.0), ("a", 2.0), ("a", 3.0), ("b", 4.0), ("b", 5.0), ("b", 6.0), ("c", 7.0), ("c", 8.0), ("c", 9.0))
      .toDF("grp", "v")
    val op = pkg + "anova.behavior.AnovaBehavior"
    val run = runOperator(op, inputs = Seq(df), params = Map("factor" -> "grp", "y" -> "v"), outPorts = Seq("exa", "graph"))
      .assertFinished()
    // Group means 2, 5, 8: SS between 54 on 2 df, within 6 on 6 df, F = 27, and for F(2, 6)
    // P(F > f) = (1 + 2f / 6)^-3 = 0.001.
    val t = table(run.dataset("out"))
    assertEquals(Seq(2.0, 6.0), Seq(t("自由度").getDouble(1), t("自由度").getDouble(2)))
    assertEquals(Seq(54.0, 6.0), Seq(t("平方和").getDouble(1), t("平方和").getDouble(2)))
    assertEquals(27.0, t("F值").getDouble(1), 1e-9)
    assertEquals(0.001, t("p值").getDouble(1), 1e-9)
    val total = insight[AnovaInsightData](run).getTotal
    assertEquals(Seq("8", "60.0"), Seq(total.getDegree, total.getSquarePlus))
    val missing = runOperator(op, inputs = Seq(Seq(("a", Some(1.0)), ("b", None)).toDF("grp", "v")),
      params = Map("factor" -> "grp", "y" -> "v"))
    assertEquals(Seq("FAILED", "ALG-V001"), Seq(missing.status, code(missing)))
  }

  @Test
  def qqAndPpPointsAgainstTheChosenDistribution(): Unit = {
    val df = Seq((1.0, 5.0), (2.0, 1.0), (3.0, 4.0), (4.0, 2.0), (5.0, 3.0)).toDF("a", "b")
    val qq = insight[QQCheckInsightData](runOperator(pkg + "qqcheck.behavior.QQCheckBehavior", inputs = Seq(df),
      params = Map("colName" -> "a", "distriPattern" -> "uniform"), outPorts = Seq("exa", "graph")).assertFinished())
    // Uniform(1, 5) quantiles at (i - 0.5) / 5.
    val points = qq.getDataSetList.asScala.map(_.asScala.map(_.doubleValue))
    assertEquals(Seq(1.0, 2.0, 3.0, 4.0, 5.0), points.map(_(0)))
    points.map(_(1)).zip(Seq(1.4, 2.2, 3.0, 3.8, 4.6)).foreach { case (y, e) => assertEquals(e, y, 1e-9) }

    val op = pkg + "ppcheck.behavior.PPCheckBehavior"
    def pp(cols: Map[String, String]) = runOperator(op, inputs = Seq(df), params = Map("distriPattern" -> "normal",
      "varType" -> "doubleVar"), maps = Map("ppcheck_columnparam" -> cols), outPorts = Seq("exa", "graph"))
    val ppi = insight[PpCheckInsightData](pp(Map("0" -> "a|a|DOUBLE|regular", "1" -> "b|b|DOUBLE|regular")).assertFinished())
    val normal = new NormalDistribution(3.0, math.sqrt(2.5))
    assertEquals(Seq("0.1", "0.3", "0.5", "0.7", "0.9"), ppi.getxLabel.asScala)
    ppi.getyLabel1.asScala.map(_.toDouble).zip(1 to 5).foreach { case (y, x) => assertEquals(normal.cumulativeProbability(x), y, 1e-9) }
    assertEquals(ppi.getyLabel1, ppi.getyLabel2)
    val none = pp(Map())
    assertEquals(Seq("FAILED", "ALG-E129"), Seq(none.status, code(none)))
  }

  @Test
  def probitFitAndFiducialLimitsOfALog10Dose(): Unit = {
    // Shares responding exactly Phi(-2 + log10(dose)): the fit recovers intercept -2 and slope 1,
    // and the dose of 50 % response is 10^2.
    val normal = new NormalDistribution()
    val df = (0 to 4).map(i => (math.pow(10, i), (100.0 + i) * normal.cumulativeProbability(i - 2.0), 100.0 + i))
      .toDF("dose", "r", "n")
    val op = pkg + "probitregression.behavior.ProbitRegressionBehavior"
    val params = Map("covariate" -> "dose", "responseFrequency" -> "r", "totalObserved" -> "n", "transformMethod" -> "log10")
    val ins = insight[ProbitRegressionInsightData](runOperator(op, inputs = Seq(df), params = params,
      outPorts = Seq("exa", "graph")).assertFinished())
    def rows(t: java.util.ArrayList[java.util.ArrayList[String]]) = t.asScala.drop(2).map(_.asScala)
    val coef = rows(ins.getCoefEstimate).map(r => r(0) -> r(1).toDouble).toMap
    assertEquals(1.0, coef("dose"), 1e-6)
    assertEquals(-2.0, coef("intercept"), 1e-6)
    assertEquals(0.0, rows(ins.getCountAndErrorDf).head(1).toDouble, 1e-6)
    val median = rows(ins.getConfidenceLimit).find(_(0).toDouble == 0.5).get.map(_.toDouble)
    assertEquals(100.0, median(1), 1e-4)
    assertTrue(median(2) < 100.0 && median(3) > 100.0)
    assertEquals(5, rows(ins.getProbitTransResponse).size)
    val constant = runOperator(op, inputs = Seq(df.withColumn("dose", org.apache.spark.sql.functions.lit(1.0))), params = params)
    assertEquals(Seq("FAILED", "ALG-V005"), Seq(constant.status, code(constant)))
  }

  @Test
  def canonicalAndPartialCorrelationOfOrthogonalDesigns(): Unit = {
    val rows = (0 until 8).map(i => (u(0)(i), u(1)(i), u(0)(i) + u(2)(i), u(1)(i) + 2 * u(3)(i)))
    val df = rows.toDF("a1", "a2", "b1", "b2")
    val run = runOperator(pkg + "canonicalcorr.behavior.CanonicalCorrBehavior", inputs = Seq(df), params = Map("num" -> "2"),
      maps = Map("colSetA" -> Map("0" -> "a1", "1" -> "a2"), "colSetB" -> Map("0" -> "b1", "1" -> "b2")),
      outPorts = Seq("exa", "graph")).assertFinished()
    val out = run.dataset("out").collect().map(r => (r.getString(0), r.getString(1), r.getString(2)) -> r.getDouble(3)).toMap
    // The pairs (a1, b1) and (a2, b2) are the canonical pairs, correlated 1/sqrt(2) and 1/sqrt(5).
    assertEquals(1 / math.sqrt(2), out(("典型相关系数", "1", "典型相关系数")), 1e-9)
    assertEquals(1 / math.sqrt(5), out(("典型相关系数", "2", "典型相关系数")), 1e-9)
    assertEquals(1.0, out(("第一组变量与其典型变量之间的相关性", "a1", "V1")), 1e-9)
    assertEquals(0.0, out(("第一组变量与其典型变量之间的相关性", "a2", "V1")), 1e-9)
    assertEquals(1 / math.sqrt(8.0 / 7), out(("第一组变量的原始典型系数", "a1", "V1")), 1e-9)

    // one column on one side: one canonical pair
    val single = runOperator(pkg + "canonicalcorr.behavior.CanonicalCorrBehavior", inputs = Seq(df), params = Map("num" -> "1"),
      maps = Map("colSetA" -> Map("0" -> "a1"), "colSetB" -> Map("0" -> "b1", "1" -> "b2")),
      outPorts = Seq("exa", "graph")).assertFinished()
    val summary = single.dataset("out").collect().filter(_.getString(0) == "典型相关系数").map(r => (r.getString(1), r.getString(2)) -> r.getDouble(3)).toMap
    assertEquals(Set("1"), summary.keySet.map(_._1))
    assertEquals(1 / math.sqrt(2), summary(("1", "典型相关系数")), 1e-9)

    // x and y share only z: correlated 1/2, partial correlation given z is 0.
    val xyz = (0 until 8).map(i => (u(0)(i) + u(1)(i), u(0)(i) + u(2)(i), u(0)(i))).toDF("x", "y", "z")
    val partial = insight[PartialCorrInsightData](runOperator(pkg + "partialcorr.behavior.PartialCorrBehavior",
      inputs = Seq(xyz), params = Map("controlval" -> "z", "corrvar" -> "x|y", "method" -> "pearson"),
      outPorts = Seq("exa", "graph")).assertFinished())
    assertEquals(Seq("x", "y", "z"), partial.getNumColList.asScala)
    assertEquals(0.5, partial.getCorrList.get(0).get(1).toDouble, 1e-12)
    assertEquals(0.0, partial.getPartialCorrList.get(0).get(1).toDouble, 1e-12)
    assertEquals(1.0, partial.getPartialCorrList.get(1).get(1).toDouble, 1e-12)
  }
}
