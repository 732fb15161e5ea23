/*
 * Writes an input data set either into a Hive table or into an HBase table, and can also put an
 * external Hive table over the HBase one. execute reads the node parameters and switches to the
 * database named in the url. It then calls getCreateTableSql, which walks the column metadata in
 * numeric key order and returns the CREATE TABLE statement, a colon-separated column spec string
 * and a map of renamed vector columns. The spec string drives filterDf, which selects and casts
 * the columns before the write. execute sets renameVersion and idColumn, and getCreateTableSql
 * reads them and may rewrite idColumn, so execute must set them first.
 */
package com.valdarex.tempo.mine.cloud.io.writehive.behavior

import java.{util => ju}

import com.valdarex.tempo.base.util.CyptoUtils
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.exception.mine.dataset.OutputException
import com.valdarex.tempo.mine.base.utils.{HbaseUtil, MineBaseUtil}
import com.valdarex.tempo.mine.cloud.io.output.behavior.DataOutputBehavior
import com.valdarex.tempo.mine.cloud.io.writehive.HiveDDLService
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{Attribute, AttributeUtil, MineDataSet}
import com.valdarex.tempo.mine.operator.statsutils.MineAlgUtil
import com.valdarex.tempo.mine.operator.utils.FlowParamsUtil
import org.apache.log4j.Logger
import org.apache.spark.sql.types.{DecimalType, TimestampType}
import org.apache.spark.sql.{Column, Dataset, SaveMode, SparkSession}

import scala.collection.JavaConversions._
import scala.collection.mutable.Map

/**
  * Hive表数据输出，输出前先判断表是否存在
  *
  */
class WritehiveBehavior extends DataOutputBehavior {
  val LOGGER = Logger.getLogger(this.getClass)

  /**
   * Set by execute to the column spec string built for the current run.
   */
  var colStrCache = "";
  val util=new MineAlgUtil
  /**
   * "1" means each metadata row carries an extra entry, the old name at index 1 and the new name
   * at index 2, so every later index shifts by one; it also makes execute decode the url.
   */
  var renameVersion = ""
  /**
   * Row key column for HBase output; getCreateTableSql may replace it with the renamed column
   * name.
   */
  var idColumn=""

