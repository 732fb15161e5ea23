package org.apache.spark.ml.tempo.association

import com.valdarex.tempo.TestSpark
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.FlowTestSupport.{FlowRun, runOperator}
import org.apache.spark.ml.PipelineModel
import org.apache.spark.sql.{DataFrame, Row}
import org.junit.Assert._
import org.junit.Test

/** The association and recommendation operators run in flows: data made here -> operator -> END. */
class AssociationFlowTest {

  private val spark = TestSpark.session

  import spark.implicits._

  private val pkg = "com.valdarex.tempo.mine.cloud."

  // Five baskets, one a row (1: bought). Worked out by hand for support >= 0.6 (3 baskets): bread=1,
  // milk=1, diaper=1 4 each, beer=1 3, every "=0" item at most 2; {bread,milk}, {bread,diaper},
  // {milk,diaper}, {beer,diaper} (=1) 3 each; every rule of these pairs has confidence 3/4 except
  // beer -> diaper (3/3).
  private val baskets = Seq((1, 1, 0, 0), (1, 0, 1, 1), (0, 1, 1, 1), (1, 1, 1, 1), (1, 1, 1, 0))
    .toDF("bread", "milk", "diaper", "beer")

  private val items = Map("bread" -> "prediction", "milk" -> "prediction", "diaper" -> "prediction", "beer" -> "prediction")

  private def rules(df: DataFrame): Map[(String, String), Row] =
    df.collect().map(r => (r.getAs[String]("preItems"), r.getAs[String]("floItems")) -> r).toMap

  private def code(run: FlowRun): String =
    Iterator.iterate(run.error)(_.getCause).takeWhile(_ != null).collectFirst { case e: MineException => e.getCode }.orNull

  @Test
  def fpGrowthRulesAndFrequentItemSets(): Unit = {
    val run = runOperator(pkg + "association.fpgrowth.behavior.FPGrowthBehavior", inputs = Seq(baskets), roles = items,
      params = Map("minSupport" -> "0.6", "minConfidence" -> "0.7", "itemMax" -> "3", "isCustomizedparam" -> "false",
        "minLift" -> "0", "ruleSortBy" -> "confidence", "isfrequentSets" -> "true"),
      outPorts = Seq("exa", "out", "out2", "model")).assertFinished()
    val found = rules(run.dataset("out"))
    assertEquals(8, found.size)
    val beerDiaper = found(("beer=1", "diaper=1"))
    assertEquals(Seq(1.0, 0.6, 1.25, 0.12), Seq("confidence", "support", "lift", "leverage").map(beerDiaper.getAs[Double]))
    val breadMilk = found(("bread=1", "milk=1"))
    assertEquals(0.75 / 0.8, breadMilk.getAs[Double]("lift"), 1e-12)
    assertEquals(-0.04, breadMilk.getAs[Double]("leverage"), 1e-12)
    assertEquals(("beer=1", "diaper=1"), (run.dataset("out").head().getString(0), run.dataset("out").head().getString(1)))
    val sets = run.dataset("out2").collect().map(r => r.getString(0) -> (r.getString(1), r.getDouble(2))).toMap
    assertEquals(8, sets.size)
    assertEquals(("2", 0.6), sets("beer=1,diaper=1"))
    assertEquals(("1", 0.8), sets("bread=1"))
    // the fitted pipeline is saved and loaded with its rules
    val path = java.nio.file.Files.createTempDirectory("fpgrowth").resolve("m").toString
    run.model().getData.asInstanceOf[PipelineModel].save(path)
    assertEquals(8, PipelineModel.load(path).stages.head.asInstanceOf[
      org.apache.spark.ml.tempo.algorithm.association.fpgrowth.MeritFPGrowthModel].modelDf.count())
  }

