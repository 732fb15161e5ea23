/*
 * Reads an uploaded text, .xlsx or older Excel file and publishes its rows as a Spark DataFrame on
 * the "out" port, together with the node's metadata. The file is read from HDFS when hdfsFilePath
 * is set, and from the local filePath otherwise. execute checks the parameters,
 * generateReadDataParam opens the source into a ReadDataParam, and getColumn picks the target
 * attributes. parseFile then walks the rows through setRowDataForRdp, hasNextForRdp and
 * getColDataForRdp, converts each cell with formatValue, and createDfByRddAndCol applies the
 * schema from findType. The ReadDataParam is mutable shared state that holds the current row, and
 * parseFile's finally block closes its streams.
 */
package com.valdarex.tempo.mine.cloud.io.readdatabank.behavior

import com.valdarex.tempo.exception.mine.algorithm.OtherException
import com.valdarex.tempo.exception.mine.dataset.EmptyDatasetException
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.cloud.io.input.behavior.DataInputBehavior
import com.valdarex.tempo.mine.cloud.io.readdatabank.service.impl.ExcelParserUtil
import com.valdarex.tempo.mine.cloud.io.readdatabank.service.impl.ExcelStreamParser
import com.valdarex.tempo.mine.cloud.io.readdatabank.service.impl.ReadDataBankUtil
import com.valdarex.tempo.mine.cloud.io.readdatabank.service.impl.ReadDataParam
import com.valdarex.tempo.mine.cloud.io.readdatabank.utils.EmojiFilter
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.Attribute

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStreamReader
import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.{List => JList}

import org.apache.hadoop.fs.Path
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.ss.usermodel.WorkbookFactory
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.Row
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.types.DataTypes
import org.apache.spark.sql.types.StructField
import org.apache.spark.sql.types.DataType
import org.apache.spark.SparkContext
import com.valdarex.tempo.mine.operator.datameta.MineDataSet
import com.valdarex.tempo.mine.server.executor.HdfsUtil
import com.valdarex.tempo.mine.operator.statsutils.MineAlgUtil
import scala.collection.JavaConversions.mapAsScalaMap
import scala.collection.mutable.ArrayBuffer

class ReadDataBankBehavior extends DataInputBehavior {
  override def execute(execution: Execution): Unit = {
    if (getString("curFileName") == null) {
      throw new MineException("fileName is null")
    }
    if (getString("fileId") == null) {
      throw new MineException("fileId is null")
    }
    // The literal "error" marks a failed upload. A null or empty value instead makes
    // generateReadDataParam read the local filePath.
    if (getString("hdfsFilePath") == "error") {
      throw new MineException("file upload to hdfs error")
    }
    val serverFilePath = getString("filePath")
    // The exception message is the blank or null path value itself.
    if (serverFilePath == null || serverFilePath.trim == "") throw new MineException(serverFilePath)
    // The file is opened here and stays open until parseFile's finally block closes it, so
    // parseFile must follow this call.
    val rdp = generateReadDataParam()
    val cols = getColumn()
    val spark = SparkSession.builder.getOrCreate
    val sc = spark.sparkContext
    val rdd = parseFile(rdp, cols, sc, execution)
    // parseFile returns null when no row at or after the start row was read.
    if (rdd == null) throw new EmptyDatasetException("the dataset is empty")
    var df = createDfByRddAndCol(rdd, cols, spark)
    // take(1) fetches at most one row instead of counting the whole DataFrame.
    if (df.take(1).length == 0) throw new EmptyDatasetException("the dataset is empty")
    val mineDataset = new MineDataSet
    mineDataset.setMeta(getMeta("metadata"))
    // logNullColumns returns a DataFrame, and that result replaces df before it is stored.
    df=util.logNullColumns(df,execution)
    mineDataset.setData(df)
    setOutPortValue("out", mineDataset)
  }

