/*
 * Writes the dataset on input port "exa" to an HBase table. execute reads the operator settings
 * and calls getCreateTableSql. That method walks the "dataSet" metadata map in numeric key order,
 * applies renames, and builds two things: a "name,type,length,digits:" descriptor string and a
 * Hive external-table DDL, which is only logged. filterDf then reorders the frame by that
 * descriptor, the table is dropped or reused according to savemode, and HbaseUtil writes the rows.
 * execute sets the renameVersion and idColumn fields, and getCreateTableSql reads them and may
 * replace idColumn with the renamed name, so execute must set them first.
 */
package com.valdarex.tempo.mine.cloud.io.writehbase.behavior

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.base.utils.{HbaseUtil, MineBaseUtil}
import com.valdarex.tempo.mine.cloud.io.output.behavior.DataOutputBehavior
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{Attribute, AttributeUtil, MineDataSet}
import com.valdarex.tempo.mine.operator.statsutils.MineAlgUtil
import com.valdarex.tempo.mine.operator.utils.FlowParamsUtil
import org.apache.log4j.Logger
import org.apache.spark.sql.{Column, DataFrame, Dataset, SparkSession}

import scala.collection.JavaConversions._
import scala.collection.mutable

/**
  * 写Hbase算子行为类
  */
class WriteHbaseBehavior extends DataOutputBehavior {
  val LOGGER: Logger = Logger.getLogger(this.getClass)
  var colStrCache = ""
  val util = new MineAlgUtil
  var renameVersion = ""
  var idColumn = ""
  override def execute(execution: Execution): Unit = {
    //获取从addrRelation 传递过来的列名是否更新的标志,"1"为更新了列明，""对列名没有修改
    renameVersion = this.getString("renameVersion")
    // A null flag becomes "" so the later renameVersion.equals("1") checks in getCreateTableSql do
    // not fail.
    if (renameVersion == null) renameVersion = ""

    val params = execution.getFlowParams
    val savemode = this.getString("savemode")
    val outtype=this.getString("outtype")
    var savetable = this.getString("savetable")
    savetable = FlowParamsUtil.getActualValue(savetable, params)
    val spark = SparkSession.builder.getOrCreate
    val url = this.getString("url")
    val dbtype = this.getString("type")
    val username = this.getString("username")
    val password = this.getString("password")
    val meta = this.getMapList("dataSet")
    this.idColumn = this.getString("idColumn")
    var cfname = this.getString("cfname"); //cfname:列族
    // The same family name is used when creating the table and in every "cf:column" entry of the
    // hbase.columns.mapping.
    if (cfname == null) cfname = "cf1"

    val mDset = this.getInPortValue("exa").asInstanceOf[MineDataSet]

    // This call must come after renameVersion and idColumn are set, because it reads both and may
    // rewrite idColumn to its renamed value.
    val (sql, colNameListStr, allColStr, vectorMatchMap, df) = getCreateTableSql(meta, execution, dbtype, savetable, mDset, true, cfname)
    var df1: DataFrame = df.asInstanceOf[DataFrame]
    LOGGER.info("Tempo-mine the table created sql is :" + sql)
    val onlyHbase = false
    // The check runs after getCreateTableSql, so the id column is validated under its final,
    // possibly renamed, name.
    if (idColumn == null || idColumn.trim.length == 0) {
      val e: MineException = new MineException()
      e.setCode("ALG-E141");
      throw e
    }
    // count runs a Spark job; a null or empty frame aborts with ALG-E121 before anything is
    // dropped or created in HBase.
    if (df1 == null || df1.count == 0) {
      val e: MineException = new MineException()
      e.setCode("ALG-E121");
      throw e
    }
    //将向量列转换为字符串型，否则不能直接保存到表中
    if (vectorMatchMap.size > 0) {
      df1 = util.convertVectorToStr(df1, mDset.getMeta, vectorMatchMap)
      vectorMatchMap.foreach { case (x1, x2) => df1 = df1.withColumnRenamed(x1, x2) }
    }
    //按照最新顺序重新过滤df
    df1 = filterDf(df1, allColStr).asInstanceOf[DataFrame]

    colStrCache = allColStr
    var exists = false
    // "overwriting" drops the table and leaves exists false, so it is recreated; any other mode
    // creates the table only when it is absent.
    savemode.toLowerCase match {
      case "overwriting" => {
        HbaseUtil.dropHbaseTable(savetable, true)
      }
      case _ => if (HbaseUtil.existsTable(savetable, true)) exists = true
    }
    if (!exists) HbaseUtil.createTable(savetable, cfname, true)
    val isChar = outtype.toLowerCase match {
      case "character" => true
      case _ => false
    }
    HbaseUtil.dataFrameToHabase(df1, savetable, cfname, idColumn, isChar, true)
    // The output port passes on the same MineDataSet, now holding the frame that was written.
    mDset.setData(df1)
    this.setOutPortValue("out", mDset)
  }

