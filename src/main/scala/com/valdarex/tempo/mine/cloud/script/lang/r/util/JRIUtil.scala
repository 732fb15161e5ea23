/*
 * Moves data between Spark and an embedded R engine through JRI. Spark rows are gathered on the
 * driver and rebuilt column by column as an R data.frame. Scripts are assembled as text lines,
 * written to a temporary file and sourced. The R result list is then turned back into MineDataSet
 * objects or Meta models keyed by name. getRengine must come first, since every R-side call takes
 * the engine it returns, and the Long values passed between methods are handles to objects held
 * inside that engine.
 */
package com.valdarex.tempo.mine.cloud.script.lang.r.util

import java.io._
import java.util
import java.util.UUID

import scala.collection.mutable.ArrayBuffer
import scala.collection.JavaConversions._

import com.valdarex.tempo.base.util.PluginsEnvUtils
import com.valdarex.tempo.mine.operator.datameta.{Attribute, Meta, MineDataSet}
import org.apache.log4j.Logger
import org.apache.spark.sql._
import org.apache.spark.sql.types._
import org.rosuda.JRI.{Mutex, REXP, RVector, Rengine}

/**
  * JRI工具类
  */
object JRIUtil {
  private val logger = Logger.getLogger(getClass)

  /**
    * 数据集DataFrame转R本地对象
    *
    * @param df       (DataFrame)数据集
    * @param re       (Rengine)RJava数据处理环境
    * @param variable (String)R本地对象名
    * @return Long 数据集对象地址
    */
  def dataframeToR(re: Rengine, df: DataFrame, variable: String = null): Long = {
    val schema = df.schema
    // collect pulls every row to the driver, so the whole dataset must fit in driver memory before
    // it is handed to R.
    val data = df.collect
    datasetToR(schema, data, re, variable)
  }

  /**
    * 数据集内存数据转R本地对象
    *
    * @param schemas  (StructType)行结构
    * @param data     (Array)数据集
    * @param re       (Rengine)RJava数据处理环境
    * @param variable (String)R本地对象名
    * @return Long 数据集对象地址
    */
  def datasetToR(schemas: StructType, data: Array[Row], re: Rengine, variable: String = null): Long = {
    val schema = schemas.fields
    //列值
    val arrays = new Array[ArrayBuffer[Any]](schema.length)
    for (i <- 0 until arrays.length)
      arrays(i) = ArrayBuffer[Any]()

    val rowNames = ArrayBuffer[String]()
    var index = 0

    //将行数据填充到对应列数组中
    for (row <- data) {
      for (i <- 0 until schema.length) {
        // Values are read by field name, so buffer i lines up with schema field i whatever order
        // the Row itself holds.
        arrays(i) += row.getAs(schema(i).name)
      }
      // Row names are the zero-based positions as strings: three rows give "0", "1", "2".
      rowNames += index.toString
      index += 1
    }
    //遍历所有列
    val vecs = new Array[Long](schema.length)
    for (i <- 0 until schema.length) {
      val field = schema(i)
      val column = arrays(i)
      //将列值放入R向量
      field.dataType match {
        // DecimalType() matches any precision and scale. Decimals, like floats and longs below,
        // are sent as R doubles, with nulls becoming NaN.
        case DecimalType() =>
          val decimalData = column.map(x => if (x == null) Double.NaN else x.asInstanceOf[java.math.BigDecimal].doubleValue())
          vecs(i) = re.rniPutDoubleArray(decimalData.toArray[Double])

        case DoubleType => vecs(i) = re.rniPutDoubleArray(column.map(x => if (x == null) Double.NaN else x.asInstanceOf[Double]).toArray)
        case FloatType => vecs(i) = re.rniPutDoubleArray(column.map(x => if (x == null) Double.NaN else x.asInstanceOf[Float].toDouble).toArray)
        case LongType => vecs(i) = re.rniPutDoubleArray(column.map(x => if (x == null) Double.NaN else x.asInstanceOf[Long].toDouble).toArray)
        // Integers stay an integer vector; null is sent as Int.MinValue, which R reads as NA for
        // integers.
        case IntegerType => vecs(i) = re.rniPutIntArray(column.map(x => if (x == null) Int.MinValue else x.asInstanceOf[Int]).toArray)
        // Every other type, such as strings, dates or booleans, is sent as the text of toString,
        // with null kept as null.
        case _ =>
          val values = column.map(x => {
            if (x != null) x.toString else null
          })
          vecs(i) = re.rniPutStringArray(values.toArray)
      }
    }
    //向量列表
    val vector = re.rniPutVector(vecs)
    //设置列名属性
    val names = re.rniPutStringArray(schema.map(x => x.name))
    // The names and row.names attributes label the columns and rows; the class attribute set
    // afterwards makes R treat this plain list of column vectors as a data.frame.
    re.rniSetAttr(vector, "names", names)

    val rowName = re.rniPutStringArray(rowNames.toArray)
    re.rniSetAttr(vector, "row.names", rowName)

    //设置对象类型为数据框
    val name = re.rniPutString("data.frame")
    re.rniSetAttr(vector, "class", name)

    //在R脚本引擎中绑定对象名
    if (variable != null && variable.length > 0) re.rniAssign(variable, vector, 0)

    // The handle is returned even when variable is null or empty, in which case no R name is bound
    // to it.
    vector
  }