  /**
   * Builds the RDD page by page: rows are buffered and then flushed through sc.parallelize and
   * unioned into rdd. rowIndex is the 1-based file row, and colIndex and curValue track the cell
   * being converted so that failures can be reported.
   */
  def parseFile(rdp: ReadDataParam, cols: Array[Attribute], sc: SparkContext, execution: Execution): RDD[Row] = {
    var rowIndex = 1
    var colIndex = 0
    // repartitionNum is parsed through Double, so "50000.0" or "5e4" both give a page size of
    // 50000.
    var pageSize = "100000".toDouble.toLong
    if (getString("repartitionNum") != null && getString("repartitionNum") != "") {
      pageSize = getString("repartitionNum").toDouble.toLong
    }
    var currentPage = 0
    // On every tenth flushed page, rdd is repartitioned into currentPage partitions.
    val repartitionStep = 10
    var rdd: RDD[Row] = null
    var rows = ArrayBuffer[Row]()
    var curValue = ""
    // This flag is true only while formatValue runs, so the catch below can tell conversion
    // failures apart from other errors.
    var converting = false
    var isNew = false
    // isNew selects the timestamp parsing path in formatValue. It stays false when the parameter
    // is absent.
    if(getString("isNew")!=null){
    	isNew = getBoolean("isNew")
    }
    try {
      rdp.getExeBufferedReader
      // Row 1 must be loaded first, because hasNextForRdp inspects the current row data.
      setRowDataForRdp(rdp, rowIndex)
      new Date()
      while ({hasNextForRdp(rdp, rowIndex)}) {
        // Rows before startRow still advance rowIndex, but they are never kept.
        if (rowIndex >= rdp.getStartRow) {
          var seq = Seq[Any]()
          for (j <- 0 until cols.length) {
            colIndex = j
            // 获取excel每一列数据
            var colData = getColDataForRdp(rdp, colIndex, cols)
            // Null cells are kept as null without formatting, so formatValue never receives null
            // from here.
            if (colData != null) {
              curValue = colData.toString
              converting = true
              colData = formatValue(colData, cols(colIndex), colIndex,isNew)
              converting = false
            }
            
            seq :+= colData

          }
          rows.append(Row.fromSeq(seq))
          checkToAbort()
          // rowIndex counts skipped rows too, so the first page can be short. With startRow 3 and
          // pageSize 100000, the first flush happens at file row 100000 and holds 99998 rows.
          if (rowIndex % pageSize == 0) {
            if (rdd == null) rdd = sc.parallelize(rows)
            else rdd = rdd.++(sc.parallelize(rows))
            rows = ArrayBuffer()
            currentPage += 1
            // Each union adds the partitions of another parallelized page. Repartitioning
            // collapses them to 10 partitions after page 10, 20 after page 20, and so on.
            if (currentPage % repartitionStep == 0) {
              rdd = rdd.repartition(currentPage)
            }
            // 记录已导入的数据
            val showLogs = new java.util.HashMap[String, String]
            showLogs.put("rowIndex", rowIndex.toString + "")
            // The progress log reports the file row reached at each flush.
            execution.log(getNode.getId, "", "RUN-L012", "RUNNING", showLogs)
          }
        }
        rowIndex += 1
        setRowDataForRdp(rdp, rowIndex)
        
      }
      // When no page was flushed, the leftover rows become the whole RDD. If there are none, null
      // is returned and execute reports an empty dataset.
      if (rdd == null) {
        if(rows.length > 0)
        	rdd = sc.parallelize(rows)
        return rdd
      }
      // With 250000 rows from row 1 and pageSize 100000, pages flush at rows 100000 and 200000.
      // The RDD is repartitioned into 2 partitions, and the last 50000 rows are unioned after
      // that.
      rdd = rdd.repartition(currentPage)
      if(rows.length > 0)
      	rdd = rdd.++(sc.parallelize(rows))
      
      rdd
    } catch {
      // Only exceptions raised inside formatValue become the row, column and value error. All
      // other exceptions propagate unchanged.
      case e: Exception if converting =>
        e.printStackTrace()
        val ex2 = getDataBankException(rowIndex.toLong, cols(colIndex), curValue)
        throw ex2 //抛出导入异常

    } finally {
      // 关闭所有流连接
      ReadDataBankUtil.closeAllStream(rdp)
    }

  }

