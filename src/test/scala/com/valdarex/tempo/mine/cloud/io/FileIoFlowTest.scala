package com.valdarex.tempo.mine.cloud.io

import java.io.{File, FileOutputStream}
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import com.valdarex.tempo.TestSpark
import com.valdarex.tempo.mine.cloud.io.IoFlows.{metadata, mineError, run}
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Assert._
import org.junit.Test

/**
 * Files in and out of flows: the data bank reader (uploaded CSV/text, xlsx and xls files), and the HDFS
 * writer and reader on the local filesystem.
 */
class FileIoFlowTest {

  private val spark = TestSpark.session

  import spark.implicits._

  private val dir = Files.createTempDirectory("file-io").toFile

  private val people = metadata("name" -> "STRING", "age" -> "INT", "score" -> "DOUBLE", "joined" -> "TIMESTAMP")

  /** The data bank reader on an uploaded file, its first row the title. */
  private def readDataBank(file: File, sheet: String = "", extra: Map[String, String] = Map(),
                           maps: Map[String, Map[String, String]] = Map()) =
    run("com.valdarex.tempo.mine.cloud.io.readdatabank.behavior.ReadDataBankBehavior", Map("curFileName" -> file.getName,
      "fileId" -> "f1", "filePath" -> file.getPath, "workSheetNameParam" -> sheet, "encodeTypeParam" -> "UTF-8",
      "splitCharParam" -> "comma", "startRowParam" -> "2", "startColParam" -> "1", "readTitleParam" -> "true",
      "overriteParam" -> "false", "flowId" -> "flow1", "themeId" -> "theme1", "colNames" -> "name|age|score|joined") ++ extra,
      maps = Map("metadata" -> people) ++ maps, nodeType = "readdatabank")

  private def rows(df: org.apache.spark.sql.DataFrame): Seq[String] = df.collect().map(_.mkString(",")).toSeq

  private def workbook(wb: Workbook, name: String): File = {
    wb.createSheet("other").createRow(0).createCell(0).setCellValue("x")
    sheetFile(wb, name, Seq("name", "age", "score", "joined"), Seq("ann", 31.0, 1.5, "2020-01-02"),
      Seq("bob", 42.0, 2.0, "2021-03-04 05:06:07"))
  }

  @Test
  def dataBankReadsTextAndExcelFilesByTheirColumnTypes(): Unit = {
    val csv = new File(dir, "people.csv")
    Files.write(csv.toPath, ("name,age,score,joined\nann,31,1.5,2020-01-02\nbob\uD83D\uDE00,42,,2021-03-04 05:06:07\n")
      .getBytes(StandardCharsets.UTF_8))
    val text = readDataBank(csv).assertFinished().dataset("out")
    assertEquals(Seq("name", "age", "score", "joined"), text.columns.toSeq)
    // the emoji is dropped, a blank number is null, a bare date is midnight
    assertEquals(Seq("ann,31,1.5,2020-01-02 00:00:00.0", "bob,42,null,2021-03-04 05:06:07.0"), rows(text))

    val expected = Seq("ann,31,1.5,2020-01-02 00:00:00.0", "bob,42,2.0,2021-03-04 05:06:07.0")
    assertEquals(expected, rows(readDataBank(workbook(new XSSFWorkbook(), "people.xlsx"), "data").assertFinished().dataset("out")))
    assertEquals(expected, rows(readDataBank(workbook(new HSSFWorkbook(), "people.xls"), "data").assertFinished().dataset("out")))

    // a value that is not of its column's type names its row and column
    val bad = new File(dir, "bad.csv")
    Files.write(bad.toPath, "name,age,score,joined\nann,old,1.5,2020-01-02\n".getBytes(StandardCharsets.UTF_8))
    val failed = readDataBank(bad)
    assertEquals("FAILED", failed.status)
    val e = mineError(failed)
    assertEquals("ALG-E003", e.getCode)
    assertEquals(("2", "age", "old"), (e.getCustomMessage("rowIndex"), e.getCustomMessage("colName"), e.getCustomMessage("value")))
  }

  /** The workbook with a "data" sheet of the given rows, written to a file; Double values become numeric cells. */
  private def sheetFile(wb: Workbook, name: String, values: Seq[Any]*): File = {
    val sheet = wb.createSheet("data")
    values.zipWithIndex.foreach { case (cells, r) =>
      val row = sheet.createRow(r)
      cells.zipWithIndex.foreach {
        case (v: Double, c) => row.createCell(c).setCellValue(v)
        case (v, c) => row.createCell(c).setCellValue(v.toString)
      }
    }
    val file = new File(dir, name)
    val out = new FileOutputStream(file)
    try wb.write(out) finally out.close()
    file
  }

  @Test
  def dataBankReadsAnXlsxSheetFromItsStartColumn(): Unit = {
    val file = sheetFile(new XSSFWorkbook(), "ids.xlsx", Seq("id", "name", "age", "score", "joined"),
      Seq(7.0, "ann", 31.0, 1.5, "2020-01-02"))
    // start column 2 skips the id column, as it does for text and .xls files
    assertEquals(Seq("ann,31,1.5,2020-01-02 00:00:00.0"),
      rows(readDataBank(file, "data", Map("startColParam" -> "2")).assertFinished().dataset("out")))
  }

