/*
 * Loads a dataset into Spark from one of three sources: inline sync data (a JSON array or a basket
 * key), delimited text from the "kafkaData" parameter, or rows built at random. execute takes the
 * first of these whose parameter is not blank, in that order, and converts values to the types of
 * the selected columns from getColumnStruct. It then builds a DataFrame, persists it at the
 * storage level named by the execution's cacheType, and publishes it with the metadata on port
 * "out". For random rows, parseParam turns the per-column option lists into ReadSyncParam objects
 * keyed by column name.
 */
package com.valdarex.tempo.mine.cloud.io.readsync.behavior

import java.sql.Timestamp
import java.text.SimpleDateFormat

import com.valdarex.tempo.exception.mine.algorithm.OtherException
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.base.utils.DataBasket
import com.valdarex.tempo.mine.cloud.io.input.behavior.DataInputBehavior
import com.valdarex.tempo.mine.cloud.io.readsync.util.{ReadSyncParam, ReadSyncUtil}
import com.valdarex.tempo.mine.operator.statsutils.MineAlgUtil
import net.sf.json.{JSONArray, JSONNull, JsonConfig}
import org.apache.commons.lang3.StringUtils
import org.apache.log4j.Logger
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types._
import org.apache.spark.sql.{Row, SparkSession}
import com.valdarex.tempo.mine.operator._
import com.valdarex.tempo.mine.operator.datameta.{Attribute, MineDataSet}
import org.apache.spark.tempo.mine.RandomDataRdd

import scala.collection.JavaConversions._

class ReadSyncBehavior extends DataInputBehavior {
  /**
   * Used only by the text-input transferData for TIMESTAMP values; parse reads from the start of
   * the string and ignores trailing text, so a value with a time part becomes midnight of that
   * day.
   */
  val df = new SimpleDateFormat("yyyy-MM-dd")
  override def execute(execution: Execution): Unit = {
    // fields and cols come out in the same order, so each Row's positions line up with the schema.
    val (fields, cols) = getColumnStruct()
    val spark: SparkSession = SparkSession.builder.getOrCreate
    val sc: SparkContext = spark.sparkContext
    val syncData = getString("syncData")
    val kafkaData = getString("kafkaData")
    val rdd = if (StringUtils.isNotBlank(syncData)) {
      syncDataset(syncData, cols, sc, execution)
    } else if (StringUtils.isNotBlank(kafkaData)) {
      kafkaDataset(kafkaData, cols, sc, execution)
    } else {
      buildRddByRandomRdd(cols, sc, execution)
    }
    // This local df hides the date-format field for the rest of execute.
    var df = spark.createDataFrame(rdd, StructType(fields))
    val cacheType = execution.getVariable("cacheType")
    val sLevel = MineAlgUtil.getStorageLevel(cacheType)
    df = df.persist(sLevel)

    val mineDataset = new MineDataSet
    mineDataset.setMeta(getMeta("metadata"))
    mineDataset.setData(df)
    if (Logger.getRootLogger.isInfoEnabled()) df.show()
    setOutPortValue("out", mineDataset)
  }

  /**
   * Each list element must be a map, with values looked up per column. A row whose values are all
   * null throws, and so does an empty list, because checkAllNull on the row list then counts zero.
   */
  def syncDataset(syncData: String, cols: Array[Attribute], sc: SparkContext, execution: Execution): RDD[Row] = {
    def checkAllNull(values: Seq[Any]) = {
      val size = values.filter(_ != null).size
      if (size == 0) {
        throw new RuntimeException("输入数据不合法，数据为空");
      }
    }

    val jsonConfig = new JsonConfig
    jsonConfig.setIgnoreDefaultExcludes(true)
    // replace removes every occurrence of the prefix text, not only the leading one, before the
    // basket lookup.
    val rows = (if (syncData.startsWith("basketkey-")) {
      // basket
      val key = syncData.replace("basketkey-", "")
      DataBasket.get(key).asInstanceOf[java.util.List[_]]
    } else {
      // 读取同步数据
      JSONArray.fromObject(syncData, jsonConfig)
    }).asInstanceOf[java.util.List[_]].map(x => {
      val item = x.asInstanceOf[java.util.Map[_, _]]
      val values = cols.map(col => transferData(col, item))
      checkAllNull(values)
      Row.fromSeq(values)
    })
    checkAllNull(rows)
    val rdd = sc.parallelize(rows)
    rdd
  }