  /**
    * 将数据放入列表
    *
    * @param re       ( Rengine)RJava数据处理环境
    * @param variable (String)列表对象名
    * @param names    (Long)列名对象地址
    * @param params   (Long)对象地址
    * @return
    */
  def assignToR(re: Rengine, variable: String, names: Long, params: Long*): Boolean = {
    //构造参数Rlist
    val array = params.toArray
    // The list holds params in reverse order: passing a, b, c yields list(c, b, a), while names is
    // attached unchanged, so it is matched against that reversed order.
    val list = re.rniPutList(array.reverse)
    re.rniSetAttr(list, "names", names)
    re.rniAssign(variable, list, 0)
  }

  /**
    * 将数据放入列表
    *
    * @param re       ( Rengine)RJava数据处理环境
    * @param variable (String)列表对象名
    * @param names    (Long)列名对象地址
    * @param params   (Long)对象地址
    * @return
    */
  def assignToR(re: Rengine, variable: String, names: Long, params: util.List[java.lang.Long]): Boolean = {
    //构造参数Rlist
    val p = asScalaBuffer(params)
    // Boxed Java Longs are unboxed, then handled as in the varargs overload, including the
    // reversal.
    val array = p.map(x => x.toLong).toArray
    val list = re.rniPutList(array.reverse)
    re.rniSetAttr(list, "names", names)
    re.rniAssign(variable, list, 0)
  }

  /**
    * put a null to R object
    *
    * @param re       (Rengine)RJava data processing environment
    * @param variable (String)R Local object name
    * @return
    */
  def nullToR(re: Rengine, variable: String = null): Long = {
    // The handle of an R string built from null is returned, and it is bound to a name only when
    // variable is non-null.
    val n = re.rniPutString(null)
    if (variable != null) re.rniAssign(variable, n, 0)
    n
  }

  /**
    * 保存脚本至磁盘
    *
    * @param scripts (String*)脚本语句数据
    * @return String 脚本路径
    */
  def save(scripts: String*): String = {
    val tmp = System.getProperty("java.io.tmpdir")
    val separator = System.getProperty("line.separator")
    // A random UUID name keeps separate saves in the same temp folder from overwriting each other.
    val id = UUID.randomUUID.toString
    val file = new File(tmp + File.separator + id + ".r")
    val out = new PrintWriter(file, "utf-8")
    // Each script string is followed by the platform line separator, so the file also ends with
    // one.
    scripts.foreach(x => out.write(x + separator))
    out.close()
    logger.info("Save Path: " + file.getAbsolutePath)
    file.getAbsolutePath
  }

  /**
    * 加载脚本路径至R脚本引擎
    *
    * @param re   (Rengine)RJava数据处理环境
    * @param file (String)脚本路径
    * @return REXP R脚本执行结果
    */
  def load(re: Rengine, file: String): REXP = {
    // Backslashes become forward slashes, so a Windows path like C:\tmp\a.r is written as
    // C:/tmp/a.r inside the R string literal, where a backslash would start an escape.
    val cmd = "source(\"" + file.replaceAll("\\\\", "/") + "\", encoding=\"utf-8\")"
    logger.info("Load script: " + cmd)
    re.eval(cmd)
  }

