package com.valdarex.tempo.mine.cloud.process

import com.valdarex.tempo.TestSpark
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.cloud.process.OperatorFlows.runOperator
import org.apache.spark.sql.DataFrame
import org.junit.Assert._
import org.junit.Test

/** Row operators (order, data filter, random sample, sampling, random split, balance) run in flows. */
class RowOperatorsFlowTest {

  private val spark = TestSpark.session

  import spark.implicits._

  private def rows(df: DataFrame): Seq[String] = df.collect().map(_.mkString(",")).toSeq

  @Test
  def orderSortsByKeysInPrecedence(): Unit = {
    val df = Seq(("b", 1.0), ("a", 2.0), ("b", 3.0), ("a", 1.0)).toDF("g", "v")
    val run = runOperator("com.valdarex.tempo.mine.cloud.dp.order.behavior.OrderBehavior", inputs = Seq(df),
      maps = Map("choosedMeta" -> Map("0" -> "g|g|STRING|regular|ASC", "1" -> "v|v|DOUBLE|regular|DESC")))
    run.assertFinished()
    assertEquals(Seq("a,2.0", "a,1.0", "b,3.0", "b,1.0"), rows(run.dataset()))
  }

  @Test
  def dataFilterKeepsRowsMeetingAllTests(): Unit = {
    val df = Seq(("a", 1.0), ("a", 2.5), ("b", 3.0), ("c", 4.0)).toDF("g", "v")
    def filter(condition: String, values: String) =
      runOperator("com.valdarex.tempo.mine.cloud.dp.datafilter.behavior.DatafilterBehavior", inputs = Seq(df),
        params = Map("filedNames" -> "v|g", "filedTypes" -> "DOUBLE|STRING", "processMethods" -> ">=|in",
          "selfValues" -> values, "condition" -> condition))
    assertEquals(Seq("a,2.5", "c,4.0"), rows(filter("and", """["2","a,c"]""").assertFinished().dataset()))
    assertEquals(Seq("a,1.0", "a,2.5", "b,3.0", "c,4.0"), rows(filter("or", "2|a,c").assertFinished().dataset()))
    // nothing left: the operator refuses an empty result
    assertEquals("FAILED", filter("and", "9|a").status)
    // a DATETIME test compares the time of day too
    val times = Seq("2020-01-05 08:00:00", "2020-01-05 18:00:00").toDF("t").select($"t".cast("timestamp").as("t"))
    val later = runOperator("com.valdarex.tempo.mine.cloud.dp.datafilter.behavior.DatafilterBehavior", inputs = Seq(times),
      params = Map("filedNames" -> "t", "filedTypes" -> "DATETIME", "processMethods" -> ">",
        "selfValues" -> """["2020-01-05 12:00:00"]""", "condition" -> "and")).assertFinished().dataset()
    assertEquals(Seq("2020-01-05 18:00:00.0"), rows(later))
  }

  @Test
  def randomSampleDrawsExactSizesPerStratum(): Unit = {
    val df = (1 to 10).map(i => (i, if (i <= 6) "x" else "y")).toDF("id", "label")
    def sample(method: String) =
      runOperator("com.valdarex.tempo.mine.cloud.dp.randomsample.behavior.RandomsampleBehavior", inputs = Seq(df),
        params = Map("label" -> "label", "sampleType" -> method, "sampleSize" -> "0.5", "seed" -> "7",
          "sizeType" -> "percentage")).assertFinished().dataset()
    val simple = sample("random")
    assertEquals(5, simple.count())
    assertEquals(5, simple.distinct().count())
    val strata = sample("stratified").groupBy("label").count().as[(String, Long)].collect().toMap
    assertEquals(Map("x" -> 3L, "y" -> 2L), strata)
  }

  @Test
  def samplingTakesTopNAndWholeStrata(): Unit = {
    val df = Seq((1, "a"), (2, "ab"), (3, "ab"), (4, "a")).toDF("id", "g")
    def sample(kind: String, size: String, sizeType: String) =
      runOperator("com.valdarex.tempo.mine.cloud.dp.sample.behavior.SamplingBehavior", inputs = Seq(df),
        params = Map("include" -> "false", "filedNames" -> "g", "replace" -> kind, "sampleSize" -> size,
          "topN" -> sizeType, "useSeed" -> "true", "seed" -> "1")).assertFinished().dataset()
    assertEquals(Seq("1,a", "2,ab"), rows(sample("nonreplace", "2", "topN")))
    // stratified by g, 100 % of each stratum: every row once
    assertEquals(Seq("1,a", "2,ab", "3,ab", "4,a"), rows(sample("stratified", "100", "percentage").orderBy("id")))
  }

  @Test
  def samplingKeepsTheMissingValueAsAStratum(): Unit = {
    val df = Seq((1, "a"), (2, null), (3, "b"), (4, null)).toDF("id", "g")
    val run = runOperator("com.valdarex.tempo.mine.cloud.dp.sample.behavior.SamplingBehavior", inputs = Seq(df),
      params = Map("include" -> "false", "filedNames" -> "g", "replace" -> "stratified", "sampleSize" -> "1",
        "topN" -> "topN", "useSeed" -> "true", "seed" -> "1"))
    // the first row of each stratum: a, b and the rows without g
    assertEquals(Seq("1,a", "2,null", "3,b"), rows(run.assertFinished().dataset().orderBy("id")))
  }

  @Test
  def randomSplitCutsExactProportions(): Unit = {
    val df = (1 to 10).toDF("id")
    val run = runOperator("com.valdarex.tempo.mine.cloud.dp.randomsplitdataset.behavior.RandomSplitDatasetBehavior",
      inputs = Seq(df), params = Map("splitProportions" -> "60|30|10", "useSeed" -> "true", "seed" -> "3"),
      outPorts = Seq("exa", "exa1", "exa2")).assertFinished()
    val parts = Seq("exa", "exa1", "exa2").map(p => run.dataset(p).as[Int].collect().toSeq)
    assertEquals(Seq(6, 3, 1), parts.map(_.size))
    assertEquals((1 to 10).toSet, parts.flatten.toSet)
  }

  @Test
  def balanceResamplesEachClassToItsTarget(): Unit = {
    val df = (1 to 10).map(i => (i, if (i <= 8) "x" else "y", "k")).toDF("id", "label", "other")
    def balance(method: String) =
      runOperator("com.valdarex.tempo.mine.cloud.dp.balance.behavior.BalanceBehavior", inputs = Seq(df),
        params = Map("balanceConditions" -> "label,x,5|label,y,5", "balanceMethod" -> method, "seed" -> "5"))
    val out = balance("AbsoluteNum").assertFinished().dataset()
    assertEquals(Map("x" -> 5L, "y" -> 5L), out.groupBy("label").count().as[(String, Long)].collect().toMap)
    assertEquals(5, out.filter($"label" === "x").distinct().count())
    assertEquals(Set(9, 10), out.filter($"label" === "y").select("id").as[Int].collect().toSet)
    val failed = balance("Unknown")
    assertEquals("FAILED", failed.status)
    assertEquals("ALG-E119", failed.error.asInstanceOf[MineException].getCode)
  }
}
