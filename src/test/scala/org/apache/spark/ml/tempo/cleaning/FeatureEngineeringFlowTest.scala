package org.apache.spark.ml.tempo.cleaning

import java.nio.file.Files

import com.valdarex.tempo.TestSpark
import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.dp.variableselection.VariableSelectionInsightData
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.FlowTestSupport.{FlowRun, runOperator}
import com.valdarex.tempo.mine.cloud.featureengineering.woe.WoeInsightData
import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.linalg.Vector
import org.apache.spark.ml.tempo.process.cleaning.bin.MeritChiMergeModel
import org.apache.spark.sql.DataFrame
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/** WOE binning, rough-set variable selection, automatic features and record similarity in flows. */
class FeatureEngineeringFlowTest {

  private val spark = TestSpark.session

  import spark.implicits._

  private val cloud = "com.valdarex.tempo.mine.cloud."

  // good = label 0; x <= 2 holds 3 good and 1 bad rows, x > 2 holds 1 good and 3 bad rows
  private val credit = Seq((1.0, 0), (1.0, 0), (2.0, 0), (2.0, 1), (3.0, 0), (3.0, 1), (4.0, 1), (4.0, 1)).toDF("x", "y")

  private def woe(df: DataFrame, params: (String, String)*): FlowRun =
    runOperator(cloud + "featureengineering.woe.behavior.WoeBehavior", Map("inputCols" -> "x", "binRules" -> "1",
      "numBinInfos" -> """[{"x":[["low","",2],["high",2,""]]}]""", "charBinInfos" -> "[]", "isLoadWoeModel" -> "false",
      "isSuperviseBin" -> "true", "minbiningnum" -> "2", "minchisquare" -> "3.841", "stopRule" -> "1", "label" -> "y",
      "goodName" -> "0", "posInifnity" -> "5", "neInifnity" -> "-5", "isReplaceInifnity" -> "true") ++ params,
      inputs = Seq(df), outPorts = Seq("exa", "model"), maps = Map("equfreqMap" -> Map("0" -> "x|3"),
        "newMetadata" -> Map("0" -> "x|x|DOUBLE|regular", "1" -> "y|y|INT|regular", "2" -> "x_woe|x_woe|DOUBLE|regular")))

  private def woeOf(run: FlowRun): Seq[Double] = run.dataset().orderBy("x").select("x_woe").as[Double].collect().toSeq

  @Test
  def woeOfUserBinsAndChiMergeBinsAndOfALoadedModel(): Unit = {
    val user = woe(credit).assertFinished()
    assertEquals(Seq.fill(4)(math.log(3)) ++ Seq.fill(4)(-math.log(3)), woeOf(user))
    val model = user.model().getData.asInstanceOf[MeritChiMergeModel]
    assertEquals(math.log(3), model.columns.head.iv, 1e-9)
    assertTrue(user.insights.map(_._2).collectFirst { case i: WoeInsightData => i.getWoeModelStr }.get.contains("\"high\""))

    // ChiMerge down to 2 bins: {1, 2, 3} (4 good, 2 bad) and {4} (2 bad, WOE -inf replaced by -5)
    val chi = woe(credit, "binRules" -> "0").assertFinished()
    assertEquals(Seq.fill(6)(math.log(2)) ++ Seq.fill(2)(-5.0), woeOf(chi))
    val bins = chi.model().getData.asInstanceOf[MeritChiMergeModel].columns.head
    assertEquals(Seq("(-inf,3.0]", "(3.0,+inf]"), bins.bins.map(_.name))
    assertEquals(0.5 * math.log(2) + 2.5, bins.iv, 1e-9)
    // a column with no value at all: one bin
    val empty = woe(Seq[(Option[Double], Int)]((None, 0), (None, 1)).toDF("x", "y"), "binRules" -> "0").assertFinished()
    assertEquals(1, empty.model().getData.asInstanceOf[MeritChiMergeModel].columns.head.bins.size)

    val saved = Files.createTempDirectory("woe").resolve("model").toString
    model.save(saved)
    assertTrue(MeritChiMergeModel.loadMoldeFile(saved + "/woe.model").contains("\"low\""))
    val loaded = woe(Seq((0.0, 1), (9.0, 1)).toDF("x", "y"), "isLoadWoeModel" -> "true", "woeModel" -> saved).assertFinished()
    assertEquals(Seq(math.log(3), -math.log(3)), woeOf(loaded))
    val missing = woe(credit, "isLoadWoeModel" -> "true", "woeModel" -> (saved + "_absent"))
    assertEquals("ALG-E128", missing.error.asInstanceOf[MineException].getCode)
  }