  def transferData(col: Attribute, item: java.util.Map[_, _]): Any = {
    // Values are looked up by the attribute label, while the schema uses the name. A missing key
    // or a key present with a null value (JSON null parses to JSONNull) gives null.
    val value = if (item.containsKey(col.getLabel) && item.get(col.getLabel) != null
      && !item.get(col.getLabel).isInstanceOf[JSONNull]) String.valueOf(item.get(col.getLabel)) else null

    // A value that does not parse as the column's number type throws NumberFormatException. A
    // TIMESTAMP of the form yyyy-MM-dd gets " 00:00:00" appended, because Timestamp.valueOf needs
    // a time part.
    if (value == null) {
      null
    } else {
      col.getType match {
        case "INT" => value.toInt
        case "LONG" => value.toLong
        case "FLOAT" => value.toFloat
        case "DOUBLE" => value.toDouble
        case "TIMESTAMP" => if (value.matches("^\\d{4}-\\d{2}-\\d{2}$")) Timestamp.valueOf(value + " 00:00:00") else Timestamp.valueOf(value)
        case _ => value
      }
    }
  }

  /**
   * Uses the same type strings as transferData, so each converted value has the class Spark
   * expects. Any other type becomes StringType and keeps its raw string.
   */
  private def findType(t: String): DataType = t match {
    case "INT" => IntegerType
    case "LONG" => LongType
    case "FLOAT" => FloatType
    case "DOUBLE" => DoubleType
    case "TIMESTAMP" => TimestampType
    case _ => StringType
  }

  /**
    * 获取列结构
    */
  def getColumnStruct(): (Seq[StructField], Array[Attribute]) = {
    // Columns follow the order of colsNames. Fields use the attribute name, not the label, and are
    // all nullable.
    val meta = getMeta("metadata")
    //选择的列
    val colNames = getList("colsNames")
    var cols: Array[Attribute] = Array()
    for (i <- 0 until colNames.size) {
      cols :+= meta.getAttribute(colNames.get(i))
    }
    var fields = Seq[StructField]()
    for (i <- 0 until cols.length) {
      fields :+= StructField(cols(i).getName, findType(cols(i).getType), true)
    }

    (fields, cols)
  }

  /**
   * Returns defaultValue when index is past the end or the entry is null or blank. Otherwise it
   * parses through Double, so "12.0" gives 12 and "12.7" gives 12.
   */
  def getOrExistValue(values: java.util.List[String], index: Integer, defaultValue: Integer): Integer = {
    var value = ""
    if (values.size > index) {
      value = values.get(index)
    }
    if (value == null || (value).trim() == "") {
      defaultValue
    } else {
      (value).toDouble.toInt
    }
  }

  /**
   * Each seeds entry maps its element 0 (the parameter key) to element 1 (the seed). A repeated
   * key keeps the last seed.
   */
  def getRandomSeed(): scala.collection.mutable.Map[String, String] ={
    val res = scala.collection.mutable.Map[String, String]()

    if (this.containKey("seeds")) {
      val seeds = getMapList("seeds")
      for((a,b) <- seeds) {
        res  += (b.get(0) -> b.get(1))
      }
    }
    res
  }


  /**
    * 从模型项获取参数化
    */
  def parseParam(): scala.collection.mutable.Map[String, ReadSyncParam] = {
    val meta = getMeta("metadata")
    val res = scala.collection.mutable.Map[String, ReadSyncParam]()
    // Each list holds: 0 key (column name), 1 column type, 2 setting, 3 value type, and from 4 on
    // the type-specific values read below.
    val randomPrarseOpt = getMapList("randomPrarseOpt") //参数化选项
     //相关的 seed标记，形成map结构。
    val seeds = getRandomSeed();

    for ((a, b) <- randomPrarseOpt) {
      val param = new ReadSyncParam
      param.setColumnType(b.get(1))
      param.setSetting(b.get(2))
      param.setValueType(b.get(3))
      if(seeds.contains(b.get(0))){
        param.setUseSeed(seeds(b.get(0)))
      }else{
        param.setUseSeed(ReadSyncParam.NOT_USE_SEED) //表示不启用
      }

      val colType = param.getColumnType
      colType match {
        // The unique setting takes priority over every column type; element 4, if present, becomes
        // the default value.
        case _ if ReadSyncParam.SETTING_UNIQUE == param.getSetting => {
          if (b.size() > 4) {
            param.setDefaultValue(b.get(4))
          } else {
            param.setDefaultValue("")
          }

        }
        case _ => {
          if (ReadSyncParam.VALUE_TYPE_REG == param.getValueType) {  // 解析正则表达式
            param.setReg(b.get(4))
          } else {                                                   // 解析高级内容
            colType match {
              case "STRING" | "TEXT" => {
                // 枚举值分隔
                val charList = new java.util.ArrayList[String]()
                // The loop stops before the last element: with size 7, only indices 4 and 5 are
                // taken.
                for (i <- 4 until b.size() - 1) {
                  charList.add(b.get(i))
                }
                param.setCharList(charList)
              }
              case "DOUBLE" | "FLOAT" => { // 小数点产生随机数
                param.setMaxValue(b.get(4))
                param.setMinValue(b.get(5))
                // Element 6 is the number of decimal places and is parsed through Double.
                param.setDicit(b.get(6).toDouble.toInt)

              }
              case "INT" | "LONG" => { // 整数
                param.setMaxValue(b.get(4))
                param.setMinValue(b.get(5))
                param.setDicit(0) //强制设置小数点位数。
              }
              case "TIMESTAMP" => {
                val dateModel = b.get(4)
                param.setDateMode(dateModel)
                param.setMaxYear(getOrExistValue(b, 5, 9999)) // 最大年
                param.setMaxMonth(getOrExistValue(b, 6, 12)) // 最大月
                param.setMaxDay(getOrExistValue(b, 7, 31)) //最大日
                param.setMinYear(getOrExistValue(b, 8, 1)) // 最小年
                // Positions 9 and 10 may be absent, so both fall back to 1.
                if (b.size() > 9) param.setMinMonth(getOrExistValue(b, 9, 1)) else param.setMinMonth(1) // 最小月
                if (b.size() > 10) param.setMinDay(getOrExistValue(b, 10, 1)) else param.setMinDay(1) //最小日
              }
              case _ =>
            }
          }
        }

      }
      res += (b.get(0) -> param)

    }
    return res
  }


