package org.apache.spark.ml.tempo.estimation

import java.nio.file.Files

import com.valdarex.tempo.TestSpark
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.FlowTestSupport.{FlowRun, runOperator}
import org.apache.spark.ml.PipelineModel
import org.apache.spark.sql.DataFrame
import org.junit.Assert._
import org.junit.Test

/** The comprehensive evaluation operators run in flows: data made here -> operator -> END. */
class EvaluationFlowTest {

  private val spark = TestSpark.session

  import spark.implicits._

  private def scores(df: DataFrame, key: String = "name", score: String = "prediction"): Map[String, Double] =
    df.select(key, score).as[(String, Double)].collect().toMap

  private def assertScores(expected: Map[String, Double], actual: Map[String, Double]): Unit = {
    assertEquals(expected.keySet, actual.keySet)
    expected.foreach { case (k, v) => assertEquals(k, v, actual(k), 1e-9) }
  }

  /** Code of the MineException that failed the run (a check inside a Spark task arrives wrapped). */
  private def code(run: FlowRun): String =
    Iterator.iterate(run.error)(_.getCause).takeWhile(_ != null).collectFirst { case e: MineException => e.getCode }.orNull

  // q: the more the better; r: the less the better. A is best on both, C worst on both.
  private val abc = Seq(("A", 3.0, 1.0), ("B", 2.0, 2.0), ("C", 1.0, 3.0)).toDF("name", "q", "r")

  @Test
  def topsisRanksTheDominatingObjectFirstAndTheModelReloads(): Unit = {
    val op = "com.valdarex.tempo.mine.cloud.evaluation.topsis.behavior.TopsisBehavior"
    def topsis(df: DataFrame, factors: Map[String, String]) = runOperator(op, inputs = Seq(df),
      params = Map("evalObj" -> "name"), maps = Map("evalFactor" -> factors, "weight" -> factors.mapValues(_ => "1")),
      outPorts = Seq("exa", "model"))
    val run = topsis(abc, Map("q" -> "1", "r" -> "-1")).assertFinished()
    // A is the ideal solution, C the anti-ideal one, B halfway between them.
    val expected = Map("A" -> 1.0, "B" -> 0.5, "C" -> 0.0)
    assertScores(expected, scores(run.dataset()))
    val dir = Files.createTempDirectory("topsis").resolve("model").toString
    run.model().getData.asInstanceOf[PipelineModel].save(dir)
    assertScores(expected, scores(PipelineModel.load(dir).transform(abc)))
    val bad = topsis(abc.withColumnRenamed("q", "q#1"), Map("q#1" -> "1", "r" -> "-1"))
    assertEquals(Seq("FAILED", "ALG-C010"), Seq(bad.status, code(bad)))
  }

  // Scaled into [0, 1] (r reversed): q' = (0, 0, 1), r' = (0, 1, 1).
  private val xyz = Seq(("X", 10.0, 5.0), ("Y", 10.0, 0.0), ("Z", 20.0, 0.0)).toDF("name", "q", "r")

  @Test
  def entropyWeightsFollowTheIndicatorsInformation(): Unit = {
    val op = "com.valdarex.tempo.mine.cloud.comprehensiveevaluation.entropyevaluation.behavior.EntropyEvaluationBehavior"
    def entropy(df: DataFrame) = runOperator(op, inputs = Seq(df),
      params = Map("evalObj" -> "name", "isNormalized" -> "true", "normalMinValue" -> "0", "normalMaxValue" -> "1"),
      maps = Map("entropyevaluation_cols" -> Map("0" -> "q|q|DOUBLE|regular|1", "1" -> "r|r|DOUBLE|regular|-1")),
      outPorts = Seq("exa", "model"))
    val run = entropy(xyz).assertFinished()
    // q' puts all its mass on Z: entropy 0, diversity 1; r' is spread evenly over two of three
    // objects: entropy ln 2 / ln 3.
    val d = 1 - math.log(2) / math.log(3)
    val (wq, wr) = (1 / (1 + d), d / (1 + d))
    assertScores(Map("X" -> 0.0, "Y" -> wr, "Z" -> (wq + wr)), scores(run.dataset()))
    val dup = entropy(xyz.union(xyz.limit(1)))
    assertEquals(Seq("FAILED", "ALG-V009"), Seq(dup.status, code(dup)))
  }

