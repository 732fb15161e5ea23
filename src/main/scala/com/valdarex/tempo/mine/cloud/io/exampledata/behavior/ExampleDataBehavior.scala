/*
 * Reads an example data file, either delimited text, xlsx or older Excel, from the server's local
 * directory or from HDFS, and converts each cell to the type declared in the operator's metadata.
 * It publishes the result as a Spark DataFrame on the "out" port. execute drives the flow:
 * generateReadDataParam opens the source and keeps a reader, sheet or full row list on a
 * ReadDataParam, and getColumn picks the attributes in colNames order. parseFile then loops over
 * setRowDataForRdp, hasNextForRdp, getColDataForRdp and formatValue, collecting Rows into batches
 * of RDDs that are unioned, and createDfByRddAndCol applies a schema built by findType. The
 * ReadDataParam is the shared state: each setRowDataForRdp call replaces its current row, so
 * column reads must follow that call for the same row.
 */
package com.valdarex.tempo.mine.cloud.io.exampledata.behavior

import java.io.{BufferedReader, File, FileInputStream, InputStreamReader}
import java.sql.Timestamp
import java.util.Date

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.exception.mine.algorithm.OtherException
import com.valdarex.tempo.exception.mine.dataset.EmptyDatasetException
import com.valdarex.tempo.mine.base.utils.EncodingDetect
import com.valdarex.tempo.mine.cloud.io.exampledata.service.impl._
import com.valdarex.tempo.mine.cloud.io.input.behavior.DataInputBehavior
import com.valdarex.tempo.mine.operator.Execution

import scala.collection.mutable.ArrayBuffer
import com.valdarex.tempo.mine.operator.datameta.MineDataSet
import com.valdarex.tempo.mine.server.executor.HdfsUtil
import org.apache.hadoop.fs.Path
import org.apache.poi.ss.usermodel
import org.apache.poi.ss.usermodel.WorkbookFactory
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types.{DataType, StructField, StructType}
import com.valdarex.tempo.mine.operator.statsutils.MineAlgUtil
import org.apache.spark.SparkContext

import org.apache.spark.rdd.RDD

class ExampleDataBehavior extends DataInputBehavior {

    /**
     * Helper whose logNullColumns pass runs on the DataFrame before it is published.
     */
    val util = new MineAlgUtil
    override def execute(execution: Execution): Unit = {
        // The file name is required because generateReadDataParam derives the file type and
        // location from it.
        if (getString("curFileName") == null) {
            throw new MineException("fileName is null")
        }

        // Must run before parseFile, which reads from the reader, sheet or row list opened here.
        val rdp = generateReadDataParam

        // The order of colNames fixes both the field positions in each Row and the order of the
        // schema fields.
        val cols = getColumn //获取元数据信息

        val spark = SparkSession.builder.getOrCreate
        val sc = spark.sparkContext
        //解析文件获取rdd
        val rdd = parseFile(rdp, cols, sc, execution)

        //根据rdd和元数据信息创建df
        if (rdd == null) {
            // parseFile returns null when no row at or after the start row was read, for example a
            // file holding only header lines.
            throw new EmptyDatasetException("the dataset is empty")
        }
        var df = createDfByRddAndCol(rdd, cols, spark)
        // take(1) checks for emptiness by fetching a single row instead of counting the whole
        // dataset.
        if (df.take(1).length == 0) {
            throw new EmptyDatasetException("the dataset is empty")
        }
        val mineDataset = new MineDataSet
        //设置算子输出信息
        mineDataset.setMeta(getMeta("metadata"))

        // logNullColumns returns a DataFrame, so its result replaces df before publishing.
        df = util.logNullColumns(df, execution)
        mineDataset.setData(df)
        setOutPortValue("out", mineDataset)

    }