  //按照指定顺序过滤列名：sql表按照随机建表时顺序，hbase表按照指定顺序
  def filterDf(df: Dataset[_], allColStr: String): Dataset[_] = {
    // For example "a,STRING,0,0:b,DOUBLE,10,2" splits into [a,STRING,0,0] and [b,DOUBLE,10,2];
    // length and digits go through toFloat, so "10.0" is accepted as 10.
    val colsList = allColStr.split(":").map(x => x.split(","))
    val res = df.select(colsList.map(x => constructCol(df, x(0), x(1), (x(2).toFloat).toInt, (x(3).toFloat).toInt)): _*)
    res
  }

  /**
    * 构造新的column,
    *
    * @param df
    * @param label      列名
    * @param dataType   列类型
    * @param iLength    列长度
    * @param digits     列小数位数
    * @return
    */
  def constructCol(df: Dataset[_], label: String, dataType: String, iLength: Int, digits: Int): Column = {
    // Type, length and digits are ignored; only the existing column with that label is returned.
    df(label)
  }

  /**
   * Metadata lists are read by position: 1 holds the name, 3 is passed to the attribute, and 4 to
   * 8 hold description, type, length, digits and the output flag. When renamed, slot 2 holds the
   * new name and every later slot shifts up by one.
   */
  def getCreateTableSql(meta: scala.collection.mutable.Map[String, java.util.List[String]], execution: Execution,
                        dbtype: String, savetable: String, mDset: MineDataSet, toHbase: Boolean, cfname: String): (String, String, String, mutable.Map[String, String], Dataset[_]) = {
    var colStr = "" //列名字符串
    var allColStr = "" //列名、类型、长度、小数位
    var allHbaseColStr = "" //Hbase表的字段新的
    var hbaseIdStr = ""
    var hbaseIdSql = ""

    val sqlTemp = new java.util.ArrayList[String]()
    if (toHbase) sqlTemp.add("create EXTERNAL table " + savetable + " (")
    else sqlTemp.add("create table " + savetable + " (")
    var index = 0
    //当存在向量类型字段时，存储的列名前面会添加"TEMPOV_"字符串
    var dataset = mDset.getData
    var vectorMatchMap : mutable.Map[String, String] = mutable.Map()
    // Keys are sorted numerically, so "10" comes after "9". The lookup uses the integer text, so
    // keys must be written as integers.
    var metaKey = meta.keysIterator.map(_.toDouble.toInt).toArray
    //将key序列转换为升序序列，避免客户端传递过来的Map里面祝元素是按照从小到大顺序排列
    var metaKeySorted = metaKey.sortBy(x => x)

    //if the renameVersion is "1", then rename the dataset firstly
    for (i <- 0 until metaKeySorted.length) {
      // This first pass only remaps idColumn to its renamed value, so the comparisons in the
      // second pass match the renamed columns.
      val temp = meta(metaKeySorted(i).toString)
      //if column name is renamed then set the idColumn to the renamed value
      if (renameVersion.equals("1") && idColumn != null && idColumn.equals(temp.get(1))) idColumn = temp.get(2)
    }
    for (i <- 0 until metaKeySorted.length) {
      val b = meta(metaKeySorted(i).toString)
      var add = 0
      if (renameVersion.equals("1")) {
        dataset = dataset.withColumnRenamed(b.get(1), b.get(2))
        add = 1
      }
      var isOutput = b.get(8 + add)
      // Any flag other than "false" (case-insensitive) includes the column; index counts only the
      // included columns.
      if (isOutput.toLowerCase() != "false") {
        val att = AttributeUtil.extractAttributeFormArray(index,
          Seq(b.get(1 + add), b.get(1 + add), b.get(3 + add), ""))
        var columnName = att.getName
        var columnType = b.get(5 + add)
        if(columnType == "TEMPO_VECTOR"){
          val tempName = columnName
          // verifyCol checks the prefixed name against the dataset; the pair from original name to
          // new name is kept for the renaming in execute.
          columnName = MineBaseUtil.verifyCol("TEMPOV_"+columnName,dataset)
          vectorMatchMap += (tempName->columnName)
        }
        colStr = colStr + columnName + ","
        var columnLength = b.get(6 + add)
        if (columnLength == "") columnLength = "0"
        var columnDicit = b.get(7 + add)
        if (columnDicit == "") columnDicit = "0"
        // The id column feeds hbaseIdSql instead of the column-family mapping and the field list,
        // but it still enters allColStr so that filterDf keeps it.
        var isIdColumn = (toHbase && columnName == idColumn)
        if (isIdColumn == true) {
          hbaseIdStr = hbaseIdStr + columnName + ","
          hbaseIdStr = hbaseIdStr + columnType + ","
          hbaseIdStr = hbaseIdStr + columnLength + ","
          hbaseIdStr = hbaseIdStr + columnDicit + ":"
          hbaseIdSql = getFieldSql(dbtype, columnName, columnType, columnLength, columnDicit, b.get(4 + add))
        } else {
          allHbaseColStr = allHbaseColStr + cfname + ":" + columnName + ","
          sqlTemp.add(getFieldSql(dbtype, columnName, columnType, columnLength, columnDicit, b.get(4 + add)))
        }
        allColStr = allColStr + columnName + ","
        allColStr = allColStr + columnType + ","
        allColStr = allColStr + columnLength + ","
        allColStr = allColStr + columnDicit + ":"
        index = index + 1
      }
    }

    //add 加入静默输出的字段
    val mDsetAttributes: java.util.Map[String, Attribute] = mDset.getMeta().getAttributes
    // Silent attributes are appended after the configured columns with length 38 and 10 digits, or
    // 0 digits for INT and LONG.
    mDsetAttributes.foreach { x =>
      val b: Attribute = x._2
      if (b.getOutPutType() == Attribute.OutputType.SILENT) {
        var columnName = b.getName
        var columnType = b.getType
        colStr = colStr + columnName + ","
        allColStr = allColStr + columnName + ","
        allHbaseColStr = allHbaseColStr + cfname + ":" + columnName + ","
        var columnLength = "38"
        var columnDicit = "10"
        if (columnType == "INT" || columnType == "LONG") columnDicit = "0"
        allColStr = allColStr + columnType + ","
        allColStr = allColStr + columnLength + ","
        allColStr = allColStr + columnDicit + ":"
        sqlTemp.add(getFieldSql(dbtype, columnName, columnType, columnLength, columnDicit, ""))
        index = index + 1
      }
    }

    //删除最后一个：，
    if (allHbaseColStr.length > 0) allHbaseColStr = allHbaseColStr.substring(0, allHbaseColStr.length - 1)
    //将hbase的key放在字段集的第一个
    sqlTemp.add(1, hbaseIdSql)
    var sql: String = sqlTemp.toArray.mkString(" ")
    // This drops the trailing comma of the last field definition.
    sql = sql.substring(0, sql.length - 1)
    //根据保存到hdfs文件类型，进行字符串拼接
    if (toHbase) sql += ") STORED BY 'org.apache.hadoop.hive.hbase.HBaseStorageHandler' WITH SERDEPROPERTIES(\"hbase.columns.mapping\" = \":key,"+allHbaseColStr+"\")" +
      " TBLPROPERTIES(\"hbase.table.name\"=" + "\"" + savetable + "\", \"hbase.mapred.output.outputtable\"=" + "\"" + savetable + "\")"
    else {
      var fileTypeSuffix = "RCFILE"
      if (getString("fileType") != null && getString("fileType").toUpperCase().trim != "ORC") fileTypeSuffix = getString("fileType").toUpperCase
      // CSV and JSON are stored as text with a delimiter or a JSON SerDe; any other suffix goes
      // straight into STORED AS.
      fileTypeSuffix match {
        case "CSV" => sql += ") " + " ROW FORMAT DELIMITED FIELDS TERMINATED BY ',' STORED AS TEXTFILE"
        case "JSON" => sql += ") " + " ROW FORMAT SERDE 'org.apache.hive.hcatalog.data.JsonSerDe' STORED AS TEXTFILE"
        case _ => sql += ") STORED AS " + fileTypeSuffix
      }
    }
    // At least one column must have been included; an empty string here would make substring
    // throw.
    colStr = colStr.substring(0, colStr.length - 1)
    allColStr = allColStr.substring(0, allColStr.length - 1)
    (sql, colStr, allColStr, vectorMatchMap, dataset)
  }

