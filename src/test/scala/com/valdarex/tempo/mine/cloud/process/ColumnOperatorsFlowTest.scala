package com.valdarex.tempo.mine.cloud.process

import com.valdarex.tempo.TestSpark
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.cloud.process.OperatorFlows.runOperator
import com.valdarex.tempo.mine.operator.datameta.MineDataSet
import org.apache.spark.sql.DataFrame
import org.junit.Assert._
import org.junit.Test

/**
  * Column operators (attribute filter, rename, add attributes, set role, replace value, random
  * number generation, Spark SQL) run in flows.
  */
class ColumnOperatorsFlowTest {

  private val spark = TestSpark.session

  import spark.implicits._

  private val df = Seq((1, 2.0, "a"), (2, 0.5, "b"), (3, 4.0, "a")).toDF("id", "v", "g")

  private def rows(out: DataFrame): Seq[String] = out.collect().map(_.mkString(",")).toSeq

  @Test
  def attributeFilterSelectsAndOrdersColumns(): Unit = {
    val out = runOperator("com.valdarex.tempo.mine.cloud.dp.attributefilter.behavior.AttributefilterBehavior",
      inputs = Seq(df), params = Map("filterPreFileds" -> "id,v", "filterAfterFileds" -> "v", "filterFileds" -> "id"))
      .assertFinished().dataset()
    assertEquals(Seq("v", "g"), out.columns.toSeq)
  }

  @Test
  def renameAttributesRenamesColumnsAndRefusesClashes(): Unit = {
    def rename(newNames: String) =
      runOperator("com.valdarex.tempo.mine.cloud.dp.renameattributes.behavior.RenameAttributesBehavior",
        inputs = Seq(df), params = Map("oldNames" -> "v|g", "newNames" -> newNames))
    val run = rename("value|group").assertFinished()
    assertEquals(Seq("id", "value", "group"), run.dataset().columns.toSeq)
    assertEquals("DOUBLE", run.out("exa").asInstanceOf[MineDataSet].getMeta.getAttribute("value").getType)
    val clash = rename("G|x")
    assertEquals("FAILED", clash.status)
    assertEquals("ALG-E155", clash.error.asInstanceOf[MineException].getCode)
  }

  @Test
  def addAttributesEvaluatesExpressions(): Unit = {
    val expressions = Map("size" -> "if_else(getMin(id, v) > 1, 'big', 'small')", "top" -> "getMax(id, v)")
    val out = runOperator("com.valdarex.tempo.mine.cloud.dp.addattributes.behavior.AddAttributesBehavior",
      inputs = Seq(df), params = Map("operate_express2" -> expressions.map { case (k, v) =>
        s"""{"$k":"$v"}""" }.mkString("[", ",", "]")),
      maps = Map("operate_express" -> expressions,
        "outPutMeta" -> Map("3" -> "size|size|STRING|regular", "4" -> "top|top|DOUBLE|regular")))
      .assertFinished().dataset()
    assertEquals(Seq("id", "v", "g", "size", "top"), out.columns.toSeq)
    assertEquals(Seq("1,2.0,a,small,2.0", "2,0.5,b,small,2.0", "3,4.0,a,big,4.0"), rows(out.orderBy("id")))
  }

  @Test
  def setRoleSetsRolesAndChecksIdsAreUnique(): Unit = {
    def setRole(data: DataFrame) =
      runOperator("com.valdarex.tempo.mine.cloud.dp.setrole.behavior.SetroleBehavior", inputs = Seq(data),
        outPorts = Seq("exa", "ori"),
        maps = Map("metadata" -> Map("0" -> "id|id|INT|id", "2" -> "g|g|STRING|label"),
          "preMetadata" -> Map("0" -> "id|id|INT|regular", "2" -> "g|g|STRING|regular")))
    val meta = setRole(df).assertFinished().out("exa").asInstanceOf[MineDataSet].getMeta
    assertEquals(Seq("id", "regular", "label"), Seq("id", "v", "g").map(meta.getAttribute(_).getRole))
    val duplicated = setRole(df.union(df))
    assertEquals("FAILED", duplicated.status)
    assertEquals("ALG-V009", duplicated.error.asInstanceOf[MineException].getCode)
  }

  @Test
  def replaceValueReplacesPerColumn(): Unit = {
    val out = runOperator("com.valdarex.tempo.mine.cloud.dp.replacevalue.behavior.ReplaceValueBehavior",
      inputs = Seq(df), maps = Map("replace_values" -> Map("g_a" -> "z", "id_2" -> "20")))
      .assertFinished().dataset()
    assertEquals(Seq("1,2.0,z", "20,0.5,b", "3,4.0,z"), rows(out))
  }

  @Test
  def randomNumberGenerationAddsIdsOrRandomNumbers(): Unit = {
    val data = (1 to 60).toDF("n")
    def generate(params: Map[String, String]) =
      runOperator("com.valdarex.tempo.mine.cloud.dp.randomnumbergeneration.behavior.RandomNumberGenerationBehavior",
        inputs = Seq(data), params = params + ("columnName" -> "r")).assertFinished().dataset()
    val ids = generate(Map("generatContent" -> "generatid", "startWith" -> "100"))
    assertEquals((100L until 160L).toSet, ids.select("r").as[Long].collect().toSet)
    val random = generate(Map("generatContent" -> "random", "randomType" -> "int", "lowerLimit" -> "1",
      "upperLimit" -> "3", "seed" -> "5"))
    assertEquals(Set(1, 2, 3), random.select("r").as[Int].collect().toSet)
  }

  @Test
  def sparkSqlRunsTheStatementAndRefusesEmptyResults(): Unit = {
    def sql(statement: String) =
      runOperator("com.valdarex.tempo.mine.cloud.dp.sparksql.behavior.SparkSqlBehavior", inputs = Seq(df),
        params = Map("sqlExpression" -> statement))
    val out = sql("SELECT g, sum(v) AS total FROM __THIS__ GROUP BY g").assertFinished().dataset()
    assertEquals(Seq("a,6.0", "b,0.5"), rows(out.orderBy("g")))
    assertEquals("FAILED", sql("SELECT * FROM __THIS__ WHERE v > 100").status)
  }
}
