/*
 * Moves tabular port data between Spark and a script runtime in both directions. Inputs become
 * DataFrames, and each input is written as a local text file: a header line, then one row per
 * line, with fields split by `delimiter`. Script output files in that same layout are read back
 * into DataFrames typed by a Meta. On a yarn master, data passes through a per-application
 * `.sparkStaging` directory using `upload` and `download`. Otherwise rows are collected to or
 * built on the driver. `transferExtraMeta` can then recast and select the columns a user names.
 */
package com.valdarex.tempo.mine.cloud.script

import java.io._
import java.net.URI
import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.{ArrayList => JArrayList, HashMap => JHashMap, List => JList, Map => JMap}
import java.util.UUID

import com.valdarex.tempo.base.util.KerberosUtil
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.base.utils.ScriptCommUtil
import com.valdarex.tempo.mine.cloud.script.DataFactory.datatype
import com.valdarex.tempo.mine.operator.datameta.{Attribute, Meta, MineDataSet}
import com.valdarex.tempo.mine.operator.utils.HdfsUtil
import org.apache.commons.io.IOUtils
import org.apache.commons.logging.{Log, LogFactory}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileStatus, FileSystem, Path, PathFilter}
import org.apache.spark.sql.SaveMode
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.udf
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Dataset, Row, SparkSession}

import scala.collection.mutable.ArrayBuffer

import scala.collection.JavaConverters._

/**
 * Script context
 *
 */
object ScriptContext {

  /**
   * Field separator for every file this object writes or reads, and for the CSV options of the
   * HDFS round trips. Writers and readers must agree on it.
   */
  val delimiter: String = 0x01.asInstanceOf[Char].toString
  val lineTerminated: String = "\n"

  private val LOG: Log = LogFactory.getLog(ScriptContext.getClass)

  /**
   * Create spark session
   * @return spark sessioin
   */
  def sparkSession(debug:Boolean): SparkSession = {
    // The JVM temp directory, turned into a file URL, serves as the warehouse directory of the
    // local session.
    val tmpPath = System.getProperty("java.io.tmpdir")
    val localPath = new File(tmpPath).toURI.toURL.toString
    val conf = new Configuration()
    val auth = conf.get("hadoop.security.authentication", "simple")
    // Kerberos login happens only when the caller asks for debug and Hadoop authentication is set
    // to kerberos.
    if ("kerberos".equalsIgnoreCase(auth) && debug) {
      //
      // Just for debug
      //
      KerberosUtil.loginHdfs(conf)
    }
    // `getOrCreate` reuses a session already active in the JVM, so the local master and app name
    // apply only when none exists yet.
    val session = SparkSession.builder().appName("spark-validation").master("local")
      .config("spark.sql.warehouse.dir", localPath).getOrCreate()
    session
  }

  /**
   * Schemas spark dataFrame from Data Mining. Map Function
   * @param spark 		spark session
   * @param inSchemas 	in schemas
   * @return
   */
  def toDF(spark: SparkSession, inSchemas: JList[StructType], inDatas:JList[Object], inPorts:JList[String], inValues:JList[Object]): JMap[String, Object] = {
    // The four lists are parallel and indexed by port position, so each must hold at least
    // `inPorts.size()` entries. The result maps port name to either a DataFrame or a raw value.
    val out = new JHashMap[String, Object]
    for (i <- 0 until inPorts.size()) {
      val port = inPorts.get(i);
      val schema = inSchemas.get(i)
      val data = inDatas.get(i)
      // A port with neither schema nor data is a plain value and is passed through untouched.
      if (schema == null && data == null) {
        out.put(port, inValues.get(i))
      } else {
        // Type arguments are erased, so this check matches any RDD. Anything else is cast to
        // `Array[Row]`, and a null array gives an empty DataFrame with the schema.
        val df: DataFrame = if (data.isInstanceOf[RDD[Row]]) {
          val rdd = data.asInstanceOf[RDD[Row]]
          spark.createDataFrame(rdd, schema)
        } else {
          val rows = Option(data.asInstanceOf[Array[Row]]).getOrElse(Array.empty[Row])
          val list = rows.toList.asJava
          spark.createDataFrame(list, schema)
        }
        out.put(port, df)
      }
    }
    out
  }

