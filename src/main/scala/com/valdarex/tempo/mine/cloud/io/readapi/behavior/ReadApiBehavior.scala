/*
 * Loads tabular data from an HTTP source into a Spark DataFrame and publishes it on the "out"
 * port. execute first copies flow parameters into the instance fields, because httpModel later
 * reads them to build a column model. That model is serialized into a bundle and passed to a
 * custom JDBC driver, which serves it as the table httpModel. Before the query runs, the source is
 * checked in one of two ways: in script mode a Groovy script is evaluated, and otherwise the URL
 * is probed with a GET request. The result rows are collected on the driver and parallelized under
 * a schema built from the same name and type lists.
 */
package com.valdarex.tempo.mine.cloud.io.readapi.behavior

import java.sql.{Connection, DriverManager, Timestamp}
import java.util.Date

import com.valdarex.tempo.calcite.jdbc.model._
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.cloud.io.input.behavior.DataInputBehavior
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{Attribute, MineDataSet}
import com.valdarex.tempo.mine.operator.statsutils.MineAlgUtil
import com.valdarex.tempo.mine.operator.utils.FlowParamsUtil
import org.apache.commons.httpclient.methods.GetMethod
import org.apache.commons.httpclient.{HttpClient, HttpStatus, SimpleHttpConnectionManager}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types.{DoubleType, IntegerType, StringType, StructField, StructType, TimestampType, _}
import org.apache.spark.sql.{Row, SparkSession}

import scala.collection.JavaConversions._

/**
  * httpJSON请求数据
  */
class ReadApiBehavior extends DataInputBehavior{

  var dataTypeScala:String=""
  var urlScala:String=""
  var requestTypeScala:String=""
  var selectTypeScala: String =""
  var executeScriptScala:String=""
  var userNameScala:String=""
  var passWdScala:String=""
  /**
   * Holds the flow parameters as a mutable Scala view; execute must set it before
   * validateScriptExcute resolves ${...} values against it.
   */
  var paramsFlow : scala.collection.mutable.Map[String, AnyRef] = null
  val util = new MineAlgUtil

  override def execute(execution: Execution): Unit = {
    val params = execution.getFlowParams
    paramsFlow = mapAsScalaMap(params)
    this.dataTypeScala = getString("dataTypeScala")
    this.urlScala = getString("urlScala")
    this.requestTypeScala = getString("requestTypeScala")
    // selectTypeScala is optional: a failed lookup is swallowed and leaves the field at its
    // previous value, which is "" on a fresh instance.
    try{
      selectTypeScala = getString("selectTypeScala")
    }catch{
      case e:Exception => {
      }
    }

    // Only script mode needs the script text and user name; if either is missing, the failure is
    // rethrown with code ALG-E158.
    if(selectTypeScala != null && selectTypeScala.equals("script")){
      try{
        executeScriptScala = getString("executeScriptScala")
        userNameScala = getString("userNameScala")
      }catch{
        case e:Exception => {
          val e1 = new MineException("", e)
          e1.setCode("ALG-E158")
          throw e1
        }
      }
    }

    val spark = SparkSession.builder.getOrCreate()
    val sc = spark.sparkContext
    // loadData runs after all fields are set, because createBundle and httpModel read
    // dataTypeScala, urlScala, requestTypeScala and the script fields.
    val rdd = loadData(sc,mapAsScalaMap(params))

    val schema = schemaProducer(mapAsScalaMap(getMeta("metadata").getAttributes()))
    println("schemaschemaschema        " + schema)
    // Rows and schema are matched by position, so the result-set column order must equal the order
    // of sqlStructSaveNameScala.
    var df = spark.createDataFrame(rdd,schema)
    val mineDataset = new MineDataSet
    mineDataset.setMeta(getMeta("metadata"))

    df = util.logNullColumns(df, execution)
    mineDataset.setData(df)
    setOutPortValue("out",mineDataset)
  }

