package org.apache.spark.ml.tempo.regression

import java.net.{HttpURLConnection, URL, URLEncoder}
import java.nio.charset.StandardCharsets

import com.valdarex.tempo.web.WebHarness
import org.junit.Assert._
import org.junit.Test

/** The tree drawn on the decision-tree insight page comes back from the platform as an HTML page. */
class DecisionTreeDownloadTest {

  @Test
  def treeDownloadsAsHtmlPage(): Unit = {
    val tree = "<ul><li>x &lt;= 10.5<ul><li>Predict: 0.0</li></ul></li></ul>"
    val form = Seq("fileName" -> "tree.html", "container" -> tree)
      .map { case (k, v) => k + "=" + URLEncoder.encode(v, "UTF-8") }.mkString("&")
    val con = new URL(WebHarness.baseUrl() + "/mine/cloud/regression/decisiontree/downloadDecisiontree").openConnection()
      .asInstanceOf[HttpURLConnection]
    con.setRequestMethod("POST")
    con.setDoOutput(true)
    con.getOutputStream.write(form.getBytes(StandardCharsets.UTF_8))
    assertEquals(200, con.getResponseCode)
    assertTrue(con.getHeaderField("Content-disposition").contains("tree.html"))
    val page = new String(con.getInputStream.readAllBytes(), StandardCharsets.UTF_8)
    assertTrue(page, page.contains("</head><body>" + tree + "</body></html>"))
  }
}