  override def execute(execution: Execution): Unit = {

    // A missing value becomes empty, so the equals checks on renameVersion later never see null.
    renameVersion = getString("renameVersion")
    if(renameVersion == null){
      renameVersion = ""
    }
    //get params
    val params: ju.Map[String, Object] = execution.getFlowParams
    val savemode: String = this.getString("savemode")
    val outtype: String = this.getString("outtype")
    // The table name may refer to flow parameters, which are resolved against the execution's
    // params.
    val savetable: String = FlowParamsUtil.getActualValue(this.getString("savetable"), params);
    //get spark session
    val spark = SparkSession.builder().getOrCreate()

    val dataSourceCode = this.getString("dataSourceCode")
    val urlUndecode: String = this.getString("url")
    val url = if(renameVersion == "1") CyptoUtils.decode(urlUndecode, this.getString("encodeType")) else urlUndecode
    val dbtype: String = this.getString("type")
    val username: String = this.getString("username")
    val password: String = this.getString("password")
    val meta: Map[String, ju.List[String]] = this.getMapList("dataSet")
    val schema: String = this.getHiveSidByUrl(url)
    val outputToHbase: Boolean = this.getBoolean("outputToHbase")
    idColumn = this.getString("idColumn")
    val assosiateToHive: Boolean = this.getBoolean("assosiateToHive")
    var cfname: String = this.getString("cfname")
    // Column family used for every non-key column when none is configured.
    if (cfname == null) cfname = "cf1"

    // Later statements use bare table names, so they resolve against this database.
    spark.sql("use " + quoteIdent(schema))
    //get createTableSql
    val mDset = this.getInPortValue("exa").asInstanceOf[MineDataSet]
    val (sql, colStrList, allColStr, vectorMatchMap, df) = getCreateTableSql(meta, execution, dbtype, savetable, mDset, outputToHbase, assosiateToHive, cfname)
    LOGGER.info("Tempo-mine the table created sql is :" + sql)

    val onlyHbase: Boolean = false
    // HBase rows need a key column, so a missing or blank idColumn stops the run before anything
    // is written.
    if(outputToHbase){
      if(idColumn == null || idColumn.trim.length ==0){
        throw new RuntimeException("no idkey to provide")
      }
    }

    //verify   table exist
    var run_df = df;
    // Only Hive output creates or drops the table here; HBase tables are handled by HbaseUtil
    // further down.
    if (!outputToHbase) {
      verifyHiveTableExist(spark, url, savemode, savetable, dbtype, sql)
    }

    // processing vector
    if (vectorMatchMap.size > 0) {
      // Vector columns are turned into strings and then given the TEMPOV_ names chosen in
      // getCreateTableSql, so the select in filterDf can find them.
      run_df = util.convertVectorToStr(run_df, mDset.getMeta, vectorMatchMap)
      vectorMatchMap.map(x => {
        run_df = run_df.withColumnRenamed(x._1, x._2)
      })
    }

    //convert df according to allColStr
    val data = filterDf(run_df, allColStr)
    execution.log("正在输出数据")

    colStrCache = allColStr
    if(outputToHbase ){
      // Overwriting drops the HBase table, and createTable then builds it again with the column
      // family.
      if(savemode.toLowerCase()=="overwriting" ){
        HbaseUtil.dropHbaseTable(savetable,true)
      }
      HbaseUtil.createTable(savetable, cfname, true)
      // The two calls differ only in the fifth argument, which is true when outtype is
      // "character".
      if (outtype.toLowerCase() == "character") {
        HbaseUtil.dataFrameToHabase(data.toDF, savetable, cfname, idColumn, true, true)
      } else {
        HbaseUtil.dataFrameToHabase(data.toDF, savetable, cfname, idColumn, false, true)
      }
      if (assosiateToHive) {
        val hiveDDLServiceURL = execution.getVariable("hiveDDL_service_url").asInstanceOf[String]
        if (hiveDDLServiceURL == null) {
          throw new RuntimeException("hiveDDLServiceURL is not set")
        }
        val flag = HiveDDLService.createHiveHbseTable(hiveDDLServiceURL, dataSourceCode, sql, savetable)
        // A failed external Hive table is only logged, because the data is already in HBase by
        // then.
        if (!flag) {
          execution.log("创建hive关联hbase表失败")
        }
      }
    }else {
      //output to hive
      var fileType = "orc"
      // The write format defaults to orc unless fileType is given and not blank.
      if (this.getString("fileType") != null && this.getString("fileType").trim != "") {
        fileType = this.getString("fileType")
      }
      try {
        // insertInto matches columns by position, so the order in allColStr must match the table's
        // column order; rows are always appended.
        data.write.format(fileType).mode(SaveMode.Append).insertInto(schema + "." + savetable)
      }catch {
        case e:Exception =>{
          val msg = e.getMessage
          // A column-count mismatch is raised with code ALG-E164 and an empty message; any other
          // failure keeps its own message.
          if(msg.contains("the number of columns are different")){
            val ex = new MineException("", e)
            ex.setCode("ALG-E164")
            throw ex
          }else{
            throw new MineException(msg, e)
          }
        }
      }
    }
    // The output port gets the same data set object, now holding the filtered and cast data.
    mDset.setData(data)
    execution.log("数据输出成功")
    this.setOutPortValue("out", mDset)
  }

  /**
    * 验证HiveTable 是否存在
    *
    */
  def verifyHiveTableExist(spark: SparkSession, url: String, savemode: String, savetable: String, dbtype: String, sql: String) = {
    // For overwriting, drop errors are ignored and a failed create throws OutputException. In any
    // other mode, a "limit 0" select probes the table, and any exception means it must be created.
    // Errors in that create are only printed, so a problem shows up later at insertInto.
    savemode.toLowerCase match {
      case "overwriting" => {
        try {
          spark.sql("drop table " + quoteIdent(savetable))
        }
        catch {
          case _: Exception => {}
        }
        try {
          spark.sql(sql)
        } catch {
          case e: Exception => {
            e.printStackTrace();
            throw new OutputException(e.getMessage)
          }
        }
      }
      case _ => {
        var needToCreate = false
        try {
          spark.sql("select * from " + quoteIdent(savetable) + " limit 0")
        } catch {
          case _: Exception => {
            needToCreate = true;
          }
        }
        if (needToCreate) {
          try {
            spark.sql(sql)
          } catch {
            case e: Exception => {
              e.printStackTrace();
            }
          }
        }
      }
    }
  }