    /**
     * rowIndex is the 1-based row number in the file and also counts skipped rows. Example: with
     * pageSize 100000 and 250000 kept rows, batches are flushed at rows 100000 and 200000, and the
     * last 50000 rows are appended after the loop.
     */
    def parseFile(rdp: ReadDataParam, cols: Array[com.valdarex.tempo.mine.operator.datameta.Attribute], sc: SparkContext, execution: Execution) = {
        var rowIndex = 1
        var colIndex = 0
        // The default batch size is 100000. The repartitionNum setting is parsed through Double,
        // so "5e4" or "50000.0" both give 50000.
        var pageSize = "100000".toDouble.toLong
        if ((getString("repartitionNum")) != null && getString("repartitionNum") != "") {
            pageSize = getString("repartitionNum").toDouble.toLong
        }
        var currentPage = 0
        // Every 10 flushed batches, the growing union is repartitioned to currentPage partitions,
        // which collapses the partitions added by each parallelize call.
        val repartitionStep = 10
        var rdd: RDD[org.apache.spark.sql.Row] = null
        var rows: ArrayBuffer[org.apache.spark.sql.Row] = ArrayBuffer[org.apache.spark.sql.Row]()
        // Holds the raw text of the last non-null cell for the error report built in the catch
        // block.
        var curValue: String = ""
        try {
            rdp.getExeBufferedReader
            //根据文件类型生成行数据
            setRowDataForRdp(rdp, rowIndex)
            new Date()
            while (hasNextForRdp(rdp, rowIndex) == true) {
                if (rowIndex >= rdp.getStartRow) {
                    //根据文件类型生成列数据
                    var seq = Seq[Any]()
                    for (j <- 0 until cols.length) {
                        colIndex = j
                        // A cell past the end of a short row comes back null and skips
                        // formatValue, so it stays null in the Row.
                        var colData: Any = getColDataForRdp(rdp, colIndex, cols)
                        if(colData != null){
                            curValue = colData.toString
                            // formatValue can throw NumberFormatException, or
                            // IllegalArgumentException from Timestamp.valueOf. Both are
                            // IllegalArgumentException, so the catch below reports them.
                            colData = formatValue(colData, cols(colIndex))
                        }
                        seq = seq :+ colData
                    }
                    rows += org.apache.spark.sql.Row.fromSeq(seq)
                    checkToAbort()
                    //每pageSize行（默认10W行）转成一个RDD
                    if (rowIndex % pageSize == 0) {
                        if (rdd == null) {
                            rdd = sc.parallelize(rows)
                        } else {
                            rdd = rdd.++(sc.parallelize(rows))
                        }
                        // A new buffer is created instead of clearing the old one, because the RDD
                        // just built from the old buffer still refers to it.
                        rows = ArrayBuffer[org.apache.spark.sql.Row]()
                        currentPage = currentPage + 1
                        if (currentPage % repartitionStep == 0) {
                            rdd = rdd.repartition(currentPage)
                        }
                        val showLogs = new java.util.HashMap[String, String]
                        showLogs.put("rowIndex", rowIndex.toString)
                        // Logs a progress message with the number of rows read so far, once per
                        // flushed batch.
                        execution.log(this.getNode.getId, "", "RUN-L012", "RUNNING", showLogs)
                    }
                }
                rowIndex = rowIndex + 1
                setRowDataForRdp(rdp, rowIndex)
            }
            // If no batch was ever flushed, only the leftover rows form the RDD. If there are
            // none, null is returned.
            if (rdd == null) {
                if(rows.length > 0){
                    rdd = sc.parallelize(rows)
                }
            } else {
                // The unioned batches are repartitioned to one partition per flushed batch before
                // the remainder is appended.
                rdd = rdd.repartition(currentPage)
                if(rows.length > 0){
                    rdd = rdd.++(sc.parallelize(rows))
                }
            }
            rdd
        } catch {
            case e: IllegalArgumentException =>
                e.printStackTrace()
                // colIndex and curValue still hold the column being read when the conversion
                // failed, so the error names that column and its raw text.
                val e2 = getDataBankException(rowIndex.toLong, cols(colIndex),curValue)
                throw e2
        } finally {
            // Closes the streams whether reading succeeded or failed.
            ExampleDataUtil.closeAllStream(rdp)
        }
    }

    //根据文件类型获取列数据
    def getColDataForRdp(rdp: ReadDataParam, colIndex: java.lang.Integer, cols: Array[com.valdarex.tempo.mine.operator.datameta.Attribute]): Any = {
        // getStartCol is 1-based. With a start column of 3, colIndex 0 maps to array index 2.
        val dataIndex = colIndex + rdp.getStartCol - 1
        var colData: Object = null
        if (ExampleDataUtil.isTxtFile(rdp.getFileName)) { //文本文件
            var rowData: Array[String] = rdp.getRowData.asInstanceOf[Array[String]]
            if (rowData.length > dataIndex) {
                // Text lines with too few fields give null for the missing columns instead of
                // failing.
                colData = rowData(dataIndex)
            }
        }
        else if (ExampleDataUtil.isXlsxExcelFile(rdp.getFileName)) { //07及以上版本Excel文件
            var rowData: java.util.List[Object] = rdp.getRowData.asInstanceOf[java.util.List[Object]]
            if (dataIndex < rowData.size) colData = rowData.get(dataIndex) else {
                colData = null
            }
        }
        else if (rdp.getRowData == null) { //如果row为null，则数据也为null
            colData = null
        }
        else { //06及以下版本Excel文件
            colData = ExcelParserUtil.getCellData(rdp.getRowData.asInstanceOf[usermodel.Row].getCell(dataIndex), false)
        }
        colData
    }

