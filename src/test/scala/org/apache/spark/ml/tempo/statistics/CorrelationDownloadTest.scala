package org.apache.spark.ml.tempo.statistics

import java.io.ByteArrayInputStream
import java.net.{HttpURLConnection, URL, URLEncoder}
import java.nio.charset.StandardCharsets

import com.valdarex.tempo.web.WebHarness
import jxl.Workbook
import org.junit.Assert._
import org.junit.Test

/** The correlation matrix the insight page shows comes back from the platform as a spreadsheet. */
class CorrelationDownloadTest {

  @Test
  def matrixDownloadsAsExcelSheet(): Unit = {
    val matrix = """[["","x","y"],["x","1.0","-0.5"],["y","-0.5","1.0"]]"""
    val con = new URL(WebHarness.baseUrl() + "/correlationcoefficientController/download").openConnection()
      .asInstanceOf[HttpURLConnection]
    con.setRequestMethod("POST")
    con.setDoOutput(true)
    con.getOutputStream.write(("matrixdatas=" + URLEncoder.encode(matrix, "UTF-8")).getBytes(StandardCharsets.UTF_8))
    assertEquals(200, con.getResponseCode)
    assertTrue(con.getContentType, con.getContentType.startsWith("application/vnd.ms-excel"))
    assertTrue(con.getHeaderField("Content-disposition").endsWith("correlationCoefficientMarix.xls"))
    val sheet = Workbook.getWorkbook(new ByteArrayInputStream(con.getInputStream.readAllBytes())).getSheet(0)
    assertEquals(Seq(3, 3), Seq(sheet.getRows, sheet.getColumns))
    assertEquals(Seq("y", "-0.5", "1.0"), sheet.getRow(2).map(_.getContents).toSeq)
  }
}