  /**
    * 构造 hive 列
    *
    * @param df 数据
    * @param label 列名
    * @param dataType 数据类型
    * @param iLength  精度
    * @param digits  位数
    * @return Column
    */
  def constructCol(df: Dataset[_], label: String, dataType: String, iLength: Int, digits: Int): Column = {
    // For example "price,NUMBER,10,2" gives price cast to decimal(10,2). TIMESTAMP and DATETIME
    // are cast to Spark timestamp, and every other type passes through unchanged.
    if (dataType == "NUMBER") {
      df(label).cast(new DecimalType(iLength, digits)).alias(label)
    } else if (dataType == "TIMESTAMP" || dataType == "DATETIME") {
      df(label).cast(TimestampType).alias(label)
    } else {
      df(label)
    }
  }

  /**
    * 过滤df  和 DF 列类型
    *
    * @param df 数据
    * @param allColStr 列( 格式)
    * @return 中间数据
    */
  def filterDf(df: Dataset[_], allColStr: String): Dataset[_] = {
    // Each group is "name,type,length,digits", and length and digits go through toFloat so "38.0"
    // parses too. For example "age,INT,0,0:price,NUMBER,10,2" selects age unchanged and price as
    // decimal(10,2), in that order.
    val colsList = allColStr.split(":").map(group => group.split(","))
    val res = df.select(colsList.map(x => constructCol(df,x(0), x(1), x(2).toFloat.toInt, x(3).toFloat.toInt)): _*)
    res
  }

  def deleteCharacter(value: String): String = {
    // Removes one trailing comma, so "a,b," gives "a,b"; an empty value comes back as it is.
    if ("" == value) value
    else if (value.endsWith(",")) value.substring(0, value.length - 1)
    else value
  }


