/*
 * Writes a flow node's input dataset into a relational table over JDBC. execute reads the node
 * parameters and opens a connection with autocommit off, so every later step commits or rolls back
 * itself. getCreateTableSql turns the "dataSet" metadata map and the dataset's SILENT attributes
 * into three things: a CREATE TABLE statement, a comma list of column names, and a colon/comma
 * column-spec string. verifyRdbmsTableExist drops or probes the table, depending on the save mode,
 * and creates it when needed. The dataset is then narrowed to the listed columns and inserted in
 * batches, one partition at a time, by insertData and setData, which read each column's type from
 * the spec string.
 */
package com.valdarex.tempo.mine.cloud.io.writerdbms.behavior

import java.sql.{BatchUpdateException, Connection, PreparedStatement}
import java.util.regex.Pattern

import com.valdarex.tempo.base.util.CyptoUtils
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.exception.mine.algorithm.AlgorithmException
import com.valdarex.tempo.exception.mine.dataset.OutputException
import com.valdarex.tempo.mine.base.utils.MineBaseUtil
import com.valdarex.tempo.mine.cloud.io.output.behavior.DataOutputBehavior
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.Attribute.OutputType
import com.valdarex.tempo.mine.operator.datameta.{AttributeUtil, MineDataSet}
import com.valdarex.tempo.mine.operator.statsutils.MineAlgUtil
import com.valdarex.tempo.mine.operator.utils.{DbConnectionUtils, FlowParamsUtil}
import org.apache.spark.sql.Column
import org.apache.spark.sql.Dataset
import org.apache.spark.sql.Row

import scala.collection.JavaConversions._
import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

class WriterdbmsBehavior extends DataOutputBehavior {
 /**
  * Compared with the upper-cased type in getInsightData; only a spec type equal to this string
  * counts as numeric there.
  */
 final val number: String = "NUMBER"
  final val DECIMAL_TYPE_LIST = List("FLOAT", "DOUBLE")
  // Rows per Spark partition in insertData; for example, 250,000 rows give 3 partitions.
  final val maxPartitionNums = 100000
  // The batch is flushed once the counter exceeds this value, so each mid-stream flush holds
  // 10,001 rows.
  final val maxCommitNums = 10000
  // Holds the last allColStr built by execute, in the form name,type,length,decimals:name,type,...
  var colStrCache = ""
  val util = new MineAlgUtil
  // When set to "1", metadata entries carry one extra leading field, and getConnection uses the
  // decoded user name and url.
  var renameVersion=""

