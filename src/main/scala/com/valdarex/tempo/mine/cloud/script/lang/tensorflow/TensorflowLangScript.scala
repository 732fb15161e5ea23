/*
 * Runs a user TensorFlow Python script as a dialect script and turns its predictions into output
 * datasets. runScript writes the input data to HDFS and substitutes the script id into the script.
 * It copies the script, plus a model description when training, to HDFS, makes sure a local submit
 * shell and Spark distribution exist, and submits the task, keeping the returned prediction path.
 * getOutValues then reads that path back as label and prediction rows typed by the output field
 * settings. setTensorflowParam must come before runScript, and runScript before getOutValues; quit
 * deletes the workspace runScript created.
 */
package com.valdarex.tempo.mine.cloud.script.lang.tensorflow

import java.io.File
import java.util

import com.valdarex.tempo.base.util.PluginsEnvUtils
import com.valdarex.tempo.mine.base.utils.ZipFileUtil
import com.valdarex.tempo.mine.cloud.script.{DialectScript, ScriptContext, ScriptUtil, TensorflowParam, TensorflowUtils}
import com.valdarex.tempo.mine.operator.datameta.Meta
import com.valdarex.tempo.mine.operator.utils.HdfsUtil
import com.valdarex.tempo.utils.MD5
import net.sf.json.JSONObject
import org.apache.commons.io.FileUtils
import org.apache.log4j.Logger
import org.apache.spark.sql.types.{DoubleType, FloatType, IntegerType, StringType, StructField, StructType}
import org.apache.spark.sql.{Row, SparkSession}

import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer

/**
  * Tensorflow script
  */
class TensorflowLangScript extends DialectScript {

  private val logger = Logger.getLogger("com.valdarex.tempo.mine.cloud.script.lang.python.TensorflowLangScript")

  /**
   * Local workspace for this script id, set in runScript; it stays null until then.
   */
  private var directory: File = null
  private var outValues: util.Map[String, Object] = null
  private var outMetas: Map[String, Meta] = null

  //result data file path in hdfs
  private var predictionDataPath: String = null

  //tensorflow param
  private var tensorflowParam: TensorflowParam = null

  /**
    * get out port value
    *
    * @param outPorts data out port data
    * @return out data
    */
  override def getOutValues(outPorts: util.List[String]): util.Map[String, Object] = {
    val outs = new util.HashMap[String, Object]()
    val spark = SparkSession.builder().getOrCreate()

    // Names and types are read once here and captured by the row-parsing closure below.
    var outputFileds = tensorflowParam.getOutputFileds
    var outputFiledTypes = tensorflowParam.getOutputFiledTypes
    outPorts.foreach(port => {
      // Every requested port gets a dataset built from the same prediction file; a port gets no
      // entry when the path is null or missing on HDFS.
      if (predictionDataPath != null && HdfsUtil.pathIsExist(predictionDataPath)) {
        val spark = SparkSession.builder().getOrCreate()
        val retDf = spark.read.textFile(predictionDataPath)

        // Each line is split on commas; only the first two pieces are used, and a line with no
        // comma throws. The first character of the label and the last character of the prediction
        // are cut off, so "[3.0,2.0]" yields "3.0" and "2.0".
        val dd = retDf.rdd.map(x => {
          val retArray = x.split(",")
          val label = retArray(0)
          val predict = retArray(1)

          var labelAndPredict = new ArrayBuffer[Any]()

          var labelValue: Any = label.substring(1, label.length)
          var predictValue: Any = predict.substring(0, predict.length - 1)

          // Values are converted only when at least two types are given; any type name other than
          // INT, FLOAT or DOUBLE leaves the string as is.
          if (null != outputFiledTypes && outputFiledTypes.size() >= 2) {
            var labelType = outputFiledTypes.get(0)
            var predictType = outputFiledTypes.get(1)

            // INT goes through Double so "3.0" becomes 3, where a direct toInt would throw.
            if (labelType.equals("INT")) {
              labelValue =  labelValue.toString.toDouble.toInt
            } else if (labelType.equals("FLOAT")) {
              labelValue =  labelValue.toString.toFloat
            } else if (labelType.equals("DOUBLE")) {
              labelValue = labelValue.toString.toDouble
            }

            if (predictType.equals("INT")) {
              predictValue =  predictValue.toString.toDouble.toInt
            } else if (predictType.equals("FLOAT")) {
              predictValue = predictValue.toString.toFloat
            } else if (predictType.equals("DOUBLE")) {
              predictValue =  predictValue.toString.toDouble
            }
          }

          labelAndPredict.append(labelValue)
          labelAndPredict.append(predictValue)

          Row.fromSeq(labelAndPredict)
        })

        var fields = Seq[StructField]()

        // With no names, the two columns default to string columns label and prediction.
        if (null == outputFileds) {
          fields = fields :+ StructField("label", StringType, true)
          fields = fields :+ StructField("prediction", StringType, true)
        } else {
          if (null == outputFiledTypes) {
            // Names without types: up to two names are used and any shortfall is filled from the
            // defaults, so names ["y"] give columns y and prediction.
            outputFileds.take(2).foreach(x => {
              fields = fields :+ StructField(x, StringType, true)
            })
            Seq("label", "prediction").drop(fields.size).foreach(x => {
              fields = fields :+ StructField(x, StringType, true)
            })
          } else {
            // One field per name, typed by the type at the same position, so the type list must be
            // at least as long as the name list. Rows always hold two values, which must match
            // both the field count and the conversions above.
            var i = 0
            while (i < outputFileds.size()) {
              if (outputFiledTypes.get(i).equals("INT")) {
                fields = fields :+ StructField(outputFileds.get(i), IntegerType, true)
              } else if (outputFiledTypes.get(i).equals("FLOAT")) {
                fields = fields :+ StructField(outputFileds.get(i), FloatType, true)
              } else if (outputFiledTypes.get(i).equals("DOUBLE")) {
                fields = fields :+ StructField(outputFileds.get(i), DoubleType, true)
              } else {
                fields = fields :+ StructField(outputFileds.get(i), StringType, true)
              }
              i = i + 1
            }
          }
        }

        val schema = StructType(fields)
        val df = spark.createDataFrame(dd, schema)
        df.show()
        // The DataFrame is converted to the platform dataset type and stored under the port name.
        val mine = ScriptContext.toMineDataset(df)

        outs.put(port, mine)
      }
    })
    outs
  }