  @Test
  def dataBankKeepsTheDigitsOfALongNumberInAnXlsFile(): Unit = {
    val file = sheetFile(new HSSFWorkbook(), "accounts.xls", Seq("name", "age", "score", "joined"),
      Seq(123456789012.0, 31.0, 1.5, "2020-01-02"))
    assertEquals(Seq("123456789012,31,1.5,2020-01-02 00:00:00.0"),
      rows(readDataBank(file, "data").assertFinished().dataset("out")))
  }

  @Test
  def dataBankReadsChineseNumeralDatesOfOctoberAndRoundDays(): Unit = {
    val csv = new File(dir, "dates.csv")
    Files.write(csv.toPath, "name,age,score,joined\nann,31,1.5,十月五日\nbob,42,2.0,三月二十日\n".getBytes(StandardCharsets.UTF_8))
    val df = readDataBank(csv, extra = Map("isNew" -> "true"), maps = Map("dateType" -> Map("4" -> "三月十五日")))
      .assertFinished().dataset("out")
    assertEquals(Seq("ann,31,1.5,1970-10-05 00:00:00.0", "bob,42,2.0,1970-03-20 00:00:00.0"), rows(df))
  }

  private val table = Seq((1, "ann", 1.5), (2, "bob", 2.25)).toDF("id", "name", "v")
  private val tableMeta = metadata("id" -> "INT", "name" -> "STRING", "v" -> "DOUBLE")

  private def writeHdfs(path: String, mode: String, saveMode: String, data: org.apache.spark.sql.DataFrame = table) =
    run("com.valdarex.tempo.mine.cloud.io.writehdfs.behavior.WriteHdfsBehavior",
      Map("fileMode" -> mode, "filePath" -> path, "savemodel" -> saveMode), inputs = Seq(data), nodeType = "writehdfs")
      .assertFinished()

  private def readHdfs(path: String, fileType: String, meta: Map[String, String] = tableMeta) =
    run("com.valdarex.tempo.mine.cloud.io.readhdfs.behavior.ReadHdfsBehavior", Map("filePath" -> path,
      "fileType" -> fileType, "readTitle" -> "true", "splitChar" -> "comma", "colNames" -> "id|name|v"),
      maps = Map("metadata" -> meta), nodeType = "readhdfs")

  @Test
  def hdfsFilesWrittenByAFlowAreReadBackByAnother(): Unit = {
    val text = new File(dir, "table-txt").toURI.toString
    writeHdfs(text, "Txt", "default")
    // "default" replaces what the path holds
    writeHdfs(text, "Txt", "default")
    // the title is the first line of the first part file: HDFS lists a folder by name, the local
    // filesystem only a glob
    val parts = text + "/part-*"
    val back = readHdfs(parts, "Txt").assertFinished().dataset("out")
    assertEquals(Seq("id", "name", "v"), back.columns.toSeq)
    assertEquals(Seq("1,ann,1.5", "2,bob,2.25"), rows(back.orderBy("id")))

    // "overwrite" on text replaces what the path holds too
    val again = new File(dir, "table-txt-overwrite").toURI.toString
    writeHdfs(again, "Txt", "overwrite")
    writeHdfs(again, "Txt", "overwrite", Seq((3, "cy", 0.5)).toDF("id", "name", "v"))
    assertEquals(Seq("3,cy,0.5"), rows(readHdfs(again + "/part-*", "Txt").assertFinished().dataset("out")))

    val parquet = new File(dir, "table-parquet").toURI.toString
    writeHdfs(parquet, "parquet", "overwrite")
    assertEquals(Seq("1,ann,1.5", "2,bob,2.25"), rows(readHdfs(parquet, "Parquet").assertFinished().dataset("out").orderBy("id")))

    // a value that is not of its column's type
    val failed = readHdfs(parts, "Txt", metadata("id" -> "INT", "name" -> "STRING", "v" -> "INT"))
    assertEquals("FAILED", failed.status)
    val e = mineError(failed)
    assertEquals("ALG-E174", e.getCode)
    assertTrue(Set("1.5", "2.25")(e.getCustomMessage("filedValue")))
  }

  @Test
  def hdfsTextKeepsEmptyLastFieldsAndJsonKeepsCommasAndColonsInValues(): Unit = {
    val strings = metadata("id" -> "INT", "name" -> "STRING", "v" -> "STRING")
    val text = new File(dir, "blanks.csv")
    Files.write(text.toPath, "id,name,v\n1,ann,\n2,,\n".getBytes(StandardCharsets.UTF_8))
    assertEquals(Seq("1,ann,", "2,,"), rows(readHdfs(text.toURI.toString, "Txt", strings).assertFinished().dataset("out")))

    val json = new File(dir, "times.json")
    Files.write(json.toPath, "{\"id\":1,\"name\":\"ann, jr\",\"v\":\"10:30\"}\n".getBytes(StandardCharsets.UTF_8))
    assertEquals(Seq(Seq(1, "ann, jr", "10:30")),
      readHdfs(json.toURI.toString, "Json", strings).assertFinished().dataset("out").collect().map(_.toSeq).toSeq)
  }
}
