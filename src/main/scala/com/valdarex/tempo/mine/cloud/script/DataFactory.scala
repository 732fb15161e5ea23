/*
 * Builds Spark rows for a Meta's attributes, either as random test values or by parsing an
 * uploaded text, xlsx or other Excel file. The upload path runs scriptFileUpload, then
 * generateReadDataParam, which opens the file and stores a reader, preloaded rows or a workbook
 * sheet in a ReadDataParam. Next comes parseFile, whose loop shares state with setRowDataForRdp,
 * hasNextForRdp and getColDataForRdp through that object's current row data. The current row must
 * be loaded before each hasNextForRdp check, and streams are closed only after the loop finishes
 * or fails.
 */
package com.valdarex.tempo.mine.cloud.script

import java.io._
import java.sql.Timestamp
import java.util.{Date, Random}

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.exception.mine.algorithm.OtherException
import com.valdarex.tempo.mine.cloud.scriptfileupload.service.impl.{ExcelParserUtil, ExcelStreamParser, ReadDataBankUtil, ReadDataParam}
import com.valdarex.tempo.mine.cloud.scriptfileupload.utils.EmojiFilter
import com.valdarex.tempo.mine.operator.datameta.{Attribute, Meta}
import org.apache.poi.ss.usermodel.WorkbookFactory
import org.apache.spark.SparkContext
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Row, SparkSession}

import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer

object DataFactory {

  /**
   * Character pool for random strings; B appears six times out of fourteen, so it is drawn most
   * often.
   */
  private val simple = "ABCBBCACBCABCB"

  /**
   * Needs a SparkSession that can be obtained or created; field order and types come from schema,
   * so values line up with the columns.
   */
  def dataframe(meta: Meta, nRow: Int): DataFrame = {
    val structType = schema(meta)
    val rows = randomRows(structType, nRow)

    val spark = SparkSession.builder().getOrCreate()
    spark.createDataFrame(rows, structType)
  }

  /**
   * Seeded with the current millisecond, so two calls in the same millisecond produce identical
   * rows; nRow of zero or less gives an empty list.
   */
  def randomRows(schema: StructType, nRow: Int): java.util.List[Row] = {
    val factor: Long = System.currentTimeMillis()
    val random = new Random(factor)
    val rows = new ArrayBuffer[Row]()
    for (i <- 1 to nRow) {
      val row = schema.fields.map { field =>
        field.dataType match {
          case IntegerType => rollInt(i, random)
          case LongType => rollLong(i, random)
          case FloatType => rollFloat(i, random)
          case DoubleType => rollDouble(i, random)
          // The 1-based row number is passed so that rollTime can spread timestamps wider on later
          // rows.
          case TimestampType => rollTime(i, random, factor)
          case _ => rollString(i, random)
        }
      }

      rows += Row.fromSeq(row)
    }

    bufferAsJavaList(rows)
  }

  /**
   * Columns are ordered by attribute index, not map order, and every field is nullable so parsed
   * blanks can become null.
   */
  def schema(meta: Meta): StructType = {
    val attrs: Array[Attribute] = meta.getAttributes.map(_._2).toArray[Attribute]
    val sorted = attrs.sortWith((a, b) => a.getIndex < b.getIndex)
    val fields = sorted.map(v => StructField(v.getName, datatype(v.getType), nullable = true))

    new StructType(fields.toArray)
  }

  /**
   * Any unrecognised type name, including TEXT, becomes StringType.
   */
  def datatype(t: String) = {
    t match {
      case "INT" => IntegerType
      case "LONG" => LongType
      case "FLOAT" => FloatType
      case "DOUBLE" => DoubleType
      case "TIMESTAMP" => TimestampType
      case _ => StringType
    }
  }

