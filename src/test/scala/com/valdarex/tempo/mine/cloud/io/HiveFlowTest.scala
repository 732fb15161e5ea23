package com.valdarex.tempo.mine.cloud.io

import java.nio.file.Files

import com.valdarex.tempo.TestSpark
import com.valdarex.tempo.mine.cloud.io.IoFlows.{metadata, run}
import com.valdarex.tempo.mine.operator.datameta.MineDataSet
import org.apache.spark.sql.SparkSession
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}

import scala.collection.JavaConverters._

object HiveFlowTest {

  private var hive: SparkSession = _

  /**
   * While these tests run, the session that the operators get (SparkSession.builder.getOrCreate) is a Hive
   * session on the shared SparkContext: spark-hive's Derby metastore and warehouse in a temporary folder.
   */
  @BeforeClass
  def hiveSession(): Unit = {
    val context = TestSpark.session.sparkContext
    val dir = Files.createTempDirectory("hive-flow")
    System.setProperty("derby.stream.error.file", dir.resolve("derby.log").toString)
    SparkSession.clearActiveSession()
    SparkSession.clearDefaultSession()
    hive = SparkSession.builder().enableHiveSupport()
      .config("spark.sql.warehouse.dir", dir.resolve("warehouse").toUri.toString)
      .config("javax.jdo.option.ConnectionURL", s"jdbc:derby:;databaseName=${dir.resolve("metastore_db")};create=true")
      .getOrCreate()
    assertSame(context, hive.sparkContext)
  }

  @AfterClass
  def sharedSession(): Unit = {
    SparkSession.setDefaultSession(TestSpark.session)
    SparkSession.setActiveSession(TestSpark.session)
  }
}

/** A flow writes a Hive table (spark-hive's local metastore), another reads it with Hive SQL. */
class HiveFlowTest {

  private val hive = HiveFlowTest.hive

  import hive.implicits._

  @Test
  def aTableWrittenByAFlowIsReadByAnother(): Unit = {
    val df = Seq((1, "ann", 1.5), (2, "bob", 2.25)).toDF("id", "name", "v")
    def write(saveMode: String) = run("com.valdarex.tempo.mine.cloud.io.writehive.behavior.WritehiveBehavior",
      Map("savemode" -> saveMode, "outtype" -> "character", "savetable" -> "hive_people",
        "url" -> "jdbc:hive2://127.0.0.1:10000/default", "type" -> "hive", "outputToHbase" -> "false",
        "assosiateToHive" -> "false"),
      maps = Map("dataSet" -> Map("0" -> "0|id|id|INT|the id|INT|10|0|true",
        "1" -> "1|name|name|STRING|the name|STRING|20|0|true", "2" -> "2|v|v|DOUBLE|a value|DOUBLE|10|2|true")),
      inputs = Seq(df), nodeType = "writehive").assertFinished()
    write("overwriting")
    write("append")
    assertEquals(4L, hive.table("default.hive_people").count())
    write("overwriting")

    val read = run("com.valdarex.tempo.mine.cloud.io.readhive.behavior.ReadHiveBehavior",
      Map("sql" -> "select * from default.hive_people order by id", "bValidNull" -> "false"),
      maps = Map("metadata" -> metadata("ID" -> "INT", "Name" -> "STRING", "V" -> "DOUBLE")), nodeType = "readhive")
      .assertFinished()
    val back = read.dataset("out")
    assertEquals(Seq("1,ann,1.50", "2,bob,2.25"), back.collect().map(_.mkString(",")).toSeq)
    // the designer's column names are matched to Hive's without regard to case
    assertEquals(Set("id", "name", "v"), read.out("out").asInstanceOf[MineDataSet].getMeta.getAttributes.asScala.keySet)
  }
}
