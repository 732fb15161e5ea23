/*
 * Reads the rows of a relational database query into a Spark DataFrame and publishes it on the
 * "out" port. execute gathers the connection settings and SQL, and builds the schema from the
 * node's metadata. dbProcesser decodes the credentials, opens a connection and runs the query. It
 * then hands the ResultSet to the function from rsProcesscer, which turns each row into a typed
 * Row through getSeqByRs and batches the rows into an RDD. That RDD is finished before the
 * connection closes. execute then applies the vector conversions and, if enabled, null-column
 * logging.
 */
package com.valdarex.tempo.mine.cloud.io.readrdbms.behavior

import java.sql.{Clob, ResultSet}

import com.valdarex.tempo.base.util.CyptoUtils
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.exception.mine.dataset.InputException
import com.valdarex.tempo.mine.cloud.io.input.behavior.DataInputBehavior
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{Attribute, MineDataSet}
import com.valdarex.tempo.mine.operator.impl.AutoBehavior
import com.valdarex.tempo.mine.operator.statsutils.MineAlgUtil
import com.valdarex.tempo.mine.operator.utils.{DbConnectionUtils, FlowParamsUtil}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types._
import org.apache.spark.sql.{Row, SparkSession}

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

/**
  * 读关系型数据库的算子
 **/
class ReadRdbmsBehavior extends DataInputBehavior {

  val H2_FILE_EXT = ".mv.db"
  var tableName: String = ""
  val util = new MineAlgUtil()

  override def execute(execution: Execution): Unit = {
    val params = execution.getFlowParams()
    //读取属性
    var url = getString("url")
    val dbtype = getString("type")
    val username = getString("username")
    val password = getString("password")
    // Both the sql and acutalSql parameters have flow parameters substituted. If the sql still
    // contains a "[" and acutalSql is non-blank, acutalSql is run instead.
    var sql = FlowParamsUtil.getActualValue(getString("sql"), params)
    println("sql:"+sql)
    val sid=getString("sid")
    val actualSql= FlowParamsUtil.getActualValue(getString("acutalSql"), params)
    println("acutalSql:"+actualSql)
    if(sql.indexOf("[")!=(-1)&& actualSql!=null && actualSql.trim!="")
      {
        sql=actualSql
      }
    println("输入节点执行sql："+sql)

    val metadata = getMeta("metadata")
    tableName = getString("tableName")
    // Vector columns that were renamed upstream are mapped back to their original names here. This
    // lets the schema and the ResultSet lookups use the column names the query returns.
    val metas = getOriginAttribute(metadata.getAttributes.asScala)
    val spark = SparkSession.builder().getOrCreate();
    val sc = spark.sparkContext

    //生成schema 字段列表 含有vector的列名
    val (schema, cols, _) = schemaProducer(metas)
    // 清理url
    if(url!=null) {
      // Every space is removed from the URL before it is decoded and used to connect.
      url = url.replaceAll(" ", "");
    }
    val frsPrcesser: ResultSet => RDD[Row] = rsProcesscer(this, execution, sc, cols)

    val rdd = dbProcesser(dbtype, username, password, sql, url,sid, frsPrcesser)

    var df = spark.createDataFrame(rdd, schema)

    //解析vector
    df = util.renameVector(df)
    df = util.convertStrToVector(df, metadata)

    // 处理rdbms无效值
    val mineDataset = new MineDataSet
    mineDataset.setMeta(metadata)

    val bValidNull = getBoolean("bValidNull")
    if (bValidNull) {
      df = util.logNullColumns(df, execution)
    }
    mineDataset.setData(df)
    //输出数据
    setOutPortValue("out", mineDataset)
  }