  /**
   * * 根据excel或text行和列的下标，获取列的值.
   *
   * @param rdp：ReadDataParam
   * @return Object
   */
  def getColDataForRdp(rdp: ReadDataParam, colIndex: Integer, cols: Array[Attribute]): Any = {
    // startCol is 1-based: with startCol 3, colIndex 0 reads index 2.
    val dataIndex = colIndex + rdp.getStartCol - 1
    var colData: Any = null
    //text文件
    if (ReadDataBankUtil.isTxtFile(rdp.getFileName)) {
      // Text rows shorter than dataIndex give null. split also drops trailing empty fields, so an
      // empty last column reads as null.
      val data = rdp.getRowData.asInstanceOf[Array[String]]
      if (data.length > dataIndex) colData = data(dataIndex)
    } else if (ReadDataBankUtil.isXlsxExcelFile(rdp.getFileName)) {
      val rowData = rdp.getRowData.asInstanceOf[JList[AnyRef]]
      // .xlsx rows are indexed with the same startCol offset used for text and
      // .xls.
      if (dataIndex < rowData.size()) colData = rowData.get(dataIndex)
      else colData = null
    } else if (rdp.getRowData == null) colData = null
    // excel03,07
    else colData = ExcelParserUtil.getCellData(rdp.getRowData.asInstanceOf[org.apache.poi.ss.usermodel.Row].getCell(dataIndex), false)
    colData
  }

  /**
   * * 根据行下标，设置当前行的数据.
   *
   * @param rdp：ReadDataParam
   */
  def setRowDataForRdp(rdp: ReadDataParam, rowIndex: Integer): Unit = {
    //text文件
    if (ReadDataBankUtil.isTxtFile(rdp.getFileName)) {
      // Reads one line per call. split treats the split character as a regular expression, and EOF
      // leaves the row data null.
      val rowData = rdp.getExeBufferedReader.readLine
      if (rowData == null) rdp.setRowData(null)
      else rdp.setRowData(rowData.toString.split(rdp.getSplitChar))
    } else if (ReadDataBankUtil.isXlsxExcelFile(rdp.getFileName)) {
      // rowIndex is 1-based and the parsed list is 0-based, so row 1 is element 0. Past the end of
      // the list the row becomes null.
      if (rowIndex - 1 < rdp.getAllXlsxData.size) {
        rdp.setRowData(rdp.getAllXlsxData.get(rowIndex - 1))
      } else rdp.setRowData(null)
    } // excel03,07
    else if (rowIndex - 1 <= rdp.getSheet.getLastRowNum) {
      val preRowData = rdp.getRowData
      if (preRowData != null){
        // The previously read row is removed from the sheet before the next one is fetched, so
        // consumed rows no longer stay in the in-memory sheet.
        rdp.getSheet.removeRow(preRowData.asInstanceOf[org.apache.poi.ss.usermodel.Row])
      }
      
      // A blank POI row comes back as null, and getColDataForRdp then yields null for every column
      // of that row.
      val rowData = rdp.getSheet.getRow(rowIndex - 1)
      rdp.setRowData(rowData)
    } else rdp.setRowData(null)

  }

  /**
   * 判断是否已到表格结尾(根据实际行数判断).
   *
   * @param rdp：ReadDataParam
   * @return boolean
   */
  def hasNextForRdp(rdp: ReadDataParam, rowIndex: Integer): Boolean = {
    var flag = true
    if (!ReadDataBankUtil.isTxtFile(rdp.getFileName) && !ReadDataBankUtil.isXlsxExcelFile(rdp.getFileName)) {
      // For older Excel, only the sheet length ends the loop, so blank rows do not. With
      // getLastRowNum 4, rowIndex runs from 1 to 5 and stops at 6.
      if (rdp.getSheet.getLastRowNum +1< rowIndex) flag = false
    } else if (rdp.getRowData == null) flag = false
    flag
  }

  /**
   * * 导入异常信息.
   *
   * @param rowIndex:Long
   * @param col：Attribute
   * @return MineException
   */
  def getDataBankException(rowIndex: Long, col: Attribute, curValue: String): MineException = {
    // parseFile always passes a rowIndex of at least 1, so it gets the OtherException back.
    if (rowIndex > 0) {
      val ex = new OtherException("", "ALG-E003")
      ex.putCustomMessage("rowIndex", rowIndex.toString)
      ex.putCustomMessage("colName", col.getName)
      ex.putCustomMessage("value", curValue)
      ex.putCustomMessage("type", col.getType)
      return ex
    } else {
      // For a non-positive row this method throws instead of returning.
      val e = new MineException
      e.setCode("ALG-E146")
      throw e
    }
  }