  /**
    * process the error of script running
    */
  override def runError(): Unit = {
    quit()
  }

  /**
    * quit script, clean data
    *
    * @return finish or not
    */
  override def quit(): Boolean = {
    // clean temp directory
    ScriptUtil.deleteFile(directory)
    logger.info(s"Current temp directory has been cleaned: $directory")
    // Returns false after cleaning up.
    false
  }

  /**
    * get the prepare of out data
    *
    * @return out ports
    */
  override def getOutMetas(): util.Map[String, Meta] = outMetas

  /**
    * process after run script
    */
  override def afterRun(): Unit = {}

  /**
    * process before run script
    */
  override def beforeRun(): Unit = {}

  def pythonError(stack: String): String = {
    logger.error(stack)
    val lines = stack.split("\n")
    var line: Int = -1
    var errmsg: String = ""
    for (i <- 0 until lines.size) if (lines(i).contains("Traceback (most recent call last):")) line = i
    if (line > -1) {
      var err = lines.takeRight(lines.size - line - 1).map(_.trim()).filter(!_.isEmpty)
      err = err.reverse
      errmsg = err(0)
      var i = 0
      var found = false
      while (i < err.size && !found) {
        if (err(i).contains("pythonscript_") && i - 1 >= 0) {
          errmsg = errmsg + "\n\t" + err(i - 1)
          found = true
        }
        i += 1
      }
    } else errmsg = stack
    errmsg
  }

  /**
   * Logs and throws; the Nothing type lets it stand in any expression.
   */
  def error(mess: String): Nothing = {
    logger.error(mess)
    throw new RuntimeException(mess)
  }

  /**
    * process before debug script
    */
  override def beforeDebug(): Unit = {}