    /**
      * 根据文件类型读取行数据，对excel和txt数据需要分别处理
      */
    def setRowDataForRdp(rdp: ReadDataParam, rowIndex: java.lang.Integer): Unit = {
        //文本文件
        if (ExampleDataUtil.isTxtFile(rdp.getFileName)) {
            // String.split treats getSplitChar as a regular expression and drops trailing empty
            // fields. A line ending in delimiters therefore gives a shorter array, which the
            // length check in getColDataForRdp handles.
            var rowData = rdp.getExeBufferedReader.readLine()
            if (rowData == null) {
                rdp.setRowData(null)
            } else {
                rdp.setRowData(rowData.toString.split(rdp.getSplitChar))
            }
        }
        //07及以上版本Excel文件
        else if (ExampleDataUtil.isXlsxExcelFile(rdp.getFileName)) {
            // The xlsx row list is 0-based while rowIndex is 1-based, hence the minus one.
            if (rowIndex - 1 < rdp.getAllXlsxData.size) {
                rdp.setRowData(rdp.getAllXlsxData.get(rowIndex - 1))
            } else {
                rdp.setRowData(null)
            }
        }
        else { //06及以下版本Excel文件
            if (rowIndex - 1 <= rdp.getSheet.getLastRowNum) {
                var preRowData = rdp.getRowData
                // The row just consumed is removed from the sheet before the next one is fetched,
                // so rows already read are not kept in the workbook.
                if (preRowData != null) rdp.getSheet.removeRow(preRowData.asInstanceOf[usermodel.Row])
                // POI's getRow returns null for an undefined row. That null does not end the loop,
                // because hasNextForRdp checks older Excel files against getLastRowNum.
                var rowData = rdp.getSheet.getRow(rowIndex - 1)
                rdp.setRowData(rowData)
            }
            else rdp.setRowData(null)
        }
    }

    /**
      * 读取数据判断是否有下一行
      */
    def hasNextForRdp(rdp: ReadDataParam, rowIndex: java.lang.Integer): Boolean = {
        var flag = true
        if (!ExampleDataUtil.isTxtFile(rdp.getFileName) && !ExampleDataUtil.isXlsxExcelFile(rdp.getFileName)) {
            // getLastRowNum is 0-based, so reading continues while rowIndex is at most
            // getLastRowNum + 1.
            if (rdp.getSheet.getLastRowNum + 1 < rowIndex) flag = false
        } else if ((rdp.getRowData == null)) {
            // Text and xlsx files end once the loaded row is null, either at end of stream or past
            // the list.
            flag = false
        }
        flag
    }

    //数据类型匹配的异常
    def getDataBankException(rowIndex: Long, col: com.valdarex.tempo.mine.operator.datameta.Attribute, curValue: String): MineException = {
        // A positive row number gives an ALG-E003 exception that is returned to the caller.
        // Otherwise this method throws an ALG-E145 exception itself.
        if (rowIndex > 0) {
            val ex = new OtherException("", "ALG-E003")
            ex.putCustomMessage("rowIndex", rowIndex + "")
            ex.putCustomMessage("colName", col.getName)
            ex.putCustomMessage("value", curValue)
            ex.putCustomMessage("type", col.getType)
            ex
        } else {
            val e = new MineException
            e.setCode("ALG-E145")
            throw e
        }
    }

    /**
      * 根据rdd和列属性创建dataset
      */
    def createDfByRddAndCol(rdd: RDD[org.apache.spark.sql.Row], cols: Array[com.valdarex.tempo.mine.operator.datameta.Attribute], spark: SparkSession) = {
        var fields = Seq[StructField]()
        for (i <- 0 until cols.length) {
            // Every field is nullable, because blank and missing cells become null.
            fields = fields :+ StructField(cols(i).getName, findType(cols(i).getType), true)
        }
        spark.createDataFrame(rdd, StructType(fields))
    }

    /**
     * The names matched here must stay in step with formatValue. STRING, TEXT and any unknown type
     * become StringType, matching formatValue's toString branch.
     */
    private def findType(t: String): DataType = t match {
        case "DOUBLE" => org.apache.spark.sql.types.DoubleType
        case "FLOAT" => org.apache.spark.sql.types.FloatType
        case "INT" => org.apache.spark.sql.types.IntegerType
        case "LONG" => org.apache.spark.sql.types.LongType
        case "TIMESTAMP" => org.apache.spark.sql.types.TimestampType
        case _ => org.apache.spark.sql.types.StringType
    }

