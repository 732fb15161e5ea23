package com.valdarex.tempo.mine.cloud.graph

import java.sql.Timestamp

import com.valdarex.tempo.TestSpark
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.FlowTestSupport.{FlowRun, runOperator}
import com.valdarex.tempo.mine.cloud.graph.base.histogram.HistogramInsightData
import com.valdarex.tempo.mine.cloud.graph.base.minepie.MinePieInsightData
import com.valdarex.tempo.mine.cloud.graph.base.minescatter.MineScatterInsightData
import com.valdarex.tempo.mine.cloud.graph.group.groupline.GroupLineInsightData
import com.valdarex.tempo.mine.cloud.graph.group.groupscatter.GroupScatterInsightData
import com.valdarex.tempo.mine.operator.datameta.MineGraphDataSet
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._
import scala.reflect.ClassTag

/**
 * The chart operators run in flows (data made here -> chart -> END on its "graph" port): each passes its
 * input on ("exa") and computes its chart's data as the insight of the "graph" port.
 */
class ChartFlowTest {

  private val spark = TestSpark.session

  import spark.implicits._

  private val day = (d: Int) => Timestamp.valueOf(f"2020-01-$d%02d 10:00:00")

  // series "a": y = 2x on days 1..4; series "b": y = 10 + x on days 1..2
  private val df = (Seq((1.0, 2.0, "a", day(1)), (2.0, 4.0, "a", day(2)), (3.0, 6.0, "a", day(3)), (4.0, 8.0, "a", day(4)))
    ++ Seq((1.0, 11.0, "b", day(1)), (2.0, 12.0, "b", day(2)))).toDF("x", "y", "s", "d")

  private def chart(behavior: String, params: Map[String, String] = Map(),
                    columns: Map[String, String] = Map()): FlowRun =
    runOperator(behavior, params, inputs = Seq(df), nodeType = "graph", category = "graph",
      outPorts = Seq("graph"), maps = columns.map { case (k, v) => k -> Map("0" -> v) })

  private def insight[T: ClassTag](run: FlowRun): T = run.insights.map(_._2).collectFirst { case i: T => i }
    .getOrElse(throw new AssertionError("no insight: " + run.insights + "\n" + run.logText))

  private def column(name: String, tpe: String, extra: String = ""): String = s"$name|$name|$tpe|regular$extra"

  @Test
  def histogramCountsTheFirstChosenColumn(): Unit = {
    val run = chart("com.valdarex.tempo.mine.cloud.graph.base.histogram.behavior.HistogramBehavior",
      Map("position" -> "top", "udfColor" -> "#ff0000", "totalValue" -> "count", "columnName" -> "x"),
      Map("histogram_columnparam" -> column("y", "DOUBLE"))).assertFinished()
    assertTrue(run.out("graph").isInstanceOf[MineGraphDataSet])
    assertEquals(6, run.dataset().count())
    val numeric = insight[HistogramInsightData](run)
    assertTrue(numeric.getIsNumeric)
    assertFalse(numeric.getIsDate)
    val stat = numeric.getNumResultData
    assertEquals("y", stat(0))
    assertEquals(Seq(2.0, 12.0), Seq(stat(4), stat(5)).map(_.toDouble))
    assertEquals(43.0, stat(7).toDouble, 1e-9)

    val chars = insight[HistogramInsightData](chart(
      "com.valdarex.tempo.mine.cloud.graph.base.histogram.behavior.HistogramBehavior",
      Map("position" -> "top", "udfColor" -> "#ff0000", "totalValue" -> "count", "columnName" -> "s"),
      Map("histogram_columnparam" -> column("s", "STRING"))).assertFinished())
    assertFalse(chars.getIsNumeric)
    // value names, then their counts
    assertEquals(Seq(Seq("a", "b"), Seq("4", "2")), chars.getCharResultData.take(2).map(_.toSeq).toSeq)

    // no column chosen
    val none = runOperator("com.valdarex.tempo.mine.cloud.graph.base.histogram.behavior.HistogramBehavior",
      Map("position" -> "top"), inputs = Seq(df), nodeType = "graph", category = "graph",
      outPorts = Seq("graph"), maps = Map("histogram_columnparam" -> Map()))
    assertEquals("FAILED", none.status)
    assertTrue(none.logText, Iterator.iterate(none.error)(_.getCause).takeWhile(_ != null)
      .exists(e => e.isInstanceOf[MineException] && String.valueOf(e.getMessage).contains("列变量数据为空")))
  }