  /**
   * * 根据rdd和属性列表，创建dataFrame.
   *
   * @param rdd：RDD[Row]
   * @param cols ：Array[Attribute]
   * @param spark：SparkSession
   * @return DataFrame
   */
  def createDfByRddAndCol(rdd: RDD[Row], cols: Array[Attribute], spark: SparkSession): DataFrame = {
    //生成列
    var fields = Seq[StructField]()
    for (i <- 0 until cols.length) {
      // Field order follows cols, which is the order in which parseFile builds each Row. The value
      // types produced by formatValue have to match these types, or creating the DataFrame fails.
      fields :+= StructField(cols(i).getName, findType(cols(i).getType), true)
    }
    spark.createDataFrame(rdd, StructType(fields))
  }

  // 属性类型映射
  private def findType(t: String): DataType = t match {
    case "DOUBLE" =>
      DataTypes.DoubleType;
    case "FLOAT" =>
      DataTypes.FloatType;
    case "INT" =>
      DataTypes.IntegerType;
    case "LONG" =>
      DataTypes.LongType;
    case "TIMESTAMP" =>
      DataTypes.TimestampType;
    // STRING, TEXT and any unlisted type map to StringType.
    case _ =>
      DataTypes.StringType;

  }

  /**
   * * 根据属性类型格式化属性值 .
   * 如果属性非String、Text类型且数据为空则给null值.
   *
   * @param colValue ：Any
   * @param col：Attribute
   * @return Object
   */
  