  /**
    * 组装 创建表格 的sql 脚本
    */
  def getCreateTableSql(meta: Map[String, ju.List[String]], execution: Execution,
                        dbtype: String, savetable: String, mDset: MineDataSet,toHbase:Boolean,assosiateToHive:Boolean,cfname:String): (String,
    String, String, Map[String, String], Dataset[T]) forSome { type T } = {
    var colNameListStr = ""
    var allColStr = ""
    var allHbaseColStr=""
    var hbaseIdStr=""
    var hbaseIdSql=""
    val sqlTemp = new ju.ArrayList[String]
    // HBase output with Hive association needs an EXTERNAL table, because the data lives in HBase.
    if (toHbase && assosiateToHive) {
      sqlTemp.add("create EXTERNAL table " + quoteIdent(savetable) + " (")
    } else {
      sqlTemp.add("create table " + quoteIdent(savetable) + " (")
    }
    var index = 0
    var df = mDset.getData
    var vectorMatchMap: Map[String, String] = Map()
    // Keys are sorted as numbers, so "10" comes after "2"; a non-numeric key throws
    // NumberFormatException.
    val metaKey: Array[Int] = meta.keysIterator.map(_.toDouble.toInt).toArray
    val metaKeySorted = metaKey.sortBy(x => x)

    //处理idColumn
    for (i <- 0 until metaKeySorted.length) {
      val temp = meta(metaKeySorted(i).toString)
      if (renameVersion.equals("1")) {
        if (idColumn != null && idColumn.equals(temp(1))) {
          idColumn = temp(2)
        }
      }
    }

    // Row layout from index 1 plus add: name, then the entry given to extractAttributeFormArray at
    // 3, comment at 4, type at 5, length at 6, digits at 7 and the output flag at 8.
    for (i <- 0 until metaKeySorted.length) {
      val b: ju.List[String] = meta(metaKeySorted(i).toString);
      var add = 0;
      if (renameVersion.equals("1")) {
        var oldColumnName = b(1)
        var newColumnName = b(2)
        df = df.withColumnRenamed(oldColumnName, newColumnName)
        add = 1
      }
      val isOutput = b(8 + add)
      // Every flag value except "false" (in any case) means the column is output.
      if (isOutput.toLowerCase() != "false") {
        val att = AttributeUtil.extractAttributeFormArray(index, seqAsJavaList(List(b(1 + add), b(1 + add), b(3 + add), "")))
        var columnName = att.getName
        var columnType = b(5 + add)
        // Vector columns get a TEMPOV_ name from verifyCol, and the pair is recorded for the
        // rename in execute.
        if (columnType == "TEMPO_VECTOR") {
          val tempName = columnName
          columnName = MineBaseUtil.verifyCol("TEMPOV_" + columnName, df)
          vectorMatchMap += (tempName -> columnName)
        }
        colNameListStr += columnName + ","
        var columnLength = b(6 + add)
        // Blank length and digits become "0", so filterDf can parse them.
        if (columnLength == "") {
          columnLength = "0"
        }
        var columnDicit = b(7 + add)
        if (columnDicit == "") {
          columnDicit = "0"
        }
        // The key column stays out of the column-family mapping and the field list; its definition
        // is kept apart so it can go first.
        if(toHbase&&columnName==idColumn){
          hbaseIdStr += columnName + ","
          hbaseIdStr += columnType + ","
          hbaseIdStr += columnLength + ","
          hbaseIdStr += columnDicit + ":"
          hbaseIdSql=getFieldSql(dbtype, columnName, columnType, columnLength, columnDicit, b(4 + add))
        }else{
          allHbaseColStr=allHbaseColStr+cfname+":"+columnName+","
          sqlTemp.add(getFieldSql(dbtype, columnName, columnType, columnLength, columnDicit, b(4 + add)))
        }
        // Every output column, the key included, goes into allColStr, for example "id,INT,0,0:".
        allColStr += columnName + ","
        allColStr += columnType + ","
        allColStr += columnLength + ","
        allColStr += columnDicit + ":"
        index = index + 1
      }
    }

    // if output SILENT attributes
    val attributes: ju.Map[String, Attribute] = mDset.getMeta.getAttributes
    // SILENT attributes are added after the metadata columns, with fixed length 38, digits 10 and
    // an empty comment, in the attribute map's iteration order.
    for ((indexs, b) <- attributes) {
      val outPutType = b.getOutPutType
      if (outPutType == Attribute.OutputType.SILENT) {
        val columnName = b.getName
        val columnType = b.getType
        colNameListStr += columnName + ","
        allColStr += columnName + ","
        allHbaseColStr=allHbaseColStr+cfname+":"+columnName+","
        val columnLength: String = "38"
        val columnDicit: String = "10"
        allColStr += columnType + ","
        allColStr += columnLength + ","
        allColStr += columnDicit + ":"
        sqlTemp.add(getFieldSql(dbtype, columnName, columnType, columnLength, columnDicit, ""))
        index = index + 1
      }
    }

    if(allHbaseColStr.length>0){
      allHbaseColStr=allHbaseColStr.substring(0,allHbaseColStr.length-1)
    }
    // The key definition goes right after the "create table (" header, so it is the first column
    // and lines up with ":key" in the mapping. Without HBase it is an empty string.
    sqlTemp.add(1,hbaseIdSql)
    var sql = sqlTemp.toArray().mkString(" ")
    // Strips the trailing comma that getFieldSql leaves on the last field.
    sql = sql.substring(0, sql.length - 1)
    if (toHbase && assosiateToHive) {
      sql += ") STORED BY 'org.apache.hadoop.hive.hbase.HBaseStorageHandler' WITH SERDEPROPERTIES(\"hbase.columns.mapping\" = \":key," +
        escapeLiteral(allHbaseColStr)+"\")" +
        " TBLPROPERTIES(\"hbase.table.name\"=\""+escapeLiteral(savetable)+"\", \"hbase.mapred.output.outputtable\"=\""+escapeLiteral(savetable)+"\")"
    }
    else {
      // A missing fileType, or ORC, keeps RCFILE. Any other value is upper-cased and used, and CSV
      // and JSON become text-file row formats.
      var fileTypeSuffix = "RCFILE"
      if (this.getString("fileType") != null && this.getString("fileType").toUpperCase.trim != "ORC") {
        fileTypeSuffix = this.getString("fileType").toUpperCase
      }
      if (fileTypeSuffix == "CSV") {
        fileTypeSuffix = " ROW FORMAT DELIMITED FIELDS TERMINATED BY ',' STORED AS TEXTFILE"
        sql += ") " + fileTypeSuffix
      } else if (fileTypeSuffix == "JSON") {
        fileTypeSuffix = " ROW FORMAT SERDE 'org.apache.hive.hcatalog.data.JsonSerDe' STORED AS TEXTFILE"
        sql += ") " + fileTypeSuffix
      } else {
        sql += ") STORED AS " + fileTypeSuffix
      }
    }
    // With no output columns these strings are empty and substring(0, -1) throws
    // StringIndexOutOfBoundsException.
    colNameListStr = colNameListStr.substring(0, colNameListStr.length - 1)
    allColStr = allColStr.substring(0, allColStr.length - 1)

    (sql, colNameListStr, allColStr, vectorMatchMap, df)
  }