  @Test
  def histogramCountsASmallintColumn(): Unit = {
    val ages = Seq[Short](20, 30, 30, 40).toDF("age")
    val run = runOperator("com.valdarex.tempo.mine.cloud.graph.base.histogram.behavior.HistogramBehavior",
      Map("position" -> "top", "udfColor" -> "#ff0000", "totalValue" -> "count", "columnName" -> "age"),
      inputs = Seq(ages), nodeType = "graph", category = "graph", outPorts = Seq("graph"),
      maps = Map("histogram_columnparam" -> Map("0" -> column("age", "INT")))).assertFinished()
    val stat = insight[HistogramInsightData](run).getNumResultData
    assertEquals("age", stat(0))
    assertEquals(Seq(20.0, 40.0, 120.0), Seq(stat(4), stat(5), stat(7)).map(_.toDouble))
  }

  @Test
  def groupedLinesAndScattersSplitTheRowsBySeries(): Unit = {
    val line = insight[GroupLineInsightData](chart(
      "com.valdarex.tempo.mine.cloud.graph.group.groupline.behavior.GroupLineBehavior",
      Map("xAxisSortType" -> "asc", "colorGroupIndex" -> "1"),
      Map("groupline_x" -> column("d", "TIMESTAMP", "|yyyy-MM-dd"), "groupline_y" -> column("y", "DOUBLE"),
        "groupline_series" -> column("s", "STRING"))).assertFinished())
    assertEquals("yyyy-MM-dd", line.getTimeFormat)
    assertEquals(Set("a", "b"), line.getSeriesNames.asScala.toSet)
    assertEquals(Map("2020-01-01" -> 2.0, "2020-01-02" -> 4.0, "2020-01-03" -> 6.0, "2020-01-04" -> 8.0),
      line.getDataset.get("a").asScala.mapValues(_.doubleValue).toMap)
    assertEquals(Map("2020-01-01" -> 11.0, "2020-01-02" -> 12.0), line.getDataset.get("b").asScala.mapValues(_.doubleValue).toMap)

    val groups = insight[GroupScatterInsightData](chart(
      "com.valdarex.tempo.mine.cloud.graph.group.groupscatter.behavior.GroupScatterBehavior", Map(),
      Map("groupscatter_x" -> column("x", "DOUBLE"), "groupscatter_y" -> column("y", "DOUBLE"),
        "groupscatter_series" -> column("s", "STRING"))).assertFinished())
    def points(s: String) = groups.getDataset.get(s).asScala.map(_.asScala.map(_.doubleValue)).toSet
    assertEquals(Set(Seq(1.0, 2.0), Seq(2.0, 4.0), Seq(3.0, 6.0), Seq(4.0, 8.0)), points("a"))
    assertEquals(Set(Seq(1.0, 11.0), Seq(2.0, 12.0)), points("b"))

    val scatter = insight[MineScatterInsightData](chart(
      "com.valdarex.tempo.mine.cloud.graph.base.minescatter.behavior.MineScatterBehavior", Map("symbolType" -> "circle"),
      Map("minescatter_x" -> column("x", "DOUBLE"), "minescatter_y" -> column("y", "DOUBLE"))).assertFinished())
    assertEquals(Seq(Seq(1.0, 2.0), Seq(2.0, 4.0), Seq(3.0, 6.0), Seq(4.0, 8.0), Seq(1.0, 11.0), Seq(2.0, 12.0)),
      scatter.getDataset.asScala.map(_.asScala.map(_.doubleValue)))
    assertEquals("circle", scatter.getSymbolType)
  }

  @Test
  def pieSumsTheValuesPerSliceLargestFirst(): Unit = {
    val run = chart("com.valdarex.tempo.mine.cloud.graph.base.minepie.MinePieBehavior",
      Map("x" -> "s", "y" -> "y", "color" -> "blue", "showPercent" -> "true", "showTotal" -> "false")).assertFinished()
    val pie = insight[MinePieInsightData](run)
    assertEquals(Seq(Seq("b", 23.0), Seq("a", 20.0)), pie.getValues.asScala.map(_.toSeq))
    assertEquals(43.0, pie.getTotal.asInstanceOf[Number].doubleValue, 0)
    assertEquals("true", pie.getParams.get("showPercent"))
    // the insight the engine posted carries the slices
    assertTrue(run.insightPosts.map(_.getOrElse("info", "")).mkString,
      run.insightPosts.exists(p => p.getOrElse("info", "").contains("[[\"b\",23") && p.getOrElse("info", "").contains("\"total\":43")))
  }
}