  @Test
  def aprioriKeepsRulesOfEnoughLiftAndRefusesPositiveValue(): Unit = {
    val params = Map("minSup" -> "0.6", "minConf" -> "0.7", "maxItemNum" -> "3", "maxIterNum" -> "10",
      "isCustomizedparam" -> "false", "minLift" -> "1.0", "ruleSortBy" -> "lift", "isfrequentSets" -> "false")
    val op = pkg + "association.apriori.behavior.AprioriBehavior"
    val run = runOperator(op, params, inputs = Seq(baskets), roles = items, outPorts = Seq("exa", "out", "model"))
      .assertFinished()
    val found = rules(run.dataset("out"))
    assertEquals(Set(("beer=1", "diaper=1"), ("diaper=1", "beer=1")), found.keySet)
    assertEquals(0.75, found(("diaper=1", "beer=1")).getAs[Double]("confidence"), 1e-12)
    assertEquals(1.25, found(("diaper=1", "beer=1")).getAs[Double]("lift"), 1e-12)
    val refused = runOperator(op, params + ("posValue" -> "1"), inputs = Seq(baskets), roles = items,
      outPorts = Seq("exa", "out", "model"))
    assertEquals("FAILED", refused.status)
    assertEquals("ALG-E183", code(refused))
  }

  @Test
  def sequenceRulesFollowTheOrderOfDates(): Unit = {
    // Sequences by date: c1 a b c, c2 a c, c3 a b, c4 b c, c5 a b (rows out of order). With support
    // >= 0.4: a 4, b 4, c 3, <a b> 3, <a c> 2, <b c> 2; a -> b has confidence 3/4, the others 2/4.
    val df = Seq(("c1", 3, "c"), ("c1", 1, "a"), ("c1", 2, "b"), ("c2", 2, "c"), ("c2", 1, "a"), ("c3", 1, "a"),
      ("c3", 2, "b"), ("c4", 2, "c"), ("c4", 1, "b"), ("c5", 2, "b"), ("c5", 1, "a")).toDF("cid", "d", "item")
    val run = runOperator(pkg + "association.sequenceassociation.behavior.SequenceAssociationBehavior", inputs = Seq(df),
      roles = Map("item" -> "prediction"), params = Map("IDTag" -> "cid", "dateTag" -> "d", "minConf" -> "0.6",
        "minSup" -> "0.4", "maxItemNum" -> "3", "ruleSortBy" -> "confidence"), outPorts = Seq("exa", "out", "model"))
      .assertFinished()
    val found = run.dataset("out").collect().map(r => (r.getString(0), r.getString(1), r.getDouble(2), r.getDouble(3)))
    assertEquals(Seq(("a", "b", 0.75, 0.6)), found.toSeq)
  }

  @Test
  def collaborativeFilteringRecommendsTheBestScoredProducts(): Unit = {
    // Scores of rank one (user weight x product weight), all given: ALS of rank 1 gives them back,
    // so each user's best product is p3 and its predicted score close to the given one.
    val df = Seq(("u1", 1.0, 2.0, 4.0), ("u2", 2.0, 4.0, 8.0), ("u3", 0.5, 1.0, 2.0), ("u4", 1.5, 3.0, 6.0))
      .toDF("user", "p1", "p2", "p3")
    val run = runOperator(pkg + "recommendation.collaboratefilter.behavior.CollaboratefilterBehavior", inputs = Seq(df),
      roles = Map("user" -> "id", "p1" -> "prediction", "p2" -> "prediction", "p3" -> "prediction"),
      params = Map("recommend_nums" -> "2", "characteristics_dimension" -> "1", "iterations" -> "10",
        "regularization_parameter" -> "0.001", "RecommendProductsType" -> "true")).assertFinished()
    val recs = run.dataset().collect().map(r => (r.getString(0), r.getString(1), r.getFloat(2).toDouble))
    assertEquals(8, recs.length)
    val best = recs.groupBy(_._1).map { case (u, rs) => u -> rs.head }
    assertEquals(Set("p3"), best.values.map(_._2).toSet)
    assertEquals(8.0, best("u2")._3, 0.1)
    assertEquals(Seq("p3", "p2"), recs.filter(_._1 == "u1").map(_._2).toSeq)
  }
}