  def formatValue(colValue: Any, col: Attribute, colIndex: Integer,isNew:Boolean): Any = {
    var valTemp = colValue
    // Null becomes an empty string.
    if (valTemp == null) valTemp = ""
    else {
      // A blank cell becomes null unless the column is STRING or TEXT, because a blank cannot be
      // parsed as a number or a date.
      if (colValue.toString.trim == "" && !"STRING".equals(col.getType) && !"TEXT".equals(col.getType)) {
        valTemp = null
      } else {
        col.getType match {
          case "DOUBLE" =>
            valTemp = valTemp.toString.toDouble
          case "FLOAT" =>
            valTemp = valTemp.toString.toFloat
          case "INT" =>
            // The value goes through Double, so "3.7" gives 3 and "-2.5" gives -2, truncated
            // toward zero.
            valTemp = valTemp.toString.toDouble.toInt
          case "LONG" =>
            valTemp = valTemp.toString.toDouble.toLong
          case "TIMESTAMP" =>
            System.out.println("isNew====>"+isNew)
            if(!isNew){
              // Values of 10 characters or fewer get a midnight time appended, so "2016-06-28"
              // becomes 2016-06-28 00:00:00. Timestamp.valueOf throws on other layouts, which is
              // reported as a conversion error.
              if (valTemp.toString.trim.length <= 10) valTemp = Timestamp.valueOf(valTemp.toString.trim + " 00:00:00")//"2016-06-28 00:00:00.0"
              else valTemp = Timestamp.valueOf(valTemp.toString)//"2016-06-28 00:00:00.0"
            }else{
            		// The dateType entries are keyed by the 1-based column index as a string, so
            		// colIndex 0 matches "1". The first list element holds the chosen format
            		// sample.
            		val dateTypes = getMapList("dateType")
                    var dataType:String = null
                    // 查找当前列配置的日期格式
                    dateTypes.foreach{
                      case (k,v) =>
                        if(k == (colIndex+1)+"")
                        {
                          dataType = v.get(0)
                        }
                    }
                    if(dataType == null){
                      var tempStr = valTemp.toString
                      // With no configured format, slashes are turned into dashes, so "2016/6/28"
                      // becomes 2016-06-28 00:00:00.
                      tempStr = tempStr.replaceAll("/", "-")
                      if (valTemp.toString.trim.length <= 10) valTemp = Timestamp.valueOf(tempStr.trim + " 00:00:00")//"2016-06-28 00:00:00.0"
                      else{
                        println("valTemp.toString"+valTemp.toString)
                        valTemp = Timestamp.valueOf(tempStr)//"2016-06-28 00:00:00.0"
                        
                      } 
                    } else{
                      var date:String = null
                      var numvalue = valTemp.toString
                      var format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                      var format2:SimpleDateFormat = null
                      // Maps Chinese digit characters to ASCII digits. 十 (ten) is resolved
                      // separately beforehand.
                      val nums = Map[String,String]("零"->"0","一"->"1","二"->"2","三"->"3","四"->"4","五"->"5","六"->"6","七"->"7","八"->"8","九"->"9")
                      val num = nums.keys
                      dataType match {
                        case "20010315" => format2 = new SimpleDateFormat("yyyyMMdd")
                        case "2001年3月15日" => format2 = new SimpleDateFormat("yyyy年MM月dd日")
                        case "3月15日" => format2 = new SimpleDateFormat("MM月dd日")
                        // Trace for "十二月二十五日": the leading 十 becomes 1, and since the character
                        // after 月 is 二, the other 十 is dropped. The result is "1二月二五日", which maps
                        // to "12月25日". For "十月十日", the leading 十 becomes 10 and 月十日 becomes 月10日.
                        case "三月十五日" => {
                              // A leading 十 (ten) is the tens digit of the month, as in 十一月, and
                              // becomes 1, or 10 when it is the whole month, as in 十月.
                              if(numvalue.indexOf("十") == 0 ){
                                numvalue = numvalue.replaceFirst("十", if (numvalue.indexOf("月") == 1) "10" else "1")
                              }
                              numvalue = numvalue.replace("月十日", "月10日").replace("十日", "0日")
                              val s1 = numvalue.substring(numvalue.indexOf("月")+1, numvalue.indexOf("月")+2)
                              // A 十 right after 月 is the tens digit of the day, as in 十五日, and
                              // becomes 1, giving 15. Any other 十, as in 二十五日, is simply removed.
                              if(s1 == "十"){
                                numvalue = numvalue.replaceFirst("十","1")
                              } else{
                                numvalue = numvalue.replaceAll("十","")
                              }
                              num.foreach { x => 
                                numvalue = numvalue.replaceAll(x,nums(x))
                              }
                              format2 = new SimpleDateFormat("MM月dd日")
                        } 
                        case "2001/03/15" => format2 = new SimpleDateFormat("yyyy/MM/dd")
                        case "2001-03-15" => format2 = new SimpleDateFormat("yyyy-MM-dd")
                        case "2001年3月" => format2 = new SimpleDateFormat("yyyy年MM月")
                        case "二零零一年三月十五日" => {
                              // The year takes positions 0 to 3 and 年 is at position 4, so a 十 at
                              // position 5 starts the month.
                              if(numvalue.indexOf("十") == 5){
                                numvalue = numvalue.replaceFirst("十", if (numvalue.indexOf("月") == 6) "10" else "1")
                              }
                              numvalue = numvalue.replace("月十日", "月10日").replace("十日", "0日")
                              val s1 = numvalue.substring(numvalue.indexOf("月")+1, numvalue.indexOf("月")+2)
                              if(s1 == "十"){
                                numvalue = numvalue.replaceFirst("十","1")
                              } else{
                                numvalue = numvalue.replaceAll("十","")
                              }
                              num.foreach { x => 
                                numvalue = numvalue.replaceAll(x,nums(x))
                              }
                              format2 = new SimpleDateFormat("yyyy年MM月dd日")
                        } 
                        case "2001/03/15 09:20:30" => format2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
                        case "03/14" => format2 = new SimpleDateFormat("MM/dd")
                        // Any other sample is used directly as a SimpleDateFormat pattern.
                        case _ => {
                          println("ZDY=====>"+dataType)
                          format2 = new SimpleDateFormat(dataType)
                        }
                      }
                      
                      // An unchanged numvalue means no Chinese numerals were rewritten, so the
                      // value is parsed directly. Otherwise the rewritten text is parsed and then
                      // round-tripped through yyyy-MM-dd HH:mm:ss. For MM月dd日 samples,
                      // SimpleDateFormat leaves the year at 1970.
                      if(numvalue ==valTemp.toString){
                        println("format2==>"+format2)
                        println("format2.parse(valTemp.toString).getTime()==>"+format2.parse(valTemp.toString).getTime())
                        valTemp = new Timestamp(format2.parse(valTemp.toString).getTime())
                      }else{
                        date = format.format(format2.parse(numvalue))
                        valTemp = new Timestamp(format.parse(date).getTime())
                      }
                    }
            }
          case _ => {
            
            // Text values are passed through EmojiFilter when they contain emoji.
            if(EmojiFilter.containsEmoji(valTemp.toString)){
              valTemp = EmojiFilter.filterEmoji(valTemp.toString)
            } else{
              valTemp = valTemp.toString
            }
          }
        }
      }
    }
    valTemp

  }