  /**
    * 文件上传转换为dataframe
    */
  def scriptFileUpload(params: java.util.Map[String, Object], meta: Meta): java.util.List[Row] = {
    var rows = new ArrayBuffer[Row]()
    //获取ReadDataParam对象
    val rdp = generateReadDataParam(params)

    var cols = Array[Attribute]()
    meta.getAttributes.map(f => {
      cols = cols :+ f._2
    })

    // Same index ordering as schema, so parsed values line up with the generated StructType.
    cols = cols.sortWith((x, y) => {
      if (x.getIndex < y.getIndex) true
      else false
    })

    val spark = SparkSession.builder().getOrCreate()
    val sc = spark.sparkContext
    //编码
    val currentCode = params.get("currentCode").toString
    rows = parseFile(rdp, cols, sc, currentCode)

    bufferAsJavaList(rows)
  }

  private def rollInt(nRow: Int, factor: Random): Int = {
    factor.nextInt
  }

  private def rollLong(nRow: Int, factor: Random): Long = {
    factor.nextLong()
  }

  private def rollFloat(nRow: Int, factor: Random): Float = {
    factor.nextFloat()
  }

  private def rollDouble(nRow: Int, factor: Random): Double = {
    factor.nextDouble()
  }

  /**
   * r lies in [0, nRow), so the first row always gets exactly factor; for example, r=85 gives
   * factor-85 ms, while r=20 gives factor+20 ms.
   */
  private def rollTime(nRow: Int, random: Random, factor: Long): Timestamp = {
    val r = random.nextInt(nRow)
    val f = if ((r % 100) > 80) factor - r else factor + r

    new Timestamp(f)
  }

  private def rollString(nRow: Int, random: Random): String = {

    // nextInt() % 3 ranges from -2 to 2, so abs plus one yields a length of 1 to 3 characters.
    val r = Math.abs(random.nextInt() % 3) + 1
    val buffer = new ArrayBuffer[Char]()
    for (i <- 0 until r) {
      val p = random.nextInt(simple.length)
      buffer += simple.charAt(p)
    }

    new String(buffer.toArray)
  }

  private def generateReadDataParam(params: java.util.Map[String, Object]): ReadDataParam = {
    val rdp = new ReadDataParam()
    ReadDataBankUtil.setValueByParam(rdp, params, false)
    // The canonical-path check rejects names such as ../x that resolve outside the upload
    // directory, and FileNotFoundException is rethrown as ALG-E004.
    val filePath = rdp.getServerFilePath + File.separator + rdp.getFileName
    try {
      val file = new File(filePath)
      if (!isInsideDir(new File(rdp.getServerFilePath + File.separator), file)) {
        throw new FileNotFoundException(rdp.getFileName)
      }
      // Text files keep an open reader for line-by-line reads, xlsx sheets are fully loaded into a
      // list up front, and other workbooks keep the POI sheet.
      if (ReadDataBankUtil.isTxtFile(rdp.getFileName)) {
        val exeInputStreamReader = new InputStreamReader(new FileInputStream(file), rdp.getEncodeType)
        val exeBufferedReader = new BufferedReader(exeInputStreamReader)
        rdp.setExeInputStreamReader(exeInputStreamReader)
        rdp.setExeBufferedReader(exeBufferedReader)
      } else if (ReadDataBankUtil.isXlsxExcelFile(rdp.getFileName)) {
        val reader: ExcelStreamParser = new ExcelStreamParser(1, Integer.MAX_VALUE, 1)
        reader.parseBySheetName(new FileInputStream(file), rdp.getWorkSheetName)
        rdp.setAllXlsxData(reader.getDataList)
      } else {
        val wb = WorkbookFactory.create(file)
        val sheet = wb.getSheet(rdp.getWorkSheetName)
        rdp.setWb(wb)
        rdp.setSheet(sheet)
      }
      rdp
    } catch {
      case e: FileNotFoundException => {
        e.printStackTrace()
        val fileError = new OtherException(e.getMessage, "ALG-E004")
        throw fileError
      }
      case e: Exception => {
        e.printStackTrace()
        throw e
      }
    }
  }