  /**
    * 数据加载
    * @param sc
    * @return
    */
  private def loadData(sc: org.apache.spark.SparkContext, params: scala.collection.mutable.Map[String, Object]): RDD[Row] = {

    // These start as empty lists, so if a ClassCastException is swallowed below, no query
    // parameters are added.
    var sqlParmeterSaveNameScala:List[Any] = Nil
    var sqlParmeterSaveValueScala:List[Any] = Nil

    try{
      sqlParmeterSaveNameScala = getList("sqlParmeterSaveNameScala").toList
      sqlParmeterSaveValueScala = getList("sqlParmeterSaveValueScala").toList
    }catch{
      case e : ClassCastException => {}
    }

    var con: Connection = null
    val props = new java.util.Properties
    // Building the bundle also runs the URL probe or script check inside httpModel, so errors
    // ALG-E160 and ALG-E161 can surface here before any connection exists.
    val dataStruct = createBundle
    props.put("remarksReporting", "true")
    props.put("dataStruct", dataStruct)
    Class.forName("com.valdarex.tempo.calcite.jdbc.Driver")
    con = DriverManager.getConnection("jdbc:tempoweb:connectname", props)
    val sta = con.createStatement
    val sm = new SqlModel
    val sqlJoin = "select * from httpModel "
    sm.setSql(sqlJoin)
    // Names and values are paired by index, so the values list needs at least as many entries as
    // the names list.
    for (i <- 0 until sqlParmeterSaveNameScala.size) {
      var pName = sqlParmeterSaveNameScala.get(i).asInstanceOf[String]
      var pValue = sqlParmeterSaveValueScala.get(i).asInstanceOf[String]

      // A whole-value placeholder such as "${day}" is replaced from the flow parameters; a value
      // like "a${day}" does not match the pattern and is passed on literally.
      if(pValue.matches("^\\$\\{.*\\}$")){
        pValue = FlowParamsUtil.getActualValue(pValue, params)
      }

      sm.addParam("httpModel", pName, pValue)
    }

    val str = SqlModelUtil.ser(sm)
    var rs: java.sql.ResultSet = null
    try
      rs = sta.executeQuery(str)
    catch {
      // The statement and connection are closed before the exception is wrapped as ALG-E159;
      // errors raised while closing are ignored.
      case e: Exception =>
        try { sta.close(); con.close() } catch { case _: Exception => }
        val e1 = new MineException("", e)
        e1.setCode("ALG-E159")
        throw e1

    }
    // Every row is held in driver memory before parallelize, so the whole result must fit on the
    // driver.
    val rows = new scala.collection.mutable.ArrayBuffer[Row]()
    while ( {
      rs.next
    }) {
      var seq = Seq[Any]()
      var i = 1
      while ( {i <= rs.getMetaData.getColumnCount}) {
        val name = rs.getMetaData.getColumnName(i)
        val target = rs.getObject(name)
        // Any java.util.Date is converted to a Timestamp to match the TimestampType that findType
        // gives "date" and "datetime" columns.
        if (target.isInstanceOf[Date]){
          seq = seq :+ new Timestamp(target.asInstanceOf[Date].getTime)
        }
        else seq = seq :+ target

        i += 1
      }
      rows.append(Row.fromSeq(seq))
    }
    val rdd = sc.parallelize(rows)
    // Failures while closing are only printed, so they never stop the RDD from being returned.
    try {
      rs.close()
      sta.close()
      con.close()
    } catch {
      case e: Exception =>

        e.printStackTrace()
    }
    rdd
  }

  private def createBundle(): String = {
    val dstBundle = new DataStructsBundle
    dstBundle.setName("APISCALA")
    dstBundle.setTitle("APISCALA")
    val dst: DataStructModel = httpModel

    dstBundle.addModel(dst)
    val jsosModel = DataStructsBundleUtil.ser(dstBundle)
    return jsosModel
  }

