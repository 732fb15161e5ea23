package com.valdarex.tempo.mine.cloud.io

import java.sql.{DriverManager, Timestamp}

import com.valdarex.tempo.TestSpark
import com.valdarex.tempo.mine.cloud.io.IoFlows.{metadata, mineError, run}
import org.junit.Assert._
import org.junit.{After, Test}

/** A flow writes a table into the MariaDB on 127.0.0.1 (database tempo, user tempo), another reads it back. */
class RdbmsFlowTest {

  private val spark = TestSpark.session

  import spark.implicits._

  private val url = "jdbc:mysql://127.0.0.1:3306/tempo"
  private val table = "rdbms_people"

  private val df = Seq((1, "ann", 1.5, Timestamp.valueOf("2020-01-02 00:00:00")), (2, "bob", 2.25, Timestamp.valueOf("2021-03-04 00:00:00")))
    .toDF("id", "name", "v", "d")

  @After
  def dropTable(): Unit = {
    val conn = DriverManager.getConnection(url, "tempo", "tempo")
    try conn.createStatement().execute("drop table if exists " + table) finally conn.close()
  }

  private def connection(password: String = "tempo") =
    Map("url" -> url, "type" -> "mysql", "username" -> "tempo", "password" -> password)

  // the designer's output columns: index|name|label|type|comment|column type|length|digits|output
  private val dataSet = Map("0" -> "0|id|id|INT|the id|INT|10|0|true", "1" -> "1|name|name|STRING|the name|STRING|20|0|true",
    "2" -> "2|v|v|DOUBLE|a value|DOUBLE|10|2|true", "3" -> "3|d|d|TIMESTAMP|a day|TIMESTAMP|0|0|true")

  private def write(saveMode: String) =
    run("com.valdarex.tempo.mine.cloud.io.writerdbms.behavior.WriterdbmsBehavior",
      connection() ++ Map("savemode" -> saveMode, "savetable" -> table), maps = Map("dataSet" -> dataSet),
      inputs = Seq(df), nodeType = "writerdbms").assertFinished()

  private def read(password: String = "tempo") =
    run("com.valdarex.tempo.mine.cloud.io.readrdbms.behavior.ReadRdbmsBehavior",
      connection(password) ++ Map("sql" -> s"select * from $table order by id", "tableName" -> table, "bValidNull" -> "false"),
      maps = Map("metadata" -> metadata("id" -> "INT", "name" -> "STRING", "v" -> "DOUBLE", "d" -> "TIMESTAMP")),
      nodeType = "readrdbms")

  @Test
  def aTableWrittenByAFlowIsReadByAnother(): Unit = {
    write("overwriting")
    val rows = Seq("1,ann,1.5,2020-01-02 00:00:00.0", "2,bob,2.25,2021-03-04 00:00:00.0")
    val back = read().assertFinished().dataset("out")
    assertEquals(Seq("id", "name", "v", "d"), back.columns.toSeq)
    assertEquals(rows, back.collect().map(_.mkString(",")).toSeq)

    // appending to the table that now exists
    write("append")
    assertEquals(rows.flatMap(r => Seq(r, r)), read().assertFinished().dataset("out").collect().map(_.mkString(",")).toSeq)

    // overwriting replaces it
    write("overwriting")
    assertEquals(rows, read().assertFinished().dataset("out").collect().map(_.mkString(",")).toSeq)

    val denied = read("wrong")
    assertEquals("FAILED", denied.status)
    assertEquals("ALG-E163", mineError(denied).getCode)
  }
}