  private def isInsideDir(base: File, file: File): Boolean = {
    val basePath = base.getCanonicalPath
    // Appending the separator stops a sibling such as /data/up2 from matching the base /data/up.
    val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
    file.getCanonicalPath.startsWith(prefix)
  }

  private def parseFile(rdp: ReadDataParam, cols: Array[Attribute], sc: SparkContext, inportCode: String): ArrayBuffer[Row] = {
    var rowIndex = 1
    var colIndex = 0
    val pageSize = "100000".toDouble.toLong
    // Counts down once per data row, so at most 200 rows are returned, no matter how large the
    // file is.
    var currentPage = 200
    val repartitionStep = 10;
    val rows = new ArrayBuffer[Row]()
    var curValue = ""

    try {

      val val1 = rdp.getExeBufferedReader
      // Primes the first row, because hasNextForRdp only inspects data already loaded.
      setRowDataForRdp(rdp, rowIndex)
      val start = new Date();
      while (hasNextForRdp(rdp, rowIndex) && currentPage != 0) {

        // Rows before the start row are read and discarded but still advance rowIndex, which stays
        // 1-based.
        if (rowIndex >= rdp.getStartRow) {
          var seq = Seq[Any]()
          for (j <- 0 until cols.length) {
            colIndex = j
            var colData = getColDataForRdp(rdp, colIndex, cols);
            // Absent cells stay null in the Row; only non-null values are converted.
            if (colData != null) {
              curValue = colData.toString
              colData = formatValue(colData, cols(colIndex), colIndex);
            }
            seq = seq :+ colData
          }
          rows.append(Row.fromSeq(seq))
          currentPage -= 1
        }
        rowIndex = rowIndex + 1
        setRowDataForRdp(rdp, rowIndex);
      }
    } catch {
      // Any read or conversion failure becomes MINE-E001, reporting the 1-based row and column
      // reached; SPARKSQL is reported as an empty inportCode.
      case e: Exception => {
        val e1:MineException = new MineException()
        e1.setCode("MINE-E001")
        e1.putCustomMessage("row", rowIndex.toString)
        e1.putCustomMessage("col", (colIndex + 1).toString)
        e1.putCustomMessage("fileName", rdp.getFileName)
        if("SPARKSQL".equals(inportCode)){
          e1.putCustomMessage("inportCode", "")
        }else{
          e1.putCustomMessage("inportCode", inportCode)
        }

        throw e1
      }
    } finally {
      //关闭流
      ReadDataBankUtil.closeAllStream(rdp)
    }
    rows
  }

  /**
    * 逐行读取数据
    */
  private def setRowDataForRdp(rdp: ReadDataParam, rowIndex: Integer): Unit = {
    if (ReadDataBankUtil.isTxtFile(rdp.getFileName)) {
      val rowData = rdp.getExeBufferedReader.readLine()
      if (rowData == null) {
        rdp.setRowData(null)
      } else {
        // String.split treats the separator as a regular expression and drops trailing empty
        // fields, so short lines simply yield fewer columns.
        rdp.setRowData(rowData.split(rdp.getSplitChar))
      }
    } else if (ReadDataBankUtil.isXlsxExcelFile(rdp.getFileName)) {
      if (rowIndex - 1 < rdp.getAllXlsxData.size()) {
        // rowIndex 1 maps to list element 0.
        rdp.setRowData(rdp.getAllXlsxData.get(rowIndex - 1).asInstanceOf[Object])
      } else rdp.setRowData(null)
    } else {
      // Each previously read row is removed from the sheet, so rows cannot be re-read after the
      // cursor moves on; getRow returns null for blank rows.
      if (rowIndex - 1 <= rdp.getSheet.getLastRowNum) {
        val preRowData = rdp.getRowData
        if (preRowData != null) {
          rdp.getSheet.removeRow(preRowData.asInstanceOf[org.apache.poi.ss.usermodel.Row])
        }
        val rowData = rdp.getSheet.getRow(rowIndex - 1)
        rdp.setRowData(rowData)
      } else {
        rdp.setRowData(null)
      }
    }
  }

