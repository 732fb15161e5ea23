package org.apache.spark.ml.tempo.cleaning

import java.nio.file.Files

import com.valdarex.tempo.TestSpark
import com.valdarex.tempo.mine.FlowTestSupport.{FlowRun, runOperator}
import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.linalg.Vector
import org.apache.spark.ml.tempo.process.cleaning.factor.FactorAnalysisModel
import org.apache.spark.ml.tempo.process.cleaning.svd.SVDModel
import org.apache.spark.sql.DataFrame
import org.junit.Assert._
import org.junit.Test

/** PCA, SVD and factor analysis in flows (ports exa and model), on designs whose answer is known. */
class DimensionReductionFlowTest {

  private val spark = TestSpark.session

  import spark.implicits._

  private val dp = "com.valdarex.tempo.mine.cloud."

  private def reduce(op: String, df: DataFrame, params: Map[String, String]): FlowRun =
    runOperator(dp + op, params, inputs = Seq(df), outPorts = Seq("exa", "model"),
      maps = Map("cols" -> df.columns.zipWithIndex.map { case (c, i) => i.toString -> c }.toMap)).assertFinished()

  private def vectors(run: FlowRun, col: String): Seq[Array[Double]] =
    run.dataset().select(col).collect().map(_.getAs[Vector](0).toArray).toSeq

  private def pipeline(run: FlowRun): PipelineModel = run.model().getData.asInstanceOf[PipelineModel]

  @Test
  def pcaKeepsTheComponentsThatReachTheVarianceShare(): Unit = {
    // a = 4 s1 and b = s2 with s1, s2 orthogonal and of equal variance: the shares are 16/17 and 1/17
    val df = Seq((4.0, 1.0), (-4.0, 1.0), (4.0, -1.0), (-4.0, -1.0)).toDF("a", "b")
    def pca(percentage: String) = reduce("dp.pca.behavior.PcaBehavior", df,
      Map("isPercentage" -> "true", "percentage" -> percentage, "k" -> "1"))
    val one = pca("0.94")
    assertTrue(vectors(one, "Pca_Vector").forall(v => v.length == 1 && math.abs(math.abs(v(0)) - 4) < 1e-9))
    assertEquals(2, vectors(pca("95"), "Pca_Vector").head.length)
    val saved = Files.createTempDirectory("pca").resolve("m").toString
    pipeline(one).save(saved)
    assertEquals(1, PipelineModel.load(saved).transform(df).select("Pca_Vector").head().getAs[Vector](0).size)
  }

  @Test
  def svdProjectsOnTheLargestSingularVectors(): Unit = {
    val df = Seq((3.0, 0.0), (0.0, 4.0)).toDF("a", "b")
    val run = reduce("dp.svd.behavior.SVDBehavior", df, Map("k" -> "1", "svdMethod" -> "svd"))
    assertEquals(Seq(0.0, 4.0), vectors(run, "SVD_Vector").map(v => math.abs(v(0))))
    val v = pipeline(run).stages(0).asInstanceOf[SVDModel].v
    assertEquals(1.0, math.abs(v(1, 0)), 1e-9)
  }

  @Test
  def factorAnalysisWithVarimaxFindsTheTwoGroups(): Unit = {
    // columns 1, 2, 4, 7 of the 8 x 8 Hadamard matrix are orthogonal with mean 0
    def h(i: Int, j: Int): Double = if (Integer.bitCount(i & j) % 2 == 0) 1.0 else -1.0
    val df = (0 until 8).map(i => (h(i, 1) + 0.5 * h(i, 2), h(i, 1) - 0.5 * h(i, 2), h(i, 4) + 0.5 * h(i, 7),
      h(i, 4) - 0.5 * h(i, 7))).toDF("x1", "x2", "x3", "x4")
    val run = reduce("statistics.factor.behavior.FactorBehavior", df,
      Map("method" -> "varimax", "factorMethod" -> "pca", "ifDenfine" -> "true", "k" -> "2"))
    // correlation 0.6 within a group, 0 across: loadings sqrt(0.8) on the group's factor
    val loadings = pipeline(run).stages(0).asInstanceOf[FactorAnalysisModel].v.transpose
    val first = math.abs(loadings(0, 0)) > 0.5
    Seq(0, 1, 2, 3).foreach { i =>
      val own = if ((i < 2) == first) 0 else 1
      assertEquals(math.sqrt(0.8), loadings(i, own), 1e-6)
      assertEquals(0.0, loadings(i, 1 - own), 1e-6)
    }
    val scores = vectors(run, "FactorAnalysis_Vector")
    assertEquals(2, scores.head.length)
    val saved = Files.createTempDirectory("factor").resolve("m").toString
    pipeline(run).save(saved)
    val reloaded = PipelineModel.load(saved).transform(df).select("FactorAnalysis_Vector").collect().map(_.getAs[Vector](0).toArray)
    reloaded.zip(scores).foreach { case (a, b) => assertArrayEquals(b, a, 1e-9) }
  }
}