  /**
   * Schemas spark dataFrame from Data Mining
   * @param df spark data frame
   * @return Meta
   */
  def meta(df:Dataset[Row]):Meta = {
    // `index` records the column position stored in each Attribute.
    val outMeta = new Meta
    var index = 0
    for( x <- df.schema.fields) {
      // Spark types fold into the mining type names. Decimal becomes DOUBLE, Date becomes
      // TIMESTAMP, and anything unlisted (boolean, for example) becomes STRING.
      val typ = x.dataType match {
        case DoubleType => "DOUBLE"
        case DecimalType() => "DOUBLE"
        case IntegerType => "INT"
        case LongType => "LONG"
        case FloatType => "FLOAT"
        case TimestampType => "TIMESTAMP"
        case DateType => "TIMESTAMP"
        case _ => "STRING"
      }
      // Name and second name are both the field name, and every column gets the role "regular".
      outMeta.addAttribute(new Attribute(x.name, x.name, typ, "regular", index))
      index+=1
    }
    outMeta
  }

  /**
   * Create MineDataSet from spark data-frame
   * @param df The DataFrame
   * @return
   */
  def toMineDataset(df:Dataset[Row]):MineDataSet = {
    val mine = new MineDataSet
    val m = meta(df)
    // Data and meta come from the same DataFrame, so attribute names match its columns.
    mine.setData(df)
    mine.setMeta(m)
    mine
  }

  /**
   * Create empty dataframe
   * @param spark
   * @return
   */
  def emptyDataframe(spark:SparkSession):DataFrame = {
    // A single string column "x" with zero rows, giving callers a valid schema when there is no
    // data.
    val schema = StructType(Seq(StructField("x", StringType)))
    spark.createDataFrame(new JArrayList[Row](), schema)
  }

  /**
   * Create empty MineDataSet
   * @param spark
   * @return
   */
  def emptyMineDataset(spark:SparkSession):MineDataSet = {
    toMineDataset(emptyDataframe(spark))
  }

  /**
   * Flat map function, save spark dataFrame to csv file
   *
   * @param parent        the parent path
   * @param spark         the spark session
   * @param inSchemas     the dataFrame schemas
   * @param inDatas       the dataFrame
   * @param inPorts       the input ports
   * @param inValues      the unused values
   */
  def saveAsCsv(parent: String, spark: SparkSession, inSchemas: JList[StructType], inDatas:JList[Object], inPorts:JList[String], inValues:JList[Object]): Array[String] = {
    // Returns one entry per port: the local `.indata` path, or the text "NULL" when schema or data
    // is missing.
    val files:Array[String] = new Array[String](inPorts.size())
    for (i <- 0 until inPorts.size()) {
      val port = inPorts.get(i)
      val schema = inSchemas.get(i)
      val data = inDatas.get(i)
      val file = ScriptCommUtil.getPath(parent + File.separator + port + ".indata")
      if (schema != null) {
        // The schema is saved as JSON to `port.inmeta` whenever a schema exists, even if the data
        // is null.
        val meta = ScriptCommUtil.save(schema.json, parent + File.separator + port + ".inmeta")
        LOG.info("In META: " + meta)
      }
      if (schema != null && data != null) {
        var df: DataFrame = null
        var rows: Array[Row] = null
        if (data.isInstanceOf[RDD[Row]]) {
          val rdd = data.asInstanceOf[RDD[Row]]
          // Only a master exactly equal to "yarn" writes through HDFS with `saveAsCsvDf`. Other
          // masters collect the RDD to the driver and write it locally.
          if (spark.sparkContext.master == "yarn") {
            df = spark.createDataFrame(rdd, schema)
            saveAsCsvDf(file, df)
          } else rows = rdd.collect()
        } else rows = data.asInstanceOf[Array[Row]]
        // `rows` stays null only on the yarn path, where `saveAsCsvDf` has already produced the
        // file.
        if (rows != null) saveAsCsvText(file, schema, rows)
        else LOG.info("Save Data by Dataset")
        files(i) = file
      } else
        files(i) = "NULL"
    }
    files
  }