  /**
    * 判断是否还有下一行数据
    */
  private def hasNextForRdp(rdp: ReadDataParam, rowIndex: Integer): Boolean = {
    var flag = true
    // Text and xlsx end at the first null row, but other workbooks use lastRowNum, so blank rows
    // inside the sheet do not stop the loop.
    if (ReadDataBankUtil.isTxtFile(rdp.getFileName) || ReadDataBankUtil.isXlsxExcelFile(rdp.getFileName)) {
      if (rdp.getRowData == null) {
        flag = false
      }
    } else {
      if (rdp.getSheet.getLastRowNum + 1 < rowIndex) {
        flag = false
      }
    }
    flag
  }

  private def getColDataForRdp(rdp: ReadDataParam, colIndex: Integer, cols: Array[Attribute]): Any = {
    // startCol is 1-based; for example, colIndex 0 with startCol 3 reads element 2.
    val dataIndex: Int = colIndex + rdp.getStartCol - 1 //按起始列偏移
    var colData: Any = null

    if (ReadDataBankUtil.isTxtFile(rdp.getFileName)) {
      // Columns beyond the end of a text line return null rather than throwing.
      if (rdp.getRowData.asInstanceOf[Array[String]].length > dataIndex) {
        colData = rdp.getRowData.asInstanceOf[Array[String]](dataIndex)
      }
    } else if (ReadDataBankUtil.isXlsxExcelFile(rdp.getFileName)) {
      val rowData = rdp.getRowData.asInstanceOf[java.util.List[Any]]
      if (dataIndex < rowData.size()) {
        colData = rowData.get(dataIndex)
      } else {
        colData = null
      }
    } else {
      if (rdp.getRowData == null) {
        colData = null
      } else {
        // A blank row stored as null yields null for every column.
        colData = ExcelParserUtil.getCellData(rdp.getRowData.asInstanceOf[org.apache.poi.ss.usermodel.Row].getCell(dataIndex), false)
      }
    }
    colData
  }

  /**
    * 格式化值
    */
  private def formatValue(colValue: Any, col: Attribute, colIndex: Integer): Any = {
    // Blank values in non-STRING/TEXT columns become null; unparsable numbers throw and are
    // reported by parseFile with their position.
    var valTemp: Any = colValue
    //对null值处理
    if (colValue == null) {
      valTemp = ""
    } else {
      if (colValue.toString.trim.equals("") && (col.getType != "STRING" && col.getType != "TEXT")) {
        valTemp = null
        return valTemp
      }
      col.getType match {
        case "DOUBLE" => valTemp = valTemp.toString.toDouble //双精度浮点
        case "FLOAT" => valTemp = valTemp.toString.toFloat //单精度浮点
        case "INT" => valTemp = valTemp.toString.toInt //整型
        case "LONG" => valTemp = valTemp.toString.toLong //长整型
        case "TIMESTAMP" => { //日期
          // Values of ten characters or fewer are treated as dates and get midnight appended;
          // longer values must already match Timestamp.valueOf's format.
          if (valTemp.toString.trim.length <= 10) {
            valTemp = Timestamp.valueOf(valTemp.toString.trim + " 00:00:00")
          } else {
            valTemp = Timestamp.valueOf(valTemp.toString)
          }
        }
        case _ => {
          // String-like columns have emoji stripped by EmojiFilter before storage.
          if (EmojiFilter.containsEmoji(valTemp.toString)) {
            valTemp = EmojiFilter.filterEmoji(valTemp.toString)
          } else {
            valTemp = valTemp.toString
          }
        }
      }
    }
    valTemp
  }
}