  override def execute(execution: Execution): Unit = {
    // Must be set before getConnection runs, because getConnection matches on it; null becomes ""
    // so the == "1" tests are safe.
    renameVersion=getString("renameVersion")
    if(renameVersion==null) renameVersion=""
    val params = execution.getFlowParams
    val savemode = getString("savemode")
    var savetable = FlowParamsUtil.getActualValue(getString("savetable"), params)
    val url = getString("url")
    val dbtype = getString("type")
    val username = getString("username")
    val password = getString("password")
    val meta = getMapList("dataSet")
    val conn= getConnection(url:String, dbtype:String, username:String, password:String)
    try {
    // Autocommit is off, so the drop, create and insert steps each commit or roll back explicitly.
    conn.setAutoCommit(false)
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]

    //获取建表语句，以及列字段的相关信息所组成的字符串【colStr】
    val createTableSql = getCreateTableSql(meta, execution, dbtype, savetable, mDset,renameVersion)
    // The tuple holds the create statement, the column name list, the spec string, the
    // original-to-vector-name map, and the dataset after any metadata renames.
    val (sql, colNameListStr, allColStr,vectorMatchMap,inputDf) = createTableSql

    //处理表名在sybase 使用sid
    savetable = addSybaseSidToTableName(url, dbtype, savetable)

    //验证表是否存在，如果不存在则创建表
    verifyRdbmsTableExist(url, dbtype, conn, savemode, savetable, sql)
    var df: Dataset[_] = inputDf
    // Vector columns are turned into strings first and then renamed to the names recorded in
    // vectorMatchMap, so they match colNameListStr.
    if(vectorMatchMap.size>0){
      df=util.convertVectorToStr(df,mDset.getMeta,vectorMatchMap)
      // map is used only for its side effect of reassigning df.
      vectorMatchMap.map(x=>{
        df=df.withColumnRenamed(x._1,x._2)
      })
    }

    // 过滤df
    df =filterDf(df, colNameListStr)



    execution.log("正在输出数据")
    //向表里导入数据(首先判断从前驱获取的df是否为空，如果不为空，才向表中插入数据)
    if (df != null && df.rdd != null && df.take(1).length>0) {
      insertData(df, savetable, conn, allColStr)
    }
    colStrCache = allColStr
    // The downstream port receives the filtered, renamed dataset rather than the original one.
    mDset.setData(df)
    execution.log("数据输出成功")
    this.setOutPortValue("out", mDset)
    } finally {
      try{
        // insertData already closes the connection, so isClosed is checked before closing it
        // again.
        if (!conn.isClosed) conn.close()
      }catch {
        case e:Exception=>e.printStackTrace()
      }
    }
  }
  // Only for dbtype "sybaseiq": the url part after the first "/" becomes a schema prefix, so url
  // "x/s" and table "T" give "s.T". A url without "/" throws inside the try and the name is kept.
  def addSybaseSidToTableName(url:String, dbtype:String, savetable:String):String={
    var newTableName=savetable
    dbtype.toLowerCase() match {
      case "sybaseiq"=>{
        try{
          val schema=url.split("/")(1)
          newTableName=schema+"."+savetable
        }catch{
          case ex:Exception=>{
          }
        }
      }
      case _=>{

      }
    }
    newTableName
  }
  private def getConnection(url:String, dbtype:String, username:String, password:String):java.sql.Connection={
    try {
      // All three values are decoded with the same encodeType parameter.
      val newPassword = CyptoUtils.decode(password, getString("encodeType"))
      val newUserName = CyptoUtils.decode(username, getString("encodeType"))
      val newUrl = CyptoUtils.decode(url, getString("encodeType"))
      var conn:Connection = null
       // With renameVersion "1", the decoded user and url are used; otherwise the raw user name
       // and url are passed, with only the password decoded.
       conn=renameVersion match {
        case "1"=>DbConnectionUtils.getConnection(dbtype, "", "", "", newUserName, newPassword, newUrl)
        case other=>DbConnectionUtils.getConnection(dbtype, "", "", "", username, newPassword, url)
      }
      conn
    }catch {
      // Any failure is rethrown as a MineException coded ALG-E163, carrying the cause's message.
      case ex:Exception =>
        ex.printStackTrace()
        val e = new MineException("",ex)
        e.putCustomMessage("message", ex.getMessage)
        e.setCode("ALG-E163")
        throw e
    }
  }
  // Each comma-separated name must resolve through df.col; the list order becomes the column order
  // of the result.
  def filterDf(df:Dataset[_],colNameListStr:String):Dataset[_]={
    var inputCols = new ArrayBuffer[Column]()
    for (ic <- 0 to colNameListStr.split(",").length-1) {
      inputCols += (df.col(colNameListStr.split(",")(ic)))
    }
    val res=df.select(inputCols: _*)
    res
  }

  /**
   * 验证数据库中表是否存在
   *     当表存在且保存模式为overwrite时，将表删除，再重新建表；
   *     当表不存在时，就将表建好
   * @param url
   * @param dbtype
   * @param conn
   * @param savemode
   * @param savetable
   * @param sql
   */
  def verifyRdbmsTableExist(url:String, dbtype:String, conn:Connection, savemode:String, savetable:String, sql:String): Unit ={
    //1.首先，判断表是否存在，如果存在，
    //     判断保存模式（如果保存模式是over，就将表删除，再重新建表）
    //             （如果保存模式不是over，不执行操作）
    //2.如果不存在，就将表建好

    //flag->用于判断是否需要建表
    var needToCreate = false

    // The match is case-insensitive, so any casing of "overwriting" selects the drop-and-recreate
    // path.
    savemode.toLowerCase() match {
      case "overwriting"=>{
        var drop_ps:PreparedStatement=null
        try {
          drop_ps = conn.prepareStatement("drop table " + savetable)
          drop_ps.execute()
          conn.commit()
        }catch {
          // Any drop failure is rolled back and swallowed, so a missing table still reaches the
          // create step. Only a message containing the permission-denied text stops the run.
          case e:Exception=>{
            e.printStackTrace()
            conn.rollback()
            if(e.getMessage.indexOf("DROP command denied to user")!= -1){
              throw new AlgorithmException("覆盖模式下表删除失败，请检查数据库是否有删除表的权限", "ALG-E002")
            }
          }
        }finally {
          // drop_ps stays null if prepareStatement threw; the close error is swallowed here.
          try{drop_ps.close()}catch {case e:Exception=>{}}
        }
        // In overwrite mode the table is always recreated, whether or not the drop succeeded.
        needToCreate=true
      }
      case other=>{
          // The probe's rows are ignored; only whether it throws decides if the table is treated
          // as missing.
          val ps = conn.prepareStatement(getSearchTableSql(savetable, url, dbtype))

          try{
            ps.execute()
          }catch {
            case e:Exception=>{
              e.printStackTrace()
              needToCreate=true
              conn.rollback()
            }
          }finally {
            try{
              ps.close()
            }catch {
              case e:Exception=>{
                e.printStackTrace()
              }
            }
          }
      }
    }
    // A failed create is rolled back and rethrown as OutputException with the driver's message.
    if(needToCreate){
      var create_ps:PreparedStatement=null
      try{
        println("================建表语句"+sql)
        create_ps = conn.prepareStatement(sql)
        create_ps.execute()
        conn.commit()
      }catch {
        case e:Exception=>{
          e.printStackTrace()
          conn.rollback()
          throw new OutputException(e.getMessage)
        }
      }finally {
        try{
          create_ps.close()
        }catch {
          case e:Exception=>{
            e.printStackTrace()
          }
        }
      }
    }
  }

  // Every statement returns no rows or one row, so the probe stays cheap. For example, dbtype
  // "oracle" and table T give "select * from T where rownum < 0". Unlisted types use "limit 0".
  def getSearchTableSql(tablename:String, url:String, dbtype:String):String={
    dbtype.toLowerCase() match {
      case "hive"=>{
        "select * from "+ getHiveSidByUrl(url) + "."+ tablename +" limit 0"
      }
      case "oracle"=> {
        "select * from "+ tablename +" where rownum < 0"
      }
      case "sql" | "sqlserver"=> {
        "select top 0 * from "+ tablename
      }
      case "teradata"=> {
        "select top 1 * from "+ tablename
      }
      case "sybaseiq"=>{
        "select * from "+ tablename +" limit 1"
      }
      case other=> {
        "select * from "+ tablename +" limit 0"
      }
    }
  }
  def getHiveSidByUrl(url:String): String ={
    val scheme = url.split(";")(0).split("//")(1).split("/")(1)
    scheme
  }

  /**
   * 拼接建表语句
   * @param meta 元数据类型
   * @param execution 平台业务类
   * @param dbtype 用于判断数据库类型
   * @return
   */
  def getCreateTableSql(meta: mutable.Map[String, java.util.List[String]], execution: Execution, dbtype: String,
                                    savetable: String, mDset: MineDataSet,renameVersion:String):
  (String, String, String,mutable.Map[String,String],Dataset[_])={

    // Each column name is followed by a comma; the trailing comma is stripped at the end.
    var colNameListStr = ""   //输出表列集合 col1, col2, col3
    var allColStr = ""        //输出表，列信息集合，形式为：列名,类型,长度,小数位:列名,类型,长度,小数位
    // Each getFieldSql fragment ends in a comma, which is removed before the closing parenthesis
    // is added.
    var sql = "create table " + savetable + " ("
    var index = 0

    var dataset: Dataset[_] = mDset.getData
    var vectorMatchMap: mutable.Map[String, String] = mutable.Map[String, String]()
    // Keys are read as numbers and sorted, so columns follow metadata order rather than map order.
    // Each key is then looked up again by its integer string.
    val metaKey = meta.keysIterator.map(_.toDouble.toInt).toArray
    val metaKeySorted = metaKey.sortBy(x => x)
    for (i <- 0 until metaKeySorted.length) {
      val b = meta(metaKeySorted(i) + "")
      var add = 0
      // In rename mode, index 1 holds the old name and index 2 the new one. Every later field
      // index shifts by one through add.
      if (renameVersion == "1") {
        dataset = dataset.withColumnRenamed(b.get(1), b.get(2))
        add = 1
      }
      //根据OutputMine，来判断元数据中该字段是否需要输出，如果需要输出就执行下面的操作，如果不需要就不执行下面的操作
      val isOutput: String = b.get(8+add)
      // Only the value "false", in any case, drops the column; any other value keeps it.
      isOutput.toLowerCase match {
        case "false" =>
        case _ =>
          //index是列的顺序，i.toString是列在元数据中的顺序，通过这两个参数将原始元数据字段的信息完整的保存下来。
          val att = AttributeUtil.extractAttributeFormArray(index, seqAsJavaList(List(b.get(1 + add), b.get(1+add), b.get(3+add),"")))//只会用到列名和类型
          var columnName = att.getName

          var columnType = b.get(5+add)
          // A vector column gets a new name built from "TEMPOV_" plus the name and passed through
          // verifyCol against the dataset. The pair is recorded so execute can rename the
          // converted column.
          if(columnType == "TEMPO_VECTOR" ) {
            val tempName=columnName
            columnName=MineBaseUtil.verifyCol("TEMPOV_"+columnName,dataset)
            vectorMatchMap += (tempName->columnName)
          }
          colNameListStr = colNameListStr + columnName + ","

          allColStr = allColStr + columnName + ","
          allColStr += columnType + ","

          var columnLength = b.get(6+add)
          allColStr = allColStr + columnLength + ","

          val columnDicit = b.get(7+add)
          // An empty decimals value is stored as "0" in the spec string, so "age,INT,10," becomes
          // "age,INT,10,0". getFieldSql still receives the empty value.
          if (columnDicit.equals("")) {
            allColStr = allColStr + "0" + ":"
          } else {
            allColStr = allColStr + columnDicit + ":"
          }

          // The field at 4+add is the column description, used by the dbtype branches that emit
          // COMMENT.
          sql += getFieldSql(dbtype, columnName, columnType, columnLength, columnDicit, b.get(4+add))
          index += 1
      }
    }

    // 获取隐藏字段集合
    val attributes = mDset.getMeta.getAttributes
    // Hidden attributes are appended after all metadata columns, with no description, so their
    // order follows the attribute map.
    for ((a, b) <- attributes) {
      if (b.getOutPutType == OutputType.SILENT) {
        val columnName = b.getName
        val columnType = b.getType
        colNameListStr = colNameListStr + columnName + ","

        allColStr = allColStr + columnName + ","
        var columnLength = "38"
        var columnDicit = "10"

        // Defaults: INT and LONG get length 38 with 0 decimals, DOUBLE and FLOAT get 38 with 10,
        // and any other type gets length 256 with 10.
        columnType match {
          case "INT" | "LONG" =>
            columnDicit = "0"
          case "DOUBLE" | "FLOAT" =>
          case _ =>
            columnLength = "256"
        }
        allColStr = allColStr + columnType + ","
        allColStr = allColStr + columnLength + ","
        allColStr = allColStr + columnDicit + ":"
        sql += getFieldSql(dbtype, columnName, columnType, columnLength, columnDicit, "")
        index += 1
      }
    }

    // With no output columns at all, colNameListStr is empty and the substring call below throws.
    sql = sql.substring(0, sql.length - 1)
    sql += ")"
    colNameListStr = colNameListStr.substring(0, colNameListStr.length - 1)
    allColStr = allColStr.substring(0, allColStr.length - 1)

    (sql, colNameListStr, allColStr,vectorMatchMap,dataset)
  }

  /**
   * 获取建表中字段的sql字符串
   * @param dbtype 数据库类型
   * @param columnName
   * @param columnType
   * @param columnLength
   * @param columnDicit 小数位数
   * @return
   */
  def getFieldSql(dbtype:String, columnName:String, columnType:String, columnLength:String, columnDicit:String,desc:String): String ={
    // The result is "name TYPE," and always ends with a comma for the caller to trim.
    var sql = columnName + " "
    val descLiteral = escapeLiteral(desc)

    // Only FLOAT and DOUBLE, in any case, take the precision form. For example, dbtype "oracle",
    // DOUBLE, length 18 and decimals 4 give "x NUMBER(18, 4),".
    val isDecimal = DECIMAL_TYPE_LIST.contains(columnType.toUpperCase())

    // Type names are compared case-insensitively with the enum names. Only the "mysql" and "hive"
    // branches attach an escaped COMMENT, and even there not for every type.
    if (dbtype.toLowerCase().equals(DbConnectionUtils.EImportDBTypes.ORACLE.toString.toLowerCase())) {
      if (isDecimal) {
        sql += "NUMBER(" + columnLength + ", " + columnDicit + "),"
      } else {
        columnType.toUpperCase() match {
          case "INT" | "LONG" => sql += "NUMBER(38,0),"
          case "TIMESTAMP" => sql += "DATE,"
          case "DATETIME" => sql += "timestamp,"
          case "TEXT" | "TEMPO_VECTOR" => sql += "CLOB,"
          case _ => sql += "VARCHAR2(" + columnLength + "),"
        }
      }
    } else if (dbtype.toLowerCase().equals(DbConnectionUtils.EImportDBTypes.MYSQL.toString().toLowerCase())) {
      if (isDecimal) {
        sql += "DECIMAL(" + columnLength + ", " + columnDicit + ") COMMENT '" + descLiteral + "',"
      } else {
        columnType.toUpperCase() match {
          case "INT" | "LONG" => sql += "DECIMAL(38,0),"
          case "TIMESTAMP" => sql += "DATE COMMENT '" + descLiteral + "',"
          case "DATETIME" => sql += "timestamp COMMENT '" + descLiteral + "',"
          case "TEXT" | "TEMPO_VECTOR" => sql += "longtext COMMENT '" + descLiteral + "',"
          case _ => sql += "VARCHAR(" + columnLength + ") COMMENT '" + descLiteral + "',"
        }
      }
    } else if (dbtype.toLowerCase().equals(DbConnectionUtils.EImportDBTypes.HIVE.toString().toLowerCase())) {
      if (isDecimal) {
        sql += "DECIMAL(" + columnLength + ", " + columnDicit + ") COMMENT '" + descLiteral + "',"
      } else {
        columnType.toUpperCase() match {
          case "INT" | "LONG" => sql += "DECIMAL(38,0),"
          case "TIMESTAMP" => sql += "DATE COMMENT '" + descLiteral + "',"
          case "DATETIME" => sql += "timestamp,"
          case _ => sql += "string COMMENT '" + descLiteral + "',"
        }
      }
    } else if (dbtype.toLowerCase().equals(DbConnectionUtils.EImportDBTypes.SQLSERVER.toString().toLowerCase())) {
      if (isDecimal) {
        sql += "DECIMAL(" + columnLength + ", " + columnDicit + "),"
      } else {
        columnType.toUpperCase() match {
          case "INT" | "LONG" => sql += "DECIMAL(38,0),"
          case "TIMESTAMP" | "DATETIME" => sql += "DATETIME,"
          case "TEXT" | "TEMPO_VECTOR" => sql += "TEXT,"
          case _ => sql += "VARCHAR(" + columnLength + ") COLLATE Chinese_PRC_CI_AS,"
        }
      }
    } else if (dbtype.toLowerCase().equals(DbConnectionUtils.EImportDBTypes.GBASE.toString().toLowerCase())) {
      if (isDecimal) {
        sql += "DECIMAL(" + columnLength + ", " + columnDicit + "),"
      } else {
        columnType.toUpperCase() match {
          case "INT" | "LONG" => sql += "DECIMAL(38,0),"
          case "TIMESTAMP" => sql += "DATE,"
          case "DATETIME" => sql += "timestamp,"
          case "TEXT" | "TEMPO_VECTOR" => sql += "TEXT,"
          case _ => sql += "VARCHAR(" + columnLength + "),"
        }
      }
    } else if (dbtype.toLowerCase().equals(DbConnectionUtils.EImportDBTypes.GREENPLUM.toString().toLowerCase())) {
      if (isDecimal) {
        sql += "decimal(" + columnLength + ", " + columnDicit + "),"
      } else {
        columnType.toUpperCase() match {
          case "INT" | "LONG" => sql += "decimal(38,0),"
          case "TIMESTAMP" => sql += "date,"
          case "DATETIME" => sql += "TIMESTAMP,"
          case "TEXT" | "TEMPO_VECTOR" => sql += "text,"
          case _ => sql += "varchar(" + columnLength + "),"
        }
      }
    } else if (dbtype.toLowerCase().equals(DbConnectionUtils.EImportDBTypes.DB2.toString().toLowerCase())) {
      //可能会存在这样问题，就是一个表中字段类型为decimal超过30位时这样处理存在问题
      if (isDecimal) {
        var new_columnLength = columnLength
        // The length is parsed as a number, so "38" or "38.0" is capped to "30" for dbtype "db2".
        if (columnLength.toDouble.toInt > 30) {
          //目前处理方式，当字段类型为decimal而字段长度超过30时会按30来处理。
          new_columnLength = "30"
        }
        sql += "DECIMAL(" + new_columnLength + ", " + columnDicit + "),"
      } else {
        columnType.toUpperCase() match {
          case "INT" => sql += "int,"
          case "LONG" => sql += "bigint,"
          case "TIMESTAMP" | "DATETIME" => sql += "TIMESTAMP,"
          case "TEXT" | "TEMPO_VECTOR" => sql += "CLOB,"
          case _ => sql += "VARCHAR(" + columnLength + "),"
        }
      }
    }
    else if (dbtype.toLowerCase().equals(DbConnectionUtils.EImportDBTypes.TERADATA.toString.toLowerCase())) {
      if (isDecimal) {
        sql += "DECIMAL(" + columnLength + ", " + columnDicit + "),"
      } else {
        columnType.toUpperCase() match {
          case "INT" => sql += "integer,"
          case "LONG" => sql += "bigint,"
          case "TIMESTAMP" => sql += "date,"
          case "DATETIME" => sql += "timestamp,"
          case "TEXT" | "TEMPO_VECTOR" => sql += "varchar(63300),"
          case _ => sql += "varchar(" + columnLength + "),"
        }
      }
    }else if (dbtype.toLowerCase().equals(DbConnectionUtils.EImportDBTypes.SYBASEIQ.toString.toLowerCase())) {
      if (isDecimal) {
        sql += "DECIMAL(" + columnLength + ", " + columnDicit + "),"
      } else {
        columnType.toUpperCase() match {
          case "INT" => sql += "int,"
          case "LONG" => sql += "bigint,"
          case "TIMESTAMP" => sql += "date,"
          case "DATETIME" => sql += "timestamp,"
          case "TEXT" | "TEMPO_VECTOR" => sql += "text,"
          case _ => sql += "varchar(" + columnLength + "),"
        }
      }
    }else {
      if (isDecimal) {
        sql += "DECIMAL(" + columnLength + ", " + columnDicit + "),"
      } else {
        columnType.toUpperCase() match {
          case "INT" | "LONG" => sql += "DECIMAL(38,0),"
          case "TIMESTAMP" => sql += "date,"
          case "DATETIME" => sql += "timestamp,"
          case "TEXT" | "TEMPO_VECTOR" => sql += "text,"
          case _ => sql += "VARCHAR(" + columnLength + "),"
        }
      }
    }
    sql
  }

  private def escapeLiteral(value: String): String = {
    // String.valueOf turns a null description into the text "null". Backslashes are doubled before
    // quotes are escaped, so the added backslash is not doubled again; "it's" becomes "it\'s".
    String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
  }

  // Binds by position: row field i uses colsList(i), whose second element is the column type, at
  // parameter i+1.
  def setData(ps: PreparedStatement, cols:Array[String], colsList:Array[Array[String]], d:Row): Unit ={
    for(i <- 0 until cols.length){
      val c = colsList(i)
      d(i)
      if(d(i)==null){
        ps.setObject(i + 1, null)
      }else if(((d(i).isInstanceOf[Double]) && d(i).asInstanceOf[Double].isNaN)
        || ((d(i).isInstanceOf[Float]) && d(i).asInstanceOf[Float].isNaN)
        || ((d(i).isInstanceOf[Long]) && java.lang.Float.isNaN(d(i).asInstanceOf[Long].toFloat))){//NaN值按空值写入
        ps.setObject(i + 1,null)
      }else if(c(1) == "INT"){
        // Numbers are parsed through their text form and a double, so "3.7" binds as 3 for INT.
        ps.setInt(i + 1,d(i).toString().toDouble.toInt)
      }else if(c(1) == "LONG"){
        ps.setLong(i + 1,d(i).toString().toDouble.toLong)
      }else if(c(1) == "DOUBLE"){
        ps.setDouble(i + 1,d(i).toString().toDouble)
      }else if(c(1) == "FLOAT"){
        ps.setFloat(i + 1,d(i).toString().toDouble.toFloat)
      }else if(c(1) == "TIMESTAMP" || c(1) == "DATETIME"){//如果是时间类型，也需要特殊处理一下
        // Date values bind as dates and all other values as timestamps through getTimestamp.
        if(d(i).isInstanceOf[java.sql.Date]){
          ps.setDate(i + 1,d.getDate(i))
        }else{
          ps.setTimestamp(i + 1,d.getTimestamp(i))
        }
      }else{//字符串写入前过滤掉emoj表情
        // Every other type is bound as text with the pattern characters removed.
        ps.setString(i + 1,replaceEmoj(d(i).toString))
      }
    }
  }
  def replaceEmoj(value:String):String={
    val pattern="[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]"
    val empJi = Pattern.compile(pattern)
    val m=empJi.matcher(value)
    val str=m.replaceAll("")
    str
  }
  /**
   * 将df中得数据根据数据库类型向相应的表中分批次导入数据
   *        这里的方式是
   *       1.将dataset按照partition数量进行分组，
   *       2.每一组在向数据库里传数据时分批commit
   * @param df 含有数据的dataframe
   * @param savetable 保存的表
   * @param conn 数据库连接
   * @param allColStr 表中列信息的字符串集合（含有列名、字段类型、长度、格式化等）
   */
  def insertData(df:Dataset[_], savetable:String, conn:java.sql.Connection, allColStr:String): Unit ={
 try{

      // The insert lists df.columns in order, so the parameter positions follow the column order
      // set by filterDf.
      val cols=df.columns
      var insertSql = "insert into " + savetable + "(" + cols.mkString(",") + ") "
      insertSql = insertSql + "values(" + cols.map(x => "?").mkString(",") + ")"
      val insertPs = conn.prepareStatement(insertSql)
      val dflen=df.count()
      // The partition count is the ceiling of rows divided by maxPartitionNums: 250,000 rows give
      // 2 with a remainder, so 3.
      var part=(dflen/maxPartitionNums).toInt
      if(dflen%maxPartitionNums>0){
        part=part+1
      }
      // An input with zero rows gives part 0; execute only calls this after checking that a row
      // exists.
      val tDf=df.repartition(part)
      var rdd=tDf.rdd.toJavaRDD()
      val colsList=allColStr.split(":").map(group => group.split(","))
      for(i <- 0 until part) {
        // Only one partition at a time is collected to the driver, which keeps driver memory near
        // one partition's rows.
        var data: java.util.List[_] = rdd.collectPartitions(Array[Int](i))(0)
        var counter = 0
        for (j <- 0 until data.size()) {
          var d = data.get(j).asInstanceOf[Row]
          // 循环为列设值
          setData(insertPs, cols, colsList, d)
          insertPs.addBatch();
          counter += 1
          if (counter > maxCommitNums) {
            insertPs.executeBatch()
            conn.commit()
            insertPs.clearBatch()
            counter = 0
          }
        }
      }
      println("***********************************************")
     // Flushes the rows left after the last full batch, then commits them.
     insertPs.executeBatch()
     conn.commit()
    }catch {
      // Batch errors whose message carries the listed column-error markers are reported as a
      // column mismatch with the existing table. Any other batch error keeps the driver's message.
      case batchex1:BatchUpdateException=>{
        val msg=batchex1.getMessage()
        println(msg)
        if(msg.contains("ORA-00904")){
          throw new MineException("追加模式输出表时，需要当前输出的表字段信息与已存在的表字段信息相同，请检查！", batchex1)
        }
        if(msg.contains("列名") && msg.contains("无效")){
          throw new MineException("追加模式输出表时，需要当前输出的表字段信息与已存在的表字段信息相同，请检查！", batchex1)
        }
        throw new MineException(msg, batchex1)
      }
      case e:Throwable=>e.printStackTrace();throw new OutputException(e.getMessage)
    }finally {
      try{
        // The connection is closed here whether the insert succeeded or failed; execute checks
        // isClosed before closing it again.
        conn.close()
      }catch {
        case e:Exception=>e.printStackTrace()
      }
    }
  }
  // Parses the spec string back into a total count and name list, plus counts and name lists for
  // numeric, date and other columns. Each name list keeps a trailing comma. For example,
  // "a,NUMBER,10,0:b,TIMESTAMP,0,0:c,VARCHAR,20,0" gives 3 in total and one column in each
  // category.
  def getInsightData(execution: Execution, allColStr: String): (Int, String, Int, String, Int, String, Int, String) = {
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
      val str = colsList(i).split(",")
      proNum = proNum + 1
      proName = proName + str(0) + ","
      // Only the exact upper-cased types "NUMBER" and "TIMESTAMP" are special; INT, DOUBLE and all
      // other types are counted as strings.
      str(1).toUpperCase() match {
        case s if s == number =>
          numberNum = numberNum + 1
          numberName = numberName + str(0) + ","
        case "TIMESTAMP" =>
          dateNum = dateNum + 1
          dateName = dateName + str(0) + ","
        case _ =>
          stringNum = stringNum + 1
          stringName = stringName + str(0) + ","
      }
    }
    (proNum, proName, stringNum, stringName, numberNum, numberName, dateNum, dateName)
  }

  // Removes one trailing comma, so "a,b," becomes "a,b"; an empty string is returned unchanged.
  def deleteCharacter(value: String): String = {
    if (value == "") return value
    if (value.endsWith(",")) return value.substring(0, value.length - 1)
    value
  }
}