  /**
    * 构建R自定义函数
    *
    * @param script   (String)函数体脚本
    * @param funcName (String)函数名
    * @param args     (String*)参数名
    * @return
    */
  def buildFunction(script: String, funcName: String, args: String*): Array[String] = {
    buildFunction(Array[String](script), funcName, args: _*)
  }

  /**
    * 构建R自定义函数
    *
    * @param script   (Array[String])函数体脚本数组
    * @param funcName (String)函数名
    * @param args     (String*)参数名
    * @return
    */
  def buildFunction(script: Array[String], funcName: String, args: String*): Array[String] = {
    // With no argument names the function takes one parameter called args; this fallback also
    // keeps reduce from running on an empty sequence.
    val argList = if (args.isEmpty) Seq("args") else args
    val head = funcName + " <- function(" + argList.reduce(_ + ", " + _) + ") {"
    val body = script.map("\t" + _)
    // For script Array("y <- x + 1"), name "f" and argument "x", the lines are "f <- function(x)
    // {", a tab-indented "y <- x + 1", and "}".
    Array[String](head) ++ body ++ Array[String]("}")
  }

  /**
    * 获取通用脚本库
    *
    * @return
    */
  def commonFunction(): Array[String] = {
    // A missing resource gives null here; the reader constructor then throws, the catch below
    // swallows it, and an empty array comes back.
    val in = this.getClass.getClassLoader.getResourceAsStream("com/valdarex/tempo/mine/cloud/template/common.R")
    var bf: BufferedReader = null
    val lines = ArrayBuffer[String]()
    try {
      bf = new BufferedReader(new InputStreamReader(in, "utf-8"))
      var s: String = bf.readLine()
      while (s != null) {
        lines += s
        s = bf.readLine()
      }
      bf.close()

    } catch {
      // 读取失败时返回已读取的行
      case e: Throwable =>
        if (bf != null) {
          bf.close()
        }
    }

    lines.toArray
  }

  /**
   * Makes the JRI native library reachable, then returns the JVM's main R engine, creating it on
   * first use.
   */
  def getRengine: Rengine = {
    logger.info(PluginsEnvUtils.getRHome)
    logger.info(System.getProperty("java.library.path"))
    var R_HOME = PluginsEnvUtils.getRHome
    val os_name = System.getProperty("os.name")
    if (R_HOME == null) {
      logger.error("Could not find `R_HOME` varible, this maybe impact JRI of rJava library")
    } else {
      // Semicolons are stripped from R_HOME before it is used as a folder in the search path.
      R_HOME = R_HOME.replaceAll(";", "")
      val library = System.getProperty("java.library.path")
      val ps = System.getProperty("path.separator")
      // Folders are appended only if R_HOME does not already occur in java.library.path, so
      // repeated calls do not keep growing it.
      if (library.indexOf(R_HOME) == -1) {
        // Windows uses the 64-bit subfolders of the rJava JRI package and of bin; other systems
        // use lib and bin under R_HOME.
        if (os_name.toLowerCase.startsWith("win")) {
          System.setProperty("java.library.path", library + ps + R_HOME + "/library/Java/jri/x64" + ps + R_HOME + "/bin/x64")
        } else {
          System.setProperty("java.library.path", library + ps + R_HOME + "/lib" + ps + R_HOME + "/bin")
        }
        logger.info(System.getProperty("java.library.path"))
        // The JVM reads java.library.path only at startup, so the JRI library found in these folders is
        // loaded by its absolute path, and Rengine's own System.loadLibrary("jri") missing it is passed over.
        System.getProperty("java.library.path").split(ps).map(new File(_, System.mapLibraryName("jri"))).find(_.isFile)
          .foreach { f => System.load(f.getAbsolutePath); System.setProperty("jri.ignore.ule", "yes") }
      }
    }
    Mutex.verbose = true
    Mutex.verbose = true
    Rengine.DEBUG = 1
    // JRI allows one R engine per JVM, so an existing main engine is reused instead of
    // constructing another.
    var re = Rengine.getMainEngine
    var isNew = false
    if (re == null) {
      // --vanilla starts R without profiles or saved workspaces; false starts no R event loop
      // here, and null installs no callbacks.
      re = new Rengine(Array[String]("--vanilla"), false, null)
      isNew = true
    }

    // Only a newly created engine that fails to start raises; a reused engine is returned even if
    // waitForR reports false.
    if (!re.waitForR() && isNew) {
      throw new RuntimeException("Cannot load R")
    }

    re
  }