  /**
   * Flat map function, save spark dataFrame to hdfs file
   *
   * @param hdfsPath      the hdfs path
   * @param spark         the spark session
   * @param inSchemas     the dataFrame schemas
   * @param inDatas       the dataFrame
   * @param inPorts       the input ports
   * @param inValues      the unused values
   */
  def saveAsHdfs(hdfsPath: String, spark: SparkSession, inSchemas: JList[StructType], inDatas:JList[Object], inPorts:JList[String], inValues:JList[Object]): Array[String] = {
    // Only the first port is read here; other entries in the lists are ignored.
    val port = inPorts.get(0)
    val schema = inSchemas.get(0)
    val data = inDatas.get(0)
    // Returns null when schema or data is null. It also returns null when data is not an RDD,
    // because `filedNames` is never set then.
    if (schema != null && data != null) {
      var filedNames: Array[String] = null
      var df: DataFrame = null
      var rows: Array[Row] = null
      if (data.isInstanceOf[RDD[Row]]) {
        val rdd = data.asInstanceOf[RDD[Row]]
          df = spark.createDataFrame(rdd, schema)
          // Tab-separated, no header line, and overwriting whatever exists at `hdfsPath`.
          val opts = Map(
            "header" -> "false", "delimiter" -> "\t",
            "path" -> hdfsPath
          )
          df.write.format("com.databricks.spark.csv").mode(SaveMode.Overwrite).options(opts).save()
          // The column names are returned because the written files carry no header.
          filedNames = df.columns
      }
      filedNames
    } else
      null
  }