  /**
   * 获取元数据列集合.
   *
   * @return Array[Attribute]
   */
  def getColumn(): Array[Attribute] = {
    // Attributes are taken from the metadata in the order of the colNames list, and that order
    // fixes both the row layout and the schema.
    val meta = getMeta("metadata")
    //获取列名集合
    val colNames = getList("colNames")
    var cols = Array.empty[Attribute]
    for (i <- 0 until colNames.size()) {

      cols :+= meta.getAttribute(colNames.get(i).asInstanceOf[String])

    }
    cols
  }

  /**
   *
   * * 获取excel和text导入时需要的参数.
   *
   * @return ReadDataParam
   */
  def generateReadDataParam(): ReadDataParam = {
    // Collects the node's string parameters into the map form that
    // ReadDataBankUtil.setValueByParam reads.
    val params = new java.util.HashMap[String, Object]
    params.put("workSheetNameParam", getString("workSheetNameParam"))
    params.put("encodeTypeParam", getString("encodeTypeParam"))
    params.put("splitCharParam", getString("splitCharParam"))
    params.put("startRowParam", getString("startRowParam"))
    params.put("startColParam", getString("startColParam"))
    params.put("readTitleParam", getString("readTitleParam"))
    params.put("overriteParam", getString("overriteParam"))
    params.put("fileIdParam", getString("fileId"))
    params.put("fileNameParam", getString("curFileName"))
    params.put("flowId", getString("flowId"))
    params.put("themeId", getString("themeId"))

    val rdp = new ReadDataParam
    // The file-type branches below test rdp.getFileName after this call.
    ReadDataBankUtil.setValueByParam(rdp, params, true)
    val hdfsFilePath = getString("hdfsFilePath")
    try {
      if (hdfsFilePath != null && hdfsFilePath != "") {
        val path = new Path(getString("hdfsFilePath"))
        val fs = path.getFileSystem(HdfsUtil.conf)
        val exeHdfsInStream = fs.open(path)
        // 文本txt文件
        if (ReadDataBankUtil.isTxtFile(rdp.getFileName)) {
          val exeBufferedReader = new BufferedReader(new InputStreamReader(exeHdfsInStream, rdp.getEncodeType))
          rdp.setExeHdfsInStream(exeHdfsInStream)
          rdp.setExeBufferedReader(exeBufferedReader)
        } else if (ReadDataBankUtil.isXlsxExcelFile(rdp.getFileName)) {
          // .xlsx sheets are fully parsed up front into a list that setRowDataForRdp indexes by
          // row.
          var reader = new ExcelStreamParser(1, Integer.MAX_VALUE, 1)
          reader.parseBySheetName(exeHdfsInStream, rdp.getWorkSheetName)
          rdp.setAllXlsxData(reader.getDataList)
        } else {
          // excel03,07
          val wb: Workbook = WorkbookFactory.create(exeHdfsInStream)
          val sheet = wb.getSheet(rdp.getWorkSheetName)
          rdp.setWb(wb)
          rdp.setSheet(sheet)
        }
      } else {
        val file = new File(getString("filePath"))
        //获取inputStream
        if (ReadDataBankUtil.isTxtFile(rdp.getFileName)) {
          val exeInputStreamReader = new InputStreamReader(new FileInputStream(file), rdp.getEncodeType)
          val exeBufferedReader = new BufferedReader(exeInputStreamReader)
          rdp.setExeInputStreamReader(exeInputStreamReader)
          rdp.setExeBufferedReader(exeBufferedReader)
        } else if (ReadDataBankUtil.isXlsxExcelFile(rdp.getFileName)) {
          var reader = new ExcelStreamParser(1, Integer.MAX_VALUE, 1)
          reader.parseBySheetName(new FileInputStream(file), rdp.getWorkSheetName)
          rdp.setAllXlsxData(reader.getDataList)
        } else {
          val wb: Workbook = WorkbookFactory.create(file)
          val sheet = wb.getSheet(rdp.getWorkSheetName)
          rdp.setWb(wb)
          rdp.setSheet(sheet)
        }
      }
    } catch {
      // A missing file is reported as OtherException ALG-E004 carrying the original message. Every
      // other exception is printed and rethrown as it is.
      case e: FileNotFoundException =>
        e.printStackTrace()
        val fileError = new OtherException(e.getMessage, "ALG-E004")
        throw fileError
      case e: Exception => e.printStackTrace()
      	throw e
    }
    rdp
  }
  
  /**
   * In this class, execute uses it to log null columns before the DataFrame is published.
   */
  val util = new MineAlgUtil
}