  /**
    * R语句执行结果转换为MineDataset
    * @param xp    R表达式
    * @param ports 输出端口名
    * @return 端口名到数据集的映射
    */
  def rexpResult(xp: REXP, ports: Array[String]): util.Map[String, Any] = {
    // getOrCreate reuses the session already running in this JVM, or builds one.
    val spark = SparkSession.builder.getOrCreate()

    val outs = scala.collection.mutable.HashMap[String, Any]()

    //列表
    if (xp.getType == REXP.XT_VECTOR) {
      val rs = xp.asVector
      val names = rs.getNames
      var ks = Array[String]()
      if (names != null) {
        ks = names.toArray.map(_.toString)
      }
      for (key <- ks) {
        if (ports.contains(key)) {
          val value = rs.at(key)
          if (value.getType == REXP.XT_VECTOR)
            // vectorToMineDataset yields Unit, not a dataset, when the inner list has no names,
            // and that value is stored as is.
            outs += (key -> vectorToMineDataset(value.asVector(), spark))
        } else {
          // Names that are not ports are still kept in the result, mapped to null.
          outs += (key -> null)
        }
      }
    }
    //如果输出端口与返回结果不匹配，则赋空值
    val keys = outs.keySet
    // Every port ends up as a key. Ports a and b with list(a = data.frame, c = 1) give a ->
    // dataset, b -> null, c -> null.
    ports.foreach(x => if (!keys.contains(x)) outs += (x -> null))

    outs.toMap[String, Any]
  }

  /**
    * 创建空数据集
    *
    * @param spark
    * @return
    */
  def emptyDataframe(spark: SparkSession): DataFrame = {
    // A single string column x with no rows gives consumers a dataset with a usable schema.
    val schema = types.StructType(Seq(
      types.StructField("x", types.StringType)))
    spark.createDataFrame(new util.ArrayList[Row](), schema)
  }

  /**
    * 创建空数据集
    *
    * @param spark
    * @return
    */
  def emptyMineDataset(spark: SparkSession): MineDataSet = {
    toMineDataset(emptyDataframe(spark))
  }

  /**
    * 转换为MineDataset
    *
    * @param df
    * @return
    */
  def toMineDataset(df: DataFrame): MineDataSet = {
    val mineset = new MineDataSet
    mineset.setData(df)

    //转换为标准数据集
    val m = new Meta
    //向元数据中添加字段
    df.schema.fields.foreach(x => x.dataType match {
      case DoubleType =>
        m.addAttributeWithIndex(new Attribute(x.name, x.name, "DOUBLE", "regular", 0))
      case IntegerType =>
        m.addAttributeWithIndex(new Attribute(x.name, x.name, "INT", "regular", 0))
      case StringType =>
        m.addAttributeWithIndex(new Attribute(x.name, x.name, "STRING", "regular", 0))
      case _ =>
        m.addAttributeWithIndex(new Attribute(x.name, x.name, "STRING", "regular", 0))
    })
    mineset.setMeta(m)
    mineset
  }