  /**
    * 随机生成数据
    */
  def buildRddByRandomRdd(cols: Array[Attribute], sc: SparkContext, execution: Execution): RDD[Row] = {
    // pageSize is the number of rows per partition, 100000 unless repartitionNum is non-empty.
    val allRowNum = getLong("rowNum") //总计生成数
    val params = parseParam() //获得参数项
    var pageSize: Long = "100000".toDouble.toLong // 为了保持每批 执行的数据量偏小。
    //增加每片的记录数处理
    if(getString("repartitionNum")!=null){
      val string = getString("repartitionNum")
      if(string!=""){
        pageSize = getString("repartitionNum").toDouble.toLong
      }
    }
    // Integer division truncates: 250000 rows at 100000 per page give 2 partitions, and fewer rows
    // than pageSize give 0, raised to 1.
    var numPart = (allRowNum / pageSize).toInt

    if (numPart == 0) {
      numPart = 1 //至少1片。
    }
    //映射random
    var seq = Seq[ReadSyncParam]()
    for (j <- 0 until cols.length) { //组织随机数参数
      // Map apply throws NoSuchElementException if a selected column has no option entry.
      val rsp = params(cols(j).getName)
      seq :+= rsp
    }
    val colsParam = seq.toArray
    // Gets the total row count, the partition count, the params in column order and a function
    // producing one value from one param.
    val ranRdd = new RandomDataRdd[Row](sc, allRowNum, numPart, colsParam, (rsp: ReadSyncParam) ⇒ ReadSyncUtil.getRandomValue(rsp))

    ranRdd
  }

  /**
   * Wraps code "ALG-E003" in an OtherException with an empty first argument and attaches the row
   * index, column name, value and column type as custom messages.
   */
  def getReadSyncException(rowIndex: Long, col:Attribute, curValue:String): MineException = {
    val ex = new OtherException("", "ALG-E003")
    ex.putCustomMessage("rowIndex", rowIndex.toString)
    ex.putCustomMessage("colName", col.getName)
    ex.putCustomMessage("value", curValue)
    ex.putCustomMessage("type", col.getType)
    return  ex
  }

  /**
   * Tabs separate records and commas separate fields, with no quoting. Fields match columns by
   * position, not by label. A record with the wrong field count is dropped without error: with two
   * columns, "1,a\t2" keeps only "1,a". All rows go into one partition.
   */
  def kafkaDataset(kafkaData: String, cols: Array[Attribute], sc: SparkContext, execution: Execution): RDD[Row] = {
    val rows = kafkaData.split("\t")
      .map(x => x.split(","))
      .filter(x => x.length == cols.length)
      .map(x => Row.fromSeq(x.zip(cols).map(transferData)))
    sc.parallelize(rows, 1)
  }

  /**
   * Split fields are never null, so a blank field reaches the conversion and throws for the number
   * types. TIMESTAMP uses the shared yyyy-MM-dd format.
   */
  def transferData(xcol: (String, Attribute)): Any = {
    val value = xcol._1
    val col = xcol._2
    if (value == null) {
      null
    } else {
      col.getType match {
        case "INT" => value.toInt
        case "LONG" => value.toLong
        case "FLOAT" => value.toFloat
        case "DOUBLE" => value.toDouble
        case "TIMESTAMP" => new Timestamp(df.parse(value).getTime)
        case _ => value
      }
    }
  }
}