  def getFieldSql(dbtype: String, columnName: String, columnType: String, columnLength: String,
                  columnDicit: String, desc: String): String = {
    var sql = columnName + " "
    //若没有指定Hbase表数据类型，则默认为string类型
    columnType.toUpperCase() match {
      case "DOUBLE" => sql + "DECIMAL(" + columnLength.toString + ", " + columnDicit.toString + ") COMMENT '" + desc + "',"
      case "INT" => sql + "DECIMAL(38,0),"
      case "LONG" => sql + "DECIMAL(38,0),"
      case "FLOAT" => sql + "DECIMAL(" + columnLength.toString + ", " + columnDicit.toString + ") COMMENT '" + desc + "',"
      case "STRING" => sql + "string COMMENT '" + desc + "',"
      case "TIMESTAMP" => sql + "DATE COMMENT '" + desc + "',"
      case "DATETIME" => sql + "timestamp COMMENT '" + desc + "',"
      case _ => sql + "string COMMENT '" + desc + "',"
    }
  }

  def getHiveSidByUrl(url: String): String = {
    val scheme = url.split(";")(0).split("//")(1).split("/")(1)
    scheme
  }

  /**
   * This counts the columns in allColStr by type: NUMBER counts as numeric, TIMESTAMP and DATETIME
   * count as dates, and every other type counts as string. Name lists keep their trailing commas,
   * and the tuple returns the string counts before the numeric ones.
   */
  def getInsightData(execution: Execution, allColStr: String): (Int, String, Int, String, Int, String, Int, String) = {
    //1.属性数，属性名，类别属性数，类别属性名，连续属性数，连续属性名，日期属性数，日期属性名
    var proNum = 0
    var proName = ""
    var numberNum = 0
    var numberName = ""
    var stringNum = 0
    var stringName = ""
    var dateNum = 0
    var dateName = ""
    val colsList = allColStr.split(":")
    for (i <- 0 until colsList.length) {
      val str: Array[String] = colsList(i).split(",")
      proNum = proNum + 1
      proName = proName + str(0) + ","
      str(1).toUpperCase() match {
        case "NUMBER" => numberNum = numberNum + 1; numberName = numberName + str(0) + ","
        case "TIMESTAMP" => dateNum = dateNum + 1; dateName = dateName + str(0) + ","
        case "DATETIME" => dateNum = dateNum + 1; dateName = dateName + str(0) + ","
        case _ => stringNum = stringNum + 1; stringName = stringName + str(0) + ","
      }
    }
    (proNum, proName, stringNum, stringName, numberNum, numberName, dateNum, dateName)
  }

  /**
    * 删除最后一个字符
    *
    * @param value 字符串
    * @return
    */
  def deleteCharacter(value: String): String = {
    // Only one trailing comma is removed; an empty string is returned unchanged.
    if (value != "") {
      if (value.endsWith(",")) {
        return value.substring(0, value.length - 1); //删除最后一个,
      } else {
        return value
      }
    }
    value
  }

}
