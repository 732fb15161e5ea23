package com.valdarex.tempo.mine.cloud.io

import java.net.{InetSocketAddress, ServerSocket}
import java.nio.charset.StandardCharsets
import java.sql.Timestamp

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.FlowTestSupport.{operatorFlowXml, runFlow}
import org.apache.spark.sql.types._
import org.junit.Assert._
import org.junit.Test

/**
 * The read API operator: a JSON answer of an HTTP address, read through the `jdbc:tempoweb` driver into
 * typed columns by the JSON paths of its mappings, the request parameters sent with the query.
 */
class ReadApiFlowTest {

  private def readApi(url: String, types: String = "STRING|INT|DOUBLE|DATETIME") = runFlow(operatorFlowXml(
    "com.valdarex.tempo.mine.cloud.io.readapi.behavior.ReadApiBehavior", Map("dataTypeScala" -> "json",
      "urlScala" -> url, "requestTypeScala" -> "GET", "selectTypeScala" -> "http",
      "sqlParmeterSaveNameScala" -> "region", "sqlParmeterSaveValueScala" -> "north",
      "sqlStructSaveNameScala" -> "name|age|score|joined", "sqlStructSaveTypeScala" -> types),
      maps = Map("mappingsScala" -> Map("1" -> ".result.rows.name|.result.rows.age|.result.rows.score|.result.rows.joined"),
        "metadata" -> Map("0" -> "name|name|STRING|regular", "1" -> "age|age|INT|regular",
          "2" -> "score|score|DOUBLE|regular", "3" -> "joined|joined|TIMESTAMP|regular")),
      nodeType = "readapi", category = "io", outPorts = Seq("out")).replace("<process>", "<process flowIsView=\"false\">"))

  @Test
  def readsTheJsonRowsOfAnHttpAddressIntoTypedColumns(): Unit = {
    @volatile var query: String = null
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/people", (ex: HttpExchange) => {
      if (ex.getRequestURI.getQuery != null) query = ex.getRequestURI.getQuery
      val body = ("{\"result\":{\"rows\":[{\"name\":\"ann\",\"age\":31,\"score\":1.5,\"joined\":\"2020-01-02 03:04:05\"}," +
        "{\"name\":\"bob\",\"age\":42,\"score\":2.25,\"joined\":\"2021-03-04 05:06:07\"}]}}").getBytes(StandardCharsets.UTF_8)
      ex.getResponseHeaders.add("Content-Type", "application/json")
      ex.sendResponseHeaders(200, body.length)
      ex.getResponseBody.write(body)
      ex.close()
    })
    server.start()
    try {
      val df = readApi(s"http://127.0.0.1:${server.getAddress.getPort}/people").assertFinished().dataset("out")
      assertEquals(Seq("name" -> StringType, "age" -> IntegerType, "score" -> DoubleType, "joined" -> TimestampType),
        df.schema.fields.map(f => f.name -> f.dataType).toSeq)
      assertEquals(Seq(Seq("ann", 31, 1.5, Timestamp.valueOf("2020-01-02 03:04:05")),
        Seq("bob", 42, 2.25, Timestamp.valueOf("2021-03-04 05:06:07"))), df.collect().map(_.toSeq).toSeq)
      assertEquals("region=north", query)
      // the column types as lower case words read the same
      assertEquals(df.collect().toSeq,
        readApi(s"http://127.0.0.1:${server.getAddress.getPort}/people", "string|int|double|datetime").assertFinished()
          .dataset("out").collect().toSeq)
    } finally server.stop(0)

    // an address that does not answer
    val closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))
    val port = closed.getLocalPort
    closed.close()
    val failed = readApi(s"http://127.0.0.1:$port/people")
    assertEquals("FAILED", failed.status)
    assertEquals(Some("ALG-E160"), Iterator.iterate(failed.error)(_.getCause).takeWhile(_ != null)
      .collectFirst { case e: MineException => e.getCode })
  }
}