  /**
   * Builds one column for each entry of sqlStructSaveNameScala, taking its type from
   * sqlStructSaveTypeScala and its path from the list stored under key "1" of mappingsScala, all
   * at the same index.
   */
  private def httpModel(): DataStructModel = {
    val sqlStructSaveNameScala = getList("sqlStructSaveNameScala")
    val sqlStructSaveTypeScala = getList("sqlStructSaveTypeScala")
    val mappingsScala = getMapListNotThrowEx("mappingsScala")
    val dst = new DataStructModel
    for (i <- 0 until sqlStructSaveNameScala.size) {
      val name = sqlStructSaveNameScala.get(i).asInstanceOf[String]
      val colType = sqlStructSaveTypeScala.get(i).asInstanceOf[String]
      var colPath = ""
      var j = 0
      var tag = true
      colPath = mappingsScala.get("1").asInstanceOf[java.util.List[String]].get(i)
      val column = new DataStructColumn(name, name, "", colPath, "")
      // Maps UI types to model types: "INT" becomes "integer", "datetime" becomes "date" with
      // format "yyyy-MM-dd HH:mm:ss", "date" keeps format "yyyy-MM-dd", and any other type is
      // lowercased as is.
      if (colType.toLowerCase.equals("int")) {
        column.setType("integer")
      }
      else {
        if (colType.toLowerCase == "datetime") {
          column.setType("date")
          column.setFormat("yyyy-MM-dd HH:mm:ss")
        }
        else if(colType.toLowerCase == "date"){
          column.setType(colType.toLowerCase)
          column.setFormat("yyyy-MM-dd")
        }else column.setType(colType.toLowerCase)
      }
      dst.addColumn(column)
    }
    dst.setStructType(dataTypeScala)
    dst.setName("httpModel")
    dst.setTitle("基于http的模型")
    dst.setDataSourceURI(urlScala)
    dst.setHttpMethod(requestTypeScala.toLowerCase.trim)
    if(selectTypeScala != null && selectTypeScala.equals("script")){

      dst.setExecutescript(executeScriptScala)
      dst.setSelecttype(selectTypeScala)
      dst.setLoginUsername(userNameScala)
      // In script mode the script is evaluated once while the model is built; the GET probe is
      // skipped.
      validateScriptExcute()

    }else {
      // The status keeps its initial SC_OK value unless executeMethod returns. Any exception,
      // including a malformed URL, becomes ALG-E160 with that status attached.
      var status = HttpStatus.SC_OK
      try {
        val url = new java.net.URL(urlScala)
        val httpConMan = new SimpleHttpConnectionManager();
        val client = new HttpClient(httpConMan);
        val method = new GetMethod(urlScala)
        // 执行getMethod
        try {
          status = client.executeMethod(method)
        } finally {
          method.releaseConnection()
          httpConMan.shutdown()
        }
      } catch {
        case e: Exception => {
          val e1 = new MineException("", e)
          e1.setCode("ALG-E160")
          e1.putCustomMessage("status",status.toString)
          throw e1
        }
      }
    }
    dst
  }

  /**
   * Collects name and value pairs the same way loadData does and exposes them to the script as
   * "params", together with "userName". It returns whatever the script evaluates to, and any
   * evaluation error is rethrown as ALG-E161.
   */
  private def validateScriptExcute(): Object = {
    var sqlParmeterSaveNameScala:List[Any] = null
    var sqlParmeterSaveValueScala:List[Any] = null

    try{
      sqlParmeterSaveNameScala = getList("sqlParmeterSaveNameScala").toList
      sqlParmeterSaveValueScala = getList("sqlParmeterSaveValueScala").toList
    }catch{
      case e : ClassCastException => {}
    }
    var i = 0
    val params = new java.util.HashMap[String, Object]()

    // Here the lists start as null, so a swallowed ClassCastException skips the loop and the
    // script receives an empty params map.
    if(sqlParmeterSaveNameScala != null) {
      while (i < sqlParmeterSaveNameScala.size) {
        var pName = sqlParmeterSaveNameScala.get(i).asInstanceOf[String]
        var pValue = sqlParmeterSaveValueScala.get(i).asInstanceOf[String]

        if (pValue.matches("^\\$\\{.*\\}$")) {
          pValue = FlowParamsUtil.getActualValue(pValue, paramsFlow)
        }

        params.put(pName, pValue)
        i += 1
      }
    }

    val engine =  com.valdarex.tempo.groovy.ScriptEngineFactory.getScriptEngine
    val bind = engine.createBindings

    bind.put("params", params)
    bind.put("userName", userNameScala)
    try{
      engine.eval(executeScriptScala,bind)
    }catch {
      case e : Exception =>
        val e1 = new MineException("", e)
        e1.setCode("ALG-E161")
        throw e1
    }
  }
  /**
    * df schema生成方法
    * @param metas
    * @return
    */
  private def schemaProducer(metas: scala.collection.mutable.Map[String, Attribute]): StructType = {
    // The metas argument is not read; the fields come from the same lists httpModel uses, in the
    // same order.
    var fields = Seq[StructField]()
    val colNames = getList("sqlStructSaveNameScala")
    val colTypes = getList("sqlStructSaveTypeScala")
    for (i<- 0 until colNames.size()) {
      fields = fields :+ StructField(colNames.get(i).asInstanceOf[String],findType(colTypes.get(i).asInstanceOf[String]),nullable = true)
    }
    println("schema " + StructType(fields))
    val schema = StructType(fields)
    schema
  }

  /**
    * 字段类型识别
    * @param t
    * @return
    */
  private def findType(t: String): DataType = {
    // For example, types ["int", "DateTime", "text"] map to IntegerType, TimestampType and
    // StringType; any unrecognized name falls back to StringType.
    t.toUpperCase match {
      case "DOUBLE" => DoubleType
      case "INT" => IntegerType
      case "DATE" => TimestampType
      case _ if t.toUpperCase == "DATETIME" => TimestampType
      case _ => StringType
    }
  }

}