  /**
    * run spark python script.
    */
  override def runScript(): Unit = {
    //create workspace, generate input data
    directory = new File(ScriptUtil.getPath(id))
    // mkdir creates only the last path level, so the parent from ScriptUtil.getPath must already
    // exist.
    if (!directory.exists())
      directory.mkdir()
    logger.info(s"Directory: $directory")

    var spark: SparkSession = null
    // In debug mode no session is created, and saveAsHdfs receives a null session.
    if (debug) {
      logger.info("Init local SparkSession null")
    } else {
      spark = ScriptContext.sparkSession(debug)
      logger.info("Init default SparkSession: SparkSession.builder().getOrCreate()")
    }

    // Training data goes in a subdirectory named by the script id, keeping runs with different ids
    // apart.
    var trainDataPath = tensorflowParam.getTraindataPath + File.separator + id

    // saveAsHdfs returns the written field names; they are stored in the param comma-joined, and
    // the param is passed to submitTask.
    val filedNames = ScriptContext.saveAsHdfs(trainDataPath, spark, inSchemas, inDatas, inPorts, inValues)

    tensorflowParam.setInDataHdfsPath(trainDataPath)

    tensorflowParam.setFiledNames(filedNames.mkString(","))

    val tensorFlowPy = new ArrayBuffer[String]()
    sources.foreach(e => tensorFlowPy += e)

    val separator = System.getProperty("line.separator")
    PluginsEnvUtils.getPythonHome
    // generate tensorflow script
    var sparkScript = tensorFlowPy.mkString(separator)

    // Each "#ID" is replaced by the id; the id is used as a regex replacement string, so any "$"
    // or "\" in it would be treated specially.
    sparkScript = sparkScript.replaceAll("#ID", id)

    ScriptUtil.save(sparkScript, s"$id${File.separator}tensorflowscript.py")

    //1、启动脚本到hdfs目录【可以直接将字符串到指定文件】
    //   py脚本路径
    val pyPath = s"${tensorflowParam.getUdfcodePath}${File.separator}${MD5.get(tensorflowParam.getModelName)}${File.separator}tensorflowscript.py"
    //2、模型描述路径
    val modelDescPath = s"${tensorflowParam.getUdfcodePath}${File.separator}${MD5.get(tensorflowParam.getModelName)}${File.separator}modeldesc.txt"

    //3、copy file
    HdfsUtil.copyString(sparkScript, pyPath)
    //4、构建modeldesc对象
    if (!tensorflowParam.isPredict) {
      // Training only: the model name and description are written as JSON beside the script, in
      // the directory keyed by the MD5 of the model name.
      val map = new util.HashMap[String, Object]()
      map.put("modelName", tensorflowParam.getModelName)
      map.put("modelDesc", tensorflowParam.getModelDesc)
      val descInfo = JSONObject.fromObject(map).toString
      HdfsUtil.copyString(descInfo, modelDescPath)
    }

    // Override mode deletes the local submit shell and Spark home so both are downloaded again
    // below.
    val tfOverrideMode = tensorflowParam.getTfOverrideMode
    val tfsubmitLocalPath = tensorflowParam.getShellSubmitPath
    val tensorflowSubmitShellPath = new File(tfsubmitLocalPath)
    val tensorflowLocalPath = tensorflowSubmitShellPath.getParentFile

    val tfSparkLocalPath = tensorflowParam.getSparkLocalHomePath
    val sparkLocalPath = new File(tfSparkLocalPath)

    // The shell's parent directory is created so the download has somewhere to land.
    if (!tensorflowLocalPath.exists()) {
      tensorflowLocalPath.mkdirs()
    }

    println("tfOverrideMode:"+tfOverrideMode)

    if (tfOverrideMode) {
      //删除文件
      if (tensorflowSubmitShellPath.exists()) {
        FileUtils.deleteQuietly(tensorflowSubmitShellPath)
      }
      if (sparkLocalPath.exists()) {
        FileUtils.deleteDirectory(sparkLocalPath) //可能是一个目录
      }
    }

    // Downloaded only when absent, so later runs reuse the local copy unless override mode deleted
    // it.
    if (!tensorflowSubmitShellPath.exists()) {
      HdfsUtil.downloadFileFromHdfs(tensorflowParam.getTfsubmitHdfsPath, tfsubmitLocalPath)
      tensorflowSubmitShellPath.setExecutable(true)
      tensorflowSubmitShellPath.setReadable(true)
      tensorflowSubmitShellPath.setWritable(true)
    }

    if (!sparkLocalPath.exists()) {
      // The archive is saved as the target path plus ".zip" and unzipped into the parent
      // directory. It must therefore unpack to a folder at the target path, whose bin directory
      // has to exist, because listFiles returns null for a missing directory.
      HdfsUtil.downloadFileFromHdfs(tensorflowParam.getSparkHdfsHomePath, tfSparkLocalPath + ".zip")
      //解压下载的文件
      ZipFileUtil.unzipFile(tfSparkLocalPath + ".zip", sparkLocalPath.getParent + File.separator)
      //授权权限
      val sparkSubmitDir = new File(tfSparkLocalPath + "/bin")
      val sparkSubmitFiles = sparkSubmitDir.listFiles()
      sparkSubmitFiles.foreach(f => {
        f.setExecutable(true)
        f.setReadable(true)
        f.setWritable(true)
      })
    }

    //run script
    predictionDataPath = TensorflowUtils.submitTask(pyPath, id, tensorflowParam)
  }

  /**
   * Must be called before runScript and getOutValues, which both dereference the param.
   */
  def setTensorflowParam(tensorflowParam: TensorflowParam): Unit = {
    this.tensorflowParam = tensorflowParam
  }
}