  //生成建表语句中单个字段的定义
  def getFieldSql(dbtype: String, columnName: String, columnType: String, columnLength: String, columnDicit: String,
                  desc: String): String = {
    // For example, DOUBLE with length "10" and digits "2" gives "`price` DECIMAL(10, 2) COMMENT
    // '...',". INT and LONG carry no comment, TIMESTAMP maps to DATE and DATETIME to timestamp.
    // Any other type, NUMBER included, becomes string. Each fragment ends with a comma that the
    // caller trims.
    val prefix: String = quoteIdent(columnName) + " ";
    val comment: String = escapeLiteral(desc)
    columnType.toUpperCase() match {
      case "DOUBLE" | "FLOAT" => {
        //  decimal
        prefix + "DECIMAL(" + columnLength + ", " + columnDicit + ") COMMENT '" + comment + "',"
      }
      case "INT" => {
        prefix + "INT,"
      }
      case "LONG" => {
        prefix + "BIGINT,"
      }
      case "TIMESTAMP" => {
        prefix + "DATE COMMENT '" + comment + "',"
      }
      case "DATETIME" => {
        prefix + "timestamp COMMENT '" + comment + "',"
      }
      case _ => {
        prefix + "string COMMENT '" + comment + "',"
      }
    }
  }

  /**
   * Embedded backticks are doubled, so a`b becomes `a``b`.
   */
  private def quoteIdent(name: String): String = "`" + name.replace("`", "``") + "`"

  /**
   * Backslashes are escaped first, so the backslashes added for quotes are not doubled again; null
   * is returned as is.
   */
  private def escapeLiteral(value: String): String = {
    if (value == null) value
    else value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
  }

  def getHiveSidByUrl(url: String): String = {
    val str = url.split(";")(0).split("//")(1).split("/");
    var scheme = "default"
    if (str.length == 2) {
      scheme = str(1)
    }
    scheme
  }

  /**
    * 计算洞见信息
    */
  def getInsightData(execution: Execution, allColStr: String): Tuple8[Int, String, Int, String, Int, String, Int, String] = {
    // Columns in the spec are sorted into NUMBER, TIMESTAMP/DATETIME, and everything else as
    // string. For example "a,NUMBER,10,2:b,STRING,0,0" gives (2,"a,b,",1,"b,",1,"a,",0,""): the
    // total first, then string, number and date counts, each with comma-terminated names.
    var proNum: Int = 0
    var proName: String = ""
    var numberNum: Int = 0
    var numberName: String = ""
    var stringNum: Int = 0
    var stringName: String = ""
    var dateNum: Int = 0
    var dateName: String = ""
    val colsList: Array[String] = allColStr.split(":")
    for (i <- 0 until colsList.length) {
      val str: Array[String] = colsList(i).split(",")
      proNum += 1
      proName = proName + str(0) + ","
      str(1).toUpperCase match {
        case "NUMBER" => {
          numberNum += 1
          numberName = numberName + str(0) + ","
        }
        case "TIMESTAMP" | "DATETIME" => {
          dateNum += 1
          dateName = dateName + str(0) + ","
        }
        case _ => {
          stringNum += 1
          stringName = stringName + str(0) + ","
        }
      }
    }
    return (proNum, proName, stringNum, stringName, numberNum, numberName, dateNum, dateName)
  }

}