    //根据算子元数据信息转化相应的数据类型
    def formatValue(colValue: Any, col: com.valdarex.tempo.mine.operator.datameta.Attribute): Any = {
        var valTemp = colValue
        if (colValue == null) {
            valTemp = ""
        } else if (colValue.toString.trim == "" && (col.getType != "STRING" && col.getType != "TEXT")) {
            valTemp = null
        } else {
            col.getType match {
                case "DOUBLE" =>
                    valTemp = valTemp.toString.toDouble
                case "INT" =>
                    // INT and LONG go through Double, so "3.0" gives 3 and "3.7" is truncated to
                    // 3.
                    valTemp = valTemp.toString.toDouble.intValue()
                case "LONG" =>
                    valTemp = valTemp.toString.toDouble.longValue()
                case "FLOAT" =>
                    valTemp = valTemp.toString.toFloat
                case "TIMESTAMP" =>
                    // Values of 10 characters or fewer are treated as date-only and given a
                    // midnight time. Longer values must already match Timestamp.valueOf's format,
                    // or it throws IllegalArgumentException.
                    if (valTemp.toString.trim.length <= 10) {
                        valTemp = Timestamp.valueOf(valTemp.toString.trim + " 00:00:00")
                    }
                    else {
                        valTemp = Timestamp.valueOf(valTemp.toString)
                    }
                case _ =>
                    valTemp = valTemp.toString
            }

        }
        valTemp
    }

    /**
      * 获取列信息
      */
    def getColumn(): Array[com.valdarex.tempo.mine.operator.datameta.Attribute] = {
        var meta = getMeta("metadata")
        // colNames both selects the columns and sets their order. Each name is looked up in the
        // metadata.
        var colNames = getList("colNames")
        var cols = Array[com.valdarex.tempo.mine.operator.datameta.Attribute]()
        for (i <- 0 until colNames.size) {
            cols = cols :+ meta.getAttribute(colNames.get(i).asInstanceOf[String])
        }
        cols
    }

    /**
     * Opens the source according to file type and location, and stores the handles on the returned
     * ReadDataParam for the row-reading methods.
     */
    def generateReadDataParam(): ReadDataParam = {
        var params = new java.util.HashMap[String, Object]
        params.put("fileNameParam", getString("curFileName"))
        var rdp = new ReadDataParam
        ExampleDataUtil.setValueByParam(rdp, params, true)

        //根据文件类型获取相应的reader/Excel等
        if (getString("hdfsFilePath") == null || getString("hdfsFilePath") == "") {
            var file = new File(ExampleDataUtil.getSeverFilePath(rdp) + File.separator + rdp.getFileName)
            if (ExampleDataUtil.isTxtFile(rdp.getFileName)) { //文本文件
                // Local text files are decoded with a detected encoding, while HDFS text files are
                // always read as GBK.
                var exeInputStreamReader = new InputStreamReader(new FileInputStream(file), EncodingDetect.getEncode(file))
                var exeBufferedReader = new BufferedReader(exeInputStreamReader)
                rdp.setExeInputStreamReader(exeInputStreamReader)
                rdp.setExeBufferedReader(exeBufferedReader)
            }
            else if (ExampleDataUtil.isXlsxExcelFile(rdp.getFileName)) { //07及以上版本Excel文件
                // xlsx files are parsed in full into a row list up front, and setRowDataForRdp
                // then serves rows by index.
                var reader = new ExcelStreamParser(1, Integer.MAX_VALUE, 1)
                reader.parseBySheetName(new FileInputStream(file), rdp.getWorkSheetName)
                rdp.setAllXlsxData(reader.getDataList)
            }
            else { //06及以下版本Excel文件
                // Older Excel files always read the first sheet, whereas xlsx files are read by
                // the worksheet name held in rdp.
                var wb = WorkbookFactory.create(file)
                var sheet = wb.getSheetAt(0)
                rdp.setWb(wb)
                rdp.setSheet(sheet)
            }
        } else { //从hdfs读取文件
            var path: Path = new Path(getString("hdfsFilePath"))
            // The file system is resolved from the path with HdfsUtil's configuration.
            var fs = path.getFileSystem(HdfsUtil.conf)
            var exeHdfsInStream = fs.open(path)
            //文本文件
            if (ExampleDataUtil.isTxtFile(rdp.getFileName)) { //文本文件
                var exeBufferedReader = new BufferedReader(new InputStreamReader(exeHdfsInStream, "GBK"))
                rdp.setExeHdfsInStream(exeHdfsInStream)
                rdp.setExeBufferedReader(exeBufferedReader)
            }
            else if (ExampleDataUtil.isXlsxExcelFile(rdp.getFileName)) { //07及以上版本Excel文件
                var reader = new ExcelStreamParser(1, Integer.MAX_VALUE, 1)
                reader.parseBySheetName(exeHdfsInStream, rdp.getWorkSheetName)
                rdp.setAllXlsxData(reader.getDataList)
            }
            else {
                //06及以下版本Excel文件
                var wb = WorkbookFactory.create(exeHdfsInStream)
                var sheet = wb.getSheetAt(0)
                rdp.setWb(wb)
                rdp.setSheet(sheet)
            }
        }
        rdp
    }

}