  /**
   * Save spark dataFrame to csv file.
   *
   * @param file          the file path
   * @param schema        the schema
   * @param rows          the rows
   */
  def saveAsCsvText(file: String, schema: StructType, rows: Array[Row]): Unit = {
    // Overwrites `file`. `Row.mkString` renders each value with its string form, so a null value
    // is written as the text "null".
    val buffer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "utf-8"))

    def saveRow(row: Row, writer: BufferedWriter): Unit = {
      writer.write(row.mkString(delimiter) + lineTerminated)
    }

    val header =
      schema.fields
        .map(f => f.name)
        .mkString(delimiter)
    buffer.write(header + lineTerminated)
    // Rows are written in array order after the header.
    rows.map(row => saveRow(row, buffer))
    buffer.close()
  }

  /**
   * Save spark dataFrame to csv file.
   *
   * @param file          the file path
   * @param df            the dataFrame
   */
  def saveAsCsvDf(file: String, df: Dataset[Row]): Unit = {
    val spark: SparkSession = df.sparkSession
    import spark.implicits._
    // The formatter is broadcast so executors can reach it inside `timestamp`.
    val format= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val broadFormat: Broadcast[SimpleDateFormat] = spark.sparkContext.broadcast(format)

    def buildPath(components:String*): String = Seq(components: _*).mkString("/")

    def timestamp: UserDefinedFunction = udf((t: Timestamp) => broadFormat.value.format(t))

    // Timestamp columns are cast to strings with Spark's own cast text. Other columns pass through
    // unchanged, keeping their names and order.
    def transferTimestamp(ds:Dataset[Row]):Dataset[Row] = {
      val cols = ds.schema.fields.map { f =>
        if (f.dataType == TimestampType)
          ds(f.name).cast(StringType).as(f.name)
        else
          ds(f.name)
      }
      ds.select(cols: _*)
    }
    val dataset = transferTimestamp(org.apache.spark.util.CSVTransfer.expand(df))

    val conf: Configuration = new Configuration()
    // The staging base is `spark.yarn.stagingDir` when set, otherwise the home directory of the
    // default file system.
    val appStagingBaseDir = spark.sparkContext.getConf.getOption("spark.yarn.stagingDir")
      .map {
        new Path(_)
      }
      .getOrElse(FileSystem.get(conf).getHomeDirectory())
    // Builds `<base>/.sparkStaging/<appId>/dataset-in-<uuid>`. The random id keeps concurrent
    // calls from overwriting each other.
    val stagingDir = new Path(appStagingBaseDir, buildPath(".sparkStaging", spark.sparkContext.getConf.getAppId))
    val id = "dataset-in-" + UUID.randomUUID().toString
    val randomFile = new Path(stagingDir, id)
    val opts = Map(
      "header" -> "true", "delimiter" -> delimiter,
      "path" -> randomFile.toString
    )
    // `download` fetches only the first `.csv`-named file in the output directory, so one
    // partition keeps every row in one file. A header is written here, unlike in `saveAsHdfs`.
    dataset
      .repartition(1)
      .write.format("com.databricks.spark.csv")
      .mode(SaveMode.Overwrite)
      .options(opts).save()
    download(randomFile.toString, file)
  }

  /**
   * Download hdfs file to local.
   *
   * @param hdfsPath      the hdfs path
   * @param localPath     the local path
   */
  def download(hdfsPath:String, localPath:String): Unit = {
    // Wraps the HdfsUtil copy with logging of source, target and elapsed seconds.
    def downloadHdfs(arg0: String, arg1: String): Unit ={
      LOG.info("Download file: " +  arg0)
      LOG.info("To save file: " +  arg1)
      val downloadStart: Long = System.currentTimeMillis
      HdfsUtil.downloadFileFromHdfs(arg0, arg1)
      val downloadEnd: Long = System.currentTimeMillis
      LOG.info("Download file time(s): " + (downloadEnd - downloadStart) / 1000.0)
    }

    HdfsUtil.kerbConfig()
    val conf: Configuration = new Configuration()
    var fs: FileSystem = null
    val sourceFilePath: Path = new Path(hdfsPath)
    try
    {
      // The file system is chosen from the scheme of `hdfsPath`.
      fs = FileSystem.get(URI.create(hdfsPath), conf)
      // A directory with no .csv file downloads nothing. An IOException is printed and then
      // rethrown to the caller.
      if (fs.isDirectory(sourceFilePath)) {
        val subFiles: Array[FileStatus] = fs.listStatus(sourceFilePath, new PathFilter {
          override def accept(path: Path): Boolean =
            path.getName.endsWith(".csv")
        })
        // With several matching files, only the first in listing order is copied. A path that is
        // neither a file nor a directory copies nothing and raises nothing.
        if (subFiles.length > 0) {
          val orign = subFiles(0).getPath.toUri.getRawPath
          LOG.info(subFiles(0).getPath + " 's size(byte):" + subFiles(0).getLen)
          downloadHdfs(orign, localPath)
        }
      }
      else if (fs.isFile(sourceFilePath)) {
        downloadHdfs(hdfsPath, localPath)
      }
    }
    catch {
      case e: IOException => {
        e.printStackTrace
        throw e
      }
    }

  }

  /**
   * Upload local file to hdfs.
   *
   * @param localPath     the local path
   * @param hdfsPath      the hdfs path
   */
  def upload(localPath:String, hdfsPath:String): Boolean = {
    // Returns true after a successful copy and false on IOException. Unlike `download`, the
    // exception is printed but not rethrown.
    val conf: Configuration = new Configuration()
    var fs: FileSystem = null
    val destPath: Path = new Path(hdfsPath)
    val localFile:File = new File(localPath)

    LOG.info(localPath + " file's size(byte):" + localFile.length)
    LOG.info("Upload path: " + hdfsPath)
    var flag = false
    try {
      fs = FileSystem.get(URI.create(hdfsPath), conf)
      val uploadStart: Long = System.currentTimeMillis
      HdfsUtil.uploadFileOrDirToHdfs(localPath, hdfsPath, true, fs)
      val uploadEnd: Long = System.currentTimeMillis
      LOG.info("Upload file time(s): " + (uploadEnd - uploadStart) / 1000.0)
      flag = true
    }
    catch {
      case e: IOException => {
        e.printStackTrace
      }
    }
    flag
  }


  /**
   * Read data from csv file
   *
   * @param file          the csv file
   * @param spark         the spark session
   * @param meta          the meta
   * @param extraMeta     the extra meta that from user
   * @return
   */
  def readFromCsv(file: String, spark: SparkSession, meta: Meta, extraMeta:Any): Dataset[Row] = {
    // Delegates to the File overload.
    readFromCsv(new File(file), spark, meta, extraMeta)
  }

  /**
   * Read data from csv file
   *
   * @param file          the csv file
   * @param spark         the spark session
   * @param meta          the meta
  * @param extraMeta     the extra meta that from user
   * @return
   */
  def readFromCsv(file: File, spark: SparkSession, meta: Meta, extraMeta:Any): Dataset[Row] = {
    // Any master starting with "yarn" reads through HDFS. Others parse the file on the driver.
    val master = spark.sparkContext.getConf.get("spark.master")
    val df = if(master.startsWith("yarn")) readHdfsCsv(file, meta, spark)
      else readTextCsv(file, meta, spark)

    // The typed DataFrame is then reshaped by the user's column type list.
    transferExtraMeta(df, extraMeta)
  }

  /**
   * Recasts and selects the columns named in `extraMeta`, or returns the data unchanged when there
   * are none.
   */
  def transferExtraMeta(data:Dataset[Row], extraMeta:Any):Dataset[Row] = {
    import scala.collection.mutable
    val props = mutable.Map[String, String]()
    if(extraMeta != null) {
      // `extraMeta` must be a Scala `List[String]` of "name,type" entries. An entry with more or
      // fewer than one comma throws MatchError, and a repeated name keeps its last type.
      val metaList = extraMeta.asInstanceOf[List[String]]
      metaList.foreach(x=>x.split(",") match {
        case Array(name, dtype) => props += (name->dtype)
      })
    }

    var df = data

    if(props.size > 0) {
      val keys = props.keySet
      val names = df.schema.fieldNames

      // Every listed name must exist in the data; otherwise MineException ALG-E165 is raised with
      // the missing column name.
      keys.foreach(x => {
        if(names.indexOf(x) == -1) {
          val e = new MineException
          e.setCode("ALG-E165")
          e.putCustomMessage("colName", x)
          throw e
        }
      })

      println("Actual Schemas:")
      df.schema.printTreeString()

      println("User Schemas:")
      println("root")
      keys.foreach(x=> {
        println(" |--" + " " +  x + ": " + datatype(props(x)))
      })
      println

      try {
        // Only the listed columns survive, and their order follows the key set of a hash map
        // rather than the order of `extraMeta`.
        val cols = keys.map(x => df(x).cast(datatype(props(x)))).toList
        df = df.select(cols: _*)

        println("Cast DataType:")
        df.schema.printTreeString()
      }catch {
        // Any failure while casting or selecting is printed, then wrapped as MineException
        // ALG-E166 carrying the cause's message.
        case e:Throwable => {
          e.printStackTrace()
          val e1 = new MineException("", e)
          e1.setCode("ALG-E166")
          e1.putCustomMessage("message", e.getMessage)
          throw e1
        }
      }
    }
    df
  }
  /**
   * Read data from csv file
   * read data from HDFS
   *
   * @param file          the csv file
   * @param spark         the spark session
   * @param meta          the meta
   * @return
   */
  def readHdfsCsv(file: File, meta: Meta, spark: SparkSession): DataFrame = {
    def buildPath(components:String*): String = Seq(components: _*).mkString("/")
    val conf: Configuration = new Configuration()
    val appStagingBaseDir = spark.sparkContext.getConf.getOption("spark.yarn.stagingDir")
      .map { new Path(_) }
      .getOrElse(FileSystem.get(conf).getHomeDirectory())
    // Same staging layout as `saveAsCsvDf`, with a "dataset-out-" prefix.
    val stagingDir = new Path(appStagingBaseDir, buildPath(".sparkStaging", spark.sparkContext.getConf.getAppId))
    val id = "dataset-out-" + UUID.randomUUID().toString
    val randomFile = new Path(stagingDir, id)
    // The local file must reach HDFS before Spark can read it. A failed upload only returns false,
    // so the read below then fails on a missing path.
    upload(file.getAbsolutePath, randomFile.toString)
    val dataset = spark.read
      .format("com.databricks.spark.csv")
      .option("header", "true")
      .option("delimiter", delimiter)
      .load(randomFile.toString)

    // One column per Meta attribute, cast to its type. File columns absent from the Meta are
    // dropped, and order follows `getAttributes` iteration.
    val columns = meta.getAttributes.asScala.map { case (name, attr) =>
      dataset(name).cast(datatype(attr.getType))
    }
    dataset.select(columns.toArray: _*)

  }

  /**
   * Read data from csv file
   *
   * @param file          the csv file
   * @param spark         the spark session
   * @param meta          the meta
   * @return
   */
  def readTextCsv(file: File, meta: Meta, spark: SparkSession): Dataset[Row] = {
    // Null, empty and `""` become null. Numeric types use Scala parsing, so malformed text throws
    // NumberFormatException. TIMESTAMP accepts a bare yyyy-MM-dd date (midnight) or
    // `Timestamp.valueOf` form; an invalid value is printed and yields null. Unlisted types keep
    // the string.
    def convert(v: String, attr: Attribute, formatter: SimpleDateFormat): Any = {
      if (v == null || v == "" || v == "\"\"") null
      else {
        val typ = attr.getType
        if (typ == "DOUBLE") v.toDouble
        else if (typ == "FLOAT") v.toFloat
        else if (typ == "LONG") v.toLong
        else if (typ == "INT") v.toInt
        else if (typ == "TIMESTAMP") {
          var value: Timestamp = null
          try {
            if (v.matches("^\\d{4}-\\d{2}-\\d{2}$")) {
              val date = formatter.parse(v)
              value = new Timestamp(date.getTime)
            }
            else {
              value = Timestamp.valueOf(v)
            }
          }
          catch {
            case e: IllegalArgumentException => {
              e.printStackTrace()
            }
          }
          value
        }
        else v
      }
    }

    // Java `split` drops trailing empty fields, so short rows are padded with null here instead of
    // failing on the index.
    def getValue(row: Array[String], i: Int): String = {
      if (i < row.length) row(i)
      else null
    }

    val format: SimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd")
    var dataset: Dataset[Row] = null
    var br: BufferedReader = null
    var rdd: RDD[Row] = null
    // rows collected per page before they are added to the rdd
    val i: Int = 10000
    var pagination: Int = 0
    var cnt = 0L

    try {
      br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"))
      // The first line is the header. An empty file makes `split` fail on null, and that error is
      // printed and rethrown below.
      val line = br.readLine()
      var header = line.split(delimiter)
      var buffer = ArrayBuffer[Row]()
      println("script out header:" + header.mkString(" , "))
      var s: String = null

      s = br.readLine()

      while (s != null) {
        cnt = cnt + 1
        val row: Array[String] = s.split(delimiter)
        val seq = new Array[Any](header.length)
        // Values are placed in header order. `DataFactory.schema(meta)` must list fields in that
        // same order, or values land under the wrong types.
        0 until header.length foreach (j => {
          val attr = meta.getAttribute(header(j))
          seq(j) = convert(getValue(row, j), attr, format)
        })
        buffer += Row.fromSeq(seq)
        // Every 10000 rows the buffer becomes an RDD page joined to the rest, then restarts. For
        // example, 25000 rows give pages at 10000 and 20000, plus 5000 left over, for 3 pages.
        if (buffer.size % i == 0) {
          rdd match {
            case null => rdd = spark.sparkContext.parallelize(buffer)
            case _ => rdd = rdd ++ spark.sparkContext.parallelize(buffer)
          }
          pagination = pagination + 1
          buffer = ArrayBuffer[Row]()
        }
        s = br.readLine()
      }

      // Leftover rows form the last page.
      if (buffer.size > 0) {
        rdd match {
          case null => rdd = spark.sparkContext.parallelize(buffer)
          case _ => rdd = rdd ++ spark.sparkContext.parallelize(buffer)
        }
        pagination = pagination + 1
      }
      // A header-only file leaves `rdd` null, so an empty RDD is made with one page, giving
      // `repartition` a positive count.
      if (rdd == null) {
        rdd = spark.sparkContext.parallelize(buffer)
        pagination = 1
      }
      println(s"All rows count is $cnt, page count is $pagination")
      // One partition per page spreads the joined pages evenly.
      rdd = rdd.repartition(pagination)
      val schema: StructType = DataFactory.schema(meta)
      dataset = spark.createDataFrame(rdd, schema)
    }
    catch {
      case e: Throwable => {
        e.printStackTrace()
        throw e
      }
    } finally {
      // The reader is closed on both success and failure.
      IOUtils.closeQuietly(br)
    }
    dataset
  }
}