  /**
    * RVector转换为DataFrame最后转换为MineDataset
    *
    * @param vector R向量
    * @param spark  Spark会话
    * @return 无列名时返回Unit
    */
  def vectorToMineDataset(vector: RVector, spark: SparkSession) = {
    val name = vector.getNames
    if (name != null && name.size() > 0) {
      //列名
      val columns = new Array[String](name.size())
      for (i <- 0 until name.size()) {
        // An element with a null name is labelled by its position, so the third becomes "2".
        var col = i.toString
        if (name.get(i) != null) {
          col = name.get(i).toString
        }
        columns(i) = col
      }
      //数据结构
      val schema: Array[StructField] = columns.map(column => {
        // Elements are looked up again by label; when that finds nothing, as can happen for a
        // position label, the field becomes a string column.
        val xp = vector.at(column)
        if (xp == null) {
          new StructField(column, StringType)
        } else {
          xp.getType match {
            case REXP.XT_ARRAY_INT =>
              new StructField(column, IntegerType)
            case REXP.XT_ARRAY_DOUBLE =>
              new StructField(column, DoubleType)
            case REXP.XT_ARRAY_STR =>
              new StructField(column, StringType)
            // Factors fall here and are typed as strings, matching the level labels produced for
            // their data below.
            case _ =>
              new StructField(column, StringType)
          }
        }
      })
      //数据
      val cols: Array[Any] = columns.map(column => {
        val xp = vector.at(column)
        if (xp == null) {
          null
        } else {
          xp.getType match {
            case REXP.XT_ARRAY_INT =>
              xp.asIntArray()
            case REXP.XT_ARRAY_DOUBLE =>
              xp.asDoubleArray()
            case REXP.XT_ARRAY_STR =>
              xp.asStringArray()
            case REXP.XT_FACTOR =>
              // A factor is expanded into the level label of each entry.
              val fac = xp.asFactor()
              val strArray = new Array[String](fac.size())
              for (i <- 0 until fac.size()) {
                strArray(i) = fac.at(i)
              }
              strArray
            case _ =>
              xp.asStringArray()
          }
        }
      })
      val colArray: Array[Array[_]] = cols.map {
        case value: Array[Double] => value
        case value: Array[Int] => value
        case value: Array[String] => value
        // A null column, or any other array type, becomes an empty array, so that column is null
        // in every row.
        case _ => new Array[Any](0)
      }
      // columns is non-empty inside this branch, so max always has at least one length to read.
      val maxSize = colArray.map(_.length).max
      var rowId = 0
      val rows = new util.ArrayList[Row]
      while (rowId < maxSize) {
        //取出每行数据
        val seq = colArray.map(x => if (x.length > rowId) x(rowId) else null).toSeq
        rows.add(Row.fromSeq(seq))
        rowId += 1
      }

      val df = spark.createDataFrame(rows, new StructType(schema))
      println("[JRI Vector to DataFrame] : ")
      df.schema.printTreeString()

      toMineDataset(df)
    }
  }

  /**
    * 解析脚本执行中生成的元数据模型
    *
    * @param xp R表达式
    * @return
    */
  def outMetas(xp: REXP): util.Map[String, Meta] = {
    val outs = scala.collection.mutable.HashMap[String, Meta]()

    //列表
    if (xp.getType == REXP.XT_VECTOR) {
      val rs = xp.asVector
      val names = rs.getNames
      var ks = Array[String]()
      if (names != null) {
        ks = names.toArray.map(_.toString)
      }
      for (key <- ks) {
        val value = rs.at(key)
        if (value.getType == REXP.XT_VECTOR)
          outs += (key -> vectorToMetadata(value.asVector()))
      }
    }

    mapAsJavaMap(outs)
  }

  /**
    * RVector转换为Metadata元数据
    *
    * @param vector R向量
    * @return
    */
  def vectorToMetadata(vector: RVector): Meta = {
    val name = vector.getNames
    val meta = new Meta
    if (name != null && name.size() > 0) {
      //列名
      val columns = new Array[String](name.size())
      for (i <- 0 until name.size()) {
        var col = i.toString
        if (name.get(i) != null) {
          col = name.get(i).toString
        }
        columns(i) = col
      }
      //数据结构
      var index = -1
      val attrs: Array[Attribute] = columns.map(column => {
        index += 1
        val xp = vector.at(column)
        if (xp == null) {
          new Attribute(column, column, "STRING", "regular", index)
        } else {
          // There is no factor case here, so factors are recorded as STRING, as in
          // vectorToMineDataset.
          xp.getType match {
            case REXP.XT_ARRAY_INT =>
              new Attribute(column, column, "INT", "regular", index)
            case REXP.XT_ARRAY_DOUBLE =>
              new Attribute(column, column, "DOUBLE", "regular", index)
            case REXP.XT_ARRAY_STR =>
              new Attribute(column, column, "STRING", "regular", index)
            case _ =>
              new Attribute(column, column, "STRING", "regular", index)
          }
        }
      })
      attrs.foreach(meta.addAttribute(_))
    }

    meta
  }
}