  @Test
  def variableSelectionRanksByRoughSetDependency(): Unit = {
    // y is a function of a; c = "u" picks out 4 rows that are all "n"; b says nothing
    val df = (0 until 20).map(i => ((i / 4).toDouble, (i % 2).toDouble, if (i < 4) "u" else "v", if (i < 8) "n" else "p"))
      .toDF("a", "b", "c", "y")
    val run = runOperator(cloud + "dp.variableselection.behavior.VariableSelectionBehavior", Map("selectionMethod" -> "roughset"),
      inputs = Seq(df), outPorts = Seq("exa", "graph"), maps = Map("variableselection_label" -> Map("0" -> "y|y|STRING|label"),
        "variableselection_feature" -> Map("0" -> "a|a|DOUBLE|regular", "1" -> "b|b|DOUBLE|regular", "2" -> "c|c|STRING|regular")))
      .assertFinished()
    val insight = run.insights.map(_._2).collectFirst { case i: VariableSelectionInsightData => i }.get
    assertEquals(Seq("a", "c", "b"), insight.getColNames.asScala)
    assertEquals(Seq(1.0, 0.2, 0.0), insight.getColImp.asScala.map(_.toDouble))
  }

  @Test
  def autoFeatureFiltersAndEncodesOrUsesTreeLeaves(): Unit = {
    val df = (1 to 10).map(i => (i.toDouble, 5.0, if (i <= 5) "a" else if (i < 10) "b" else "c", if (i > 5) "yes" else "no"))
      .toDF("x", "k", "g", "label")
    def auto(tag: String) = runOperator(cloud + "feature.AutoFeatureBehavior", Map("minStd" -> "0.1", "maxNomPre" -> "0.9",
      "minNomPre" -> "0.1", "minNom" -> "2", "seed" -> "1", "maxIter" -> "3", "convergenceTol" -> "0.01", "stepSize" -> "0.1",
      "gbdtMaxDepth" -> "2", "maxBin" -> "32", "tag" -> tag, "binNum" -> "2", "vectorCol" -> "fv"), inputs = Seq(df),
      outPorts = Seq("exa", "model"), roles = Map("x" -> "prediction", "k" -> "prediction", "g" -> "prediction", "label" -> "label"))
      .assertFinished()
    def features(out: DataFrame) = out.orderBy("x").select("fv").collect().map(_.getAs[Vector](0).toArray.toSeq).toSeq
    // k (no spread) is left out; x, its 2 bins, g's levels a, b and "other" (c has 1 row)
    val encoded = features(auto("0").dataset())
    assertEquals(Seq(1.0, 1, 0, 1, 0, 0), encoded.head)
    assertEquals(Seq(10.0, 0, 1, 0, 0, 1), encoded.last)
    val trees = auto("1")
    val leaves = features(trees.dataset())
    assertTrue(leaves.forall(v => v.sum == 3.0 && v.forall(x => x == 0 || x == 1)))
    val saved = Files.createTempDirectory("autofeature").resolve("m").toString
    trees.model().getData.asInstanceOf[PipelineModel].save(saved)
    assertEquals(leaves, features(PipelineModel.load(saved).transform(df)))
  }

  @Test
  def similarityOfEveryPairOfRecords(): Unit = {
    val df = Seq(("p", 0.0, 0.0), ("q", 3.0, 4.0), ("r", 0.0, 1.0)).toDF("id", "a", "b")
    val out = runOperator(cloud + "similaritiesmeasure.behavior.SimilaritiesMeasureBehavior",
      Map("idColumnName" -> "id", "method" -> "euclidean"), inputs = Seq(df), outPorts = Seq("exa", "out"),
      maps = Map("similaritiesmeasure_self_var" -> Map("0" -> "a|a|DOUBLE|regular", "1" -> "b|b|DOUBLE|regular")))
      .assertFinished().dataset("out")
    val sim = out.collect().map(r => (r.getString(0), r.getString(1)) -> r.getDouble(2)).toMap
    assertEquals(9, sim.size)
    assertEquals(1.0 / 6, sim(("p", "q")), 1e-9)
    assertEquals(0.5, sim(("r", "p")), 1e-9)
    assertEquals(1.0, sim(("q", "q")), 1e-9)
  }
}
