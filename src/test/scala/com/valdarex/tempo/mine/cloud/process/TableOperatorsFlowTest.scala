package com.valdarex.tempo.mine.cloud.process

import com.valdarex.tempo.TestSpark
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.cloud.process.OperatorFlows.runOperator
import org.apache.spark.sql.DataFrame
import org.junit.Assert._
import org.junit.Test

/** Table operators (join, union, subtract, subtotal, transpose, data disassemble) run in flows. */
class TableOperatorsFlowTest {

  private val spark = TestSpark.session

  import spark.implicits._

  private def rows(df: DataFrame): Seq[String] = df.collect().map(_.mkString(",")).toSeq

  @Test
  def joinMatchesRowsOnKeys(): Unit = {
    val left = Seq((1, "a"), (2, "b"), (3, "c")).toDF("id", "x")
    val right = Seq((2, "B"), (3, "C"), (4, "D")).toDF("id", "y")
    def join(joinType: String) =
      runOperator("com.valdarex.tempo.mine.cloud.dp.join.behavior.JoinBehavior", inputs = Seq(left, right),
        inPorts = Seq("leftexa", "rightexa"), params = Map("joinType" -> joinType, "mergedMetaNames" -> "id|x|y"),
        maps = Map("joinConditions" -> Map("0" -> "id|=|id|and|id|id"))).assertFinished().dataset()
    val inner = join("inner")
    assertEquals(Seq("id", "x", "y"), inner.columns.toSeq)
    assertEquals(Seq("2,b,B", "3,c,C"), rows(inner.orderBy("id")))
    assertEquals(Seq("1,a,null", "2,b,B", "3,c,C"), rows(join("left").orderBy("id")))
    // a right row without a left match keeps its key
    assertEquals(Seq("2,b,B", "3,c,C", "4,null,D"), rows(join("right").orderBy("id")))
    assertEquals(Seq("1,a,null", "2,b,B", "3,c,C", "4,null,D"), rows(join("full").orderBy("id")))
  }

  @Test
  def unionAppendsMappedColumns(): Unit = {
    val top = Seq((1, "a"), (2, "b")).toDF("a", "b")
    val bottom = Seq(("b", 2), ("c", 3)).toDF("d", "c")
    def union(unionType: String) =
      runOperator("com.valdarex.tempo.mine.cloud.dp.union.behavior.UnionBehavior", inputs = Seq(top, bottom),
        inPorts = Seq("topexa", "bottomexa"),
        params = Map("unionType" -> unionType, "newProName" -> "k|v", "topName" -> "a|b", "bottomName" -> "c|d"))
        .assertFinished().dataset()
    val all = union("unionAll")
    assertEquals(Seq("k", "v"), all.columns.toSeq)
    assertEquals(Seq("1,a", "2,b", "2,b", "3,c"), rows(all.orderBy("k")))
    assertEquals(Seq("1,a", "2,b", "3,c"), rows(union("union").orderBy("k")))
  }

  @Test
  def subtractDropsMasterRowsFoundInComparison(): Unit = {
    val master = Seq((1, "a"), (2, "b"), (3, "c"), (4, "d")).toDF("key", "v")
    val comparison = Seq((2, "b"), (3, "x")).toDF("id", "name")
    def subtract(methods: String, masterDf: DataFrame = master) =
      runOperator("com.valdarex.tempo.mine.cloud.datafusion.subtract.behavior.SubtractBehavior",
        inputs = Seq(masterDf, comparison), inPorts = Seq("exa1", "exa2"), outPorts = Seq("out"),
        params = Map("comparsionFileds" -> """["id","name"]""", "masterFileds" -> """["key","v"]""",
          "methods" -> methods, "filedTypes" -> """["INT","STRING"]"""),
        maps = Map("metadata" -> Map("0" -> "key|key|INT|regular", "1" -> "v|v|STRING|regular")))
        .assertFinished().dataset("out")
    assertEquals(Seq("1,a", "3,c", "4,d"), rows(subtract("""["and"]""").orderBy("key")))
    assertEquals(Seq("1,a", "4,d"), rows(subtract("""["or"]""").orderBy("key")))
    // a master row without a name is compared too: kept unless another field matches
    val noName = Seq[(Int, String)]((3, null), (5, null)).toDF("key", "v")
    assertEquals(Seq("3,null", "5,null"), rows(subtract("""["and"]""", noName).orderBy("key")))
    assertEquals(Seq("5,null"), rows(subtract("""["or"]""", noName).orderBy("key")))
  }

  @Test
  def subTotalAggregatesPerGroup(): Unit = {
    val df = Seq(("a", 1.0), ("b", 2.0), ("a", 3.5), ("b", 4.0), ("b", 1.0)).toDF("g", "v")
    def subTotal(data: DataFrame) =
      runOperator("com.valdarex.tempo.mine.cloud.dp.subtotal.behavior.SubTotalBehavior", inputs = Seq(data),
        maps = Map("cols" -> Map("0" -> "g"), "paraMap" -> Map("v" -> "sum")))
    val out = subTotal(df).assertFinished().dataset()
    assertEquals(Seq("g", "v_sum"), out.columns.toSeq)
    assertEquals(Seq("a,4.5", "b,7.0"), rows(out))
    // fewer than 2 rows
    assertEquals("ALG-C002", subTotal(df.limit(1)).error.asInstanceOf[MineException].getCode)
  }

  @Test
  def transposeTurnsColumnsIntoRows(): Unit = {
    val df = Seq((1.0, 2.0, "p"), (3.0, 4.0, "q"), (5.0, 6.0, "r")).toDF("x", "y", "s")
    def transpose(columns: Map[String, String]) =
      runOperator("com.valdarex.tempo.mine.cloud.dp.transpose.behavior.TransposeBehavior", inputs = Seq(df),
        params = Map("transposeMethod" -> "true", "maxRow" -> "100", "idName" -> "ID", "colPrefix" -> "ATT") ++ columns)
    val out = transpose(Map("attributesToTranspose" -> "x|y")).assertFinished().dataset()
    assertEquals(Seq("ID", "ATT1", "ATT2", "ATT3"), out.columns.toSeq)
    assertEquals(Seq("x,1.0,3.0,5.0", "y,2.0,4.0,6.0"), rows(out))
    // columns to transpose not chosen
    assertEquals("ALG-E123", transpose(Map()).error.asInstanceOf[MineException].getCode)
  }

  @Test
  def dataDisassembleSplitsAColumn(): Unit = {
    val df = Seq((1, "2020-01-02"), (2, "2021-3"), (3, null)).toDF("id", "d")
    val out = runOperator("com.valdarex.tempo.mine.cloud.dp.datadisassemble.behavior.DataDisassembleBehavior",
      inputs = Seq(df), params = Map("origColName" -> "d", "splitColName" -> "-")).assertFinished().dataset()
    assertEquals(Seq("id", "d", "d_1", "d_2", "d_3"), out.columns.toSeq)
    assertEquals(Seq("1,2020-01-02,2020,01,02", "2,2021-3,2021,3,null", "3,null,null,null,null"),
      rows(out.orderBy("id")))
  }
}