  private def rsProcesscer(behavior: AutoBehavior, execution: Execution, sc: org.apache.spark.SparkContext, cols: Array[(String, String, DataType)]) = {
    // The rows are collected on the driver in pages of pageSize rows. Each full page is
    // parallelized and unioned into the RDD, and every tenth page triggers a repartition to the
    // current page count. For example, with 250000 rows and the default page size of 100000, two
    // pages are unioned and repartitioned to 2. The last 50000 rows are then appended as a further
    // batch.
    rs: ResultSet => {
      var rdd: RDD[Row] = null;
      //scalastyle:off
      var pageSize: Long = "100000".toDouble.toLong
      //scalastyle:on
      if (getString("repartitionNum") != null && getString("repartitionNum") != "") {
        // repartitionNum is parsed as a double and then truncated, so "150000.9" gives a page size
        // of 150000.
        pageSize = getString("repartitionNum").toDouble.toLong
      }
      var rows = ArrayBuffer[Row]()
      var indexCount = 0l
      var currentPage = 0
      val repartitionStep = 10
      var df = null
      while (rs.next()) {
        indexCount += 1

        val seq = getSeqByRs(rs, cols)
        rows.append(Row.fromSeq(seq))
        if (indexCount % pageSize == 0) {
          // Each full page gives the running job a chance to abort before more data is read.
          behavior.checkToAbort()
          if (rdd == null) {
            rdd = sc.parallelize(rows)
          } else {
            rdd ++= sc.parallelize(rows)
          }
          rows = ArrayBuffer[Row]()
          currentPage += 1
          if (currentPage % repartitionStep == 0) {
            rdd = rdd.repartition(currentPage)
          }
        }
      }
      if (rdd != null) {
        rdd = rdd.repartition(currentPage)
      }

      if (rdd != null && rows.length > 0) {
        rdd ++= sc.parallelize(rows)
      }

      // A result with fewer rows than one page produces no page, so all rows go into a single
      // parallelized RDD.
      if (rdd == null) {
        rdd = sc.parallelize(rows)
      }
      rdd
    }
  }

  /**
    * 解析表格 生成schema
    */
  private def schemaProducer(metas: mutable.Map[String, Attribute]): (StructType, Array[(String, String, DataType)], Array[String]) = {
    // Each column is placed at its attribute's index, so the indexes must be distinct values from
    // 0 to size minus 1. The schema field order follows these indexes, and every field is
    // nullable.
    val cols = new Array[(String, String, DataType)](metas.size)
    var vectorArray: Array[String] = Array[String]()
    metas.map(x => {
      cols(x._2.getIndex) = (x._2.getName, x._2.getType, findType(x._2.getType))
      if (x._2.getType == "TEMPO_VECTOR") {
        vectorArray = vectorArray :+ x._2.getName
      }
    })

    var fields = Seq[StructField]()

    for (i <- 0 until cols.length) {
      fields = fields :+ StructField(cols(i)._1, cols(i)._3, nullable = true)
    }

    val schema = StructType(fields)
    (schema, cols, vectorArray)
  }

  /**
    * 解析数据库 根据不同数据库类型与连接参数 获取相应结果集 并调用相应的解析结果集方法 返回结果集
    */
  private def dbProcesser(dbtype: String, username: String, password: String, sql: String, url: String, sid:String,
                          frsPrcesser: (ResultSet) => RDD[Row]) = {

    var rs: ResultSet = null

    // The password is always decoded with encodeType. When addURLDES10 is absent, the username and
    // URL revert to their raw values.
    var newPassword: String = CyptoUtils.decode(password, getString("encodeType"))
    var newUserName: String = CyptoUtils.decode(username, getString("encodeType"))
    var newUrl: String = CyptoUtils.decode(url, getString("encodeType"))
    if(getString("addURLDES10")==null){
      newUserName=username
      newUrl=url
    }

    val (conn, statement) = createStatement(dbtype, newUserName, newPassword, newUrl,sid)

    var rdd: RDD[Row] = null
    try {
      rs = statement.executeQuery(sql)

      try {
        // The ResultSet is fully consumed here, before the finally block closes the statement and
        // connection. Any failure while reading is rethrown as an InputException, while errors
        // during closing are only printed.
        rdd = frsPrcesser(rs)
      } catch {
        case ex: Exception => {
          ex.printStackTrace()
          throw new InputException(ex.getMessage)
        }
      }
    } finally {
      try {
        statement.close()
        conn.close()
      } catch {
        case e: Exception => e.printStackTrace()
      }
    }
    rdd
  }

