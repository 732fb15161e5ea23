package com.valdarex.tempo.hbase

import com.valdarex.tempo.TestSpark
import com.valdarex.tempo.mine.FlowTestSupport
import org.apache.hadoop.hbase.client.{ConnectionFactory, Get, Scan}
import org.apache.hadoop.hbase.util.Bytes
import org.apache.hadoop.hbase.{HBaseConfiguration, TableName}
import org.junit.Assert.assertEquals
import org.junit.Test

import scala.collection.JavaConverters._

/**
 * A write-HBase node (WriteHbaseBehavior through HbaseUtil) run in a flow: the table is made
 * when missing, each row is put under the id column's value with the other columns in the column family,
 * and "overwriting" drops the earlier rows; the rows are read back with the HBase client (the stand-in of
 * stubs/, named by the test hbase-site.xml).
 */
class WriteHbaseFlowTest {

  private val columns = Seq("0|id|id|INT|id|INT|10|0|true", "1|name|name|STRING|name|STRING|20|0|true",
    "2|score|score|DOUBLE|score|DOUBLE|10|2|true")

  private def write(rows: Seq[(Int, String, Double)], savemode: String, outtype: String): Unit = {
    val spark = TestSpark.session
    import spark.implicits._
    FlowTestSupport.runOperator("com.valdarex.tempo.mine.cloud.io.writehbase.behavior.WriteHbaseBehavior",
      params = Map("savemode" -> savemode, "outtype" -> outtype, "savetable" -> "hbase_people", "idColumn" -> "id",
        "cfname" -> "info", "type" -> "hbase"),
      lists = Map("dataSet" -> columns), inputs = Seq(rows.toDF("id", "name", "score")), outPorts = Seq("out"))
      .assertFinished()
  }

  @Test
  def writeHbaseNodeRowsAreReadBack(): Unit = {
    val conn = ConnectionFactory.createConnection(HBaseConfiguration.create())
    val table = conn.getTable(TableName.valueOf("hbase_people"))
    val info = Bytes.toBytes("info")

    write(Seq((1, "alice", 2.5), (2, "bob", 4.0)), "append", "character")
    val rows = table.getScanner(new Scan()).asScala.map(r => (Bytes.toString(r.getRow),
      Bytes.toString(r.getValue(info, Bytes.toBytes("name"))), Bytes.toString(r.getValue(info, Bytes.toBytes("score")))))
    assertEquals(List(("1", "alice", "2.5"), ("2", "bob", "4.0")), rows.toList)
    assertEquals(2, table.get(new Get(Bytes.toBytes("1"))).size())

    // binary values, and the earlier rows dropped with the table
    write(Seq((3, "carol", 1.25)), "overwriting", "binary")
    val after = table.getScanner(new Scan()).asScala.toList
    assertEquals(1, after.size)
    assertEquals(3, Bytes.toInt(after.head.getRow))
    assertEquals(1.25, Bytes.toDouble(after.head.getValue(info, Bytes.toBytes("score"))), 0.0)
    conn.close()
  }

  @Test
  def booleanColumnIsWrittenAsCharacters(): Unit = {
    val spark = TestSpark.session
    import spark.implicits._
    FlowTestSupport.runOperator("com.valdarex.tempo.mine.cloud.io.writehbase.behavior.WriteHbaseBehavior",
      params = Map("savemode" -> "overwriting", "outtype" -> "character", "savetable" -> "hbase_flags", "idColumn" -> "id",
        "cfname" -> "info", "type" -> "hbase"),
      lists = Map("dataSet" -> Seq("0|id|id|INT|id|INT|10|0|true", "1|active|active|STRING|active|STRING|0|0|true")),
      inputs = Seq(Seq((1, true), (2, false)).toDF("id", "active")), outPorts = Seq("out"))
      .assertFinished()
    val conn = ConnectionFactory.createConnection(HBaseConfiguration.create())
    val table = conn.getTable(TableName.valueOf("hbase_flags"))
    assertEquals("false", Bytes.toString(table.get(new Get(Bytes.toBytes("2"))).getValue(Bytes.toBytes("info"),
      Bytes.toBytes("active"))))
    conn.close()
  }
}