  @Test
  def ahpScoresTheWeightedScaledIndicators(): Unit = {
    val run = runOperator("com.valdarex.tempo.mine.cloud.evalutation.ahp.behavior.AHPBehavior", inputs = Seq(xyz),
      params = Map("evalObj" -> "name", "isNormalized" -> "true", "normalMinValue" -> "0", "normalMaxValue" -> "1",
        "tagColumnMeta" -> "prediction|prediction|DOUBLE|regular"),
      maps = Map("ahp_eval" -> Map("0" -> "q|q|DOUBLE|regular|1|3", "1" -> "r|r|DOUBLE|regular|-1|1")),
      outPorts = Seq("exa", "model")).assertFinished()
    // Weights 3 : 1 become 0.75 and 0.25.
    assertScores(Map("X" -> 0.0, "Y" -> 0.25, "Z" -> 1.0), scores(run.dataset()))
  }

  @Test
  def fuzzyEvaluationComposesMembershipsOfTheGrades(): Unit = {
    val df = Seq(("X", 90.0, 60.0), ("Y", 85.0, 75.0)).toDF("name", "f1", "f2")
    def fce(method: String, operator: String) = runOperator("com.valdarex.tempo.mine.cloud.evaluation.fce.behavior.FceBehavior",
      inputs = Seq(df), params = Map("evalObj" -> "name", "remark" -> "good|fair|poor", "remarkValue" -> "90|75|60",
        "method" -> method, "operator" -> operator),
      maps = Map("fce_factor" -> Map("0" -> "f1|f1|DOUBLE|regular|3", "1" -> "f2|f2|DOUBLE|regular|2"),
        "metadata" -> Map("0" -> "name|name|STRING|regular", "1" -> "prediction|prediction|DOUBLE|regular")),
      outPorts = Seq("exa", "model")).assertFinished().dataset()
    // Weights 0.6, 0.4. X: f1 is good, f2 poor: B = (0.6, 0, 0.4), 0.6 * 90 + 0.4 * 60 = 78.
    // Y: f1 2/3 good and 1/3 fair, f2 fair: B = (0.4, 0.6, 0), 0.4 * 90 + 0.6 * 75 = 81.
    val weighted = fce("M(·,⊕)", "weighted")
    assertEquals(Seq("Y", "X"), weighted.select("name").as[String].collect().toSeq)
    assertScores(Map("X" -> 78.0, "Y" -> 81.0), scores(weighted))
    assertEquals(0.6, weighted.where($"name" === "Y").select("fair").as[Double].head, 1e-9)
    // min-max composition, grade of maximum membership: X (0.6, 0, 0.4) and Y (0.6, 0.4, 0) are good.
    assertScores(Map("X" -> 90.0, "Y" -> 90.0), scores(fce("M(∧,∨)", "max")))
  }

  @Test
  def rfmScoresByTheEmpiricalDistribution(): Unit = {
    val df = Seq(("c1", 1, 4, 40.0), ("c2", 2, 3, 10.0), ("c3", 3, 2, 10.0), ("c4", 4, 1, 30.0)).toDF("name", "days", "times", "money")
    val out = runOperator("com.valdarex.tempo.mine.cloud.dp.rfm.behavior.RFMBehavior", inputs = Seq(df),
      params = Map("recent" -> "days", "frequency" -> "times", "currency" -> "money", "bins" -> "2|2|2", "weights" -> "1|2|3"))
      .assertFinished().dataset()
    // Two groups each: the two most recent, the two most frequent, and 30 and 40 spent score 2.
    val rows = out.select("name", "days", "days_score", "times_score", "money_score", "RFM").as[(String, Double, Double, Double, Double, Double)]
      .collect().map(r => r._1 -> (r._2, r._3, r._4, r._5, r._6)).toMap
    assertEquals(Map("c1" -> (1.0, 2.0, 2.0, 2.0, 12.0), "c2" -> (2.0, 2.0, 2.0, 1.0, 9.0),
      "c3" -> (3.0, 1.0, 1.0, 1.0, 6.0), "c4" -> (4.0, 1.0, 1.0, 2.0, 9.0)), rows)
  }
}