  private def createStatement(dbType: String, username: String, password: String, url: String,sid:String) = {
    try {
      val conn = DbConnectionUtils.getConnection(dbType,sid, "", "", username, password, url)
      val statement = conn.createStatement()
      (conn, statement)
    } catch {
      case e: Exception => {
        e.printStackTrace()
        // A connection or statement failure is raised as error code ALG-E163, with the cause's
        // message stored under "message".
        val ex = new MineException("", e);
        ex.putCustomMessage("message", e.getMessage)
        ex.setCode("ALG-E163")
        throw ex
      }
    }
  }

  /**
   * Type names not listed here, including TEXT and TEMPO_VECTOR, map to StringType.
   */
  private def findType(t: String): DataType = {
    if (t == "DOUBLE")
      DoubleType
    else if (t == "FLOAT")
      FloatType
    else if (t == "INT")
      IntegerType
    else if (t == "LONG")
      LongType
    else if (t == "TIMESTAMP")
      TimestampType
    else
      StringType
  }

  /**
   * Values are read by column name in schema order, and each one is converted to match the Spark
   * type that findType gave. If a column cannot be read, its value stays null.
   */
  private def getSeqByRs(rs: ResultSet, cols: Array[(String, String, DataType)]) = {
    var seq = Seq[Any]()
    for (i <- 0 until cols.length) {
      val c = cols(i)
      var col: Any = null
      try {
        col = rs.getObject(c._1)
      }
      catch {
        case e: Exception => {
          e.printStackTrace()
        }
      }
      if (col != null) {
        if (c._2.equals("DOUBLE")) {
          seq = seq :+ col.toString.toDouble
        } else if (c._2.equals("TIMESTAMP")) {
          // Timestamps are read again through getTimestamp rather than converted from the generic
          // object.
          seq = seq :+ rs.getTimestamp(c._1)

        } else if (c._2.equals("INT")) {
          // For INT columns, boolean text becomes 1 or 0. Any other value is parsed as a double
          // and truncated, so "3.7" becomes 3.
          if(col.toString=="true"){
            seq = seq :+ 1
          }else if (col.toString=="false"){
            seq = seq :+ 0
          }else {
            seq = seq :+ col.toString.toDouble.toInt
          }

        } else if (c._2.equals("FLOAT")) {
          seq = seq :+ col.toString.toFloat
        } else if (c._2.equals("LONG")) {
          seq = seq :+ col.toString.toDouble.toLong
        } else if (c._2.equals("TEXT") || c._2.equals("TEMPO_VECTOR")) {
          // 大文本列按Clob读取，失败时退回字符串
          try {
            val clobValue: Clob = rs.getClob(c._1)
            // The whole CLOB is read from position 1. If the driver cannot return a Clob, the
            // generic object's string form is used instead.
            seq = seq :+ clobValue.getSubString(1, clobValue.length.intValue())

          } catch {
            case e: Exception =>
              seq = seq :+ col.toString
          }
        }
        else {
          seq = seq :+ col.toString
        }
      }
      else {
        seq = seq :+ col
      }
    }
    seq
  }

  def getOriginAttribute(arg: mutable.Map[String, Attribute]): mutable.Map[String, Attribute] = {
    // Each vectorCache entry is a list whose first element is the original name and whose second
    // is the current name. On a copy of the map, the attribute stored under the current name is
    // cloned, renamed and re-keyed under the original name.
    if (getMapListNotThrowEx("vectorCache") != null && getMapList("vectorCache").size() > 0) {
      val vectorCache = getMapList("vectorCache").asScala
      val res = arg.clone()
      for ((a, b) <- vectorCache) {
        val oriName = b.asScala(0)
        val newName = b.asScala(1)
        val att = res(newName).clone()
        att.setName(oriName)
        res.remove(newName)
        res += (oriName -> att)
      }
      res
    }
    else {
      arg
    }
  }

}
