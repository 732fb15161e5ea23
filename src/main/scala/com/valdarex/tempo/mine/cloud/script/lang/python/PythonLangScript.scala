/*
 * Runs a user Python script as an external process and turns the files it writes back into
 * datasets. runScript writes the inputs as CSV into a working directory for this id, inserts the
 * user source lines into a template, saves the result and launches Python with that directory and
 * the input port names as arguments. After a zero exit it loads output.meta into outMetas and
 * insight.data into insight. getOutValues then reads one .outdata file per port from the same
 * directory, using those metas. quit deletes the directory, so it has to run after getOutValues.
 */
package com.valdarex.tempo.mine.cloud.script.lang.python

import java.io.File
import java.util

import com.valdarex.tempo.base.util.PluginsEnvUtils
import com.valdarex.tempo.mine.cloud.script.{DialectScript, MetaProducer, ProcessUtil, ScriptContext, ScriptUtil}
import com.valdarex.tempo.mine.cloud.script.lang.python.ex.PythonScriptException
import com.valdarex.tempo.mine.operator.datameta.Meta
import org.apache.commons.lang3.StringUtils
import org.apache.log4j.Logger
import org.apache.spark.sql.{Dataset, Row, SparkSession}

import scala.collection.JavaConversions._

class PythonLangScript extends DialectScript {
  private val logger = Logger.getLogger("com.valdarex.tempo.mine.cloud.script.lang.python.PythonLangScript")

  /**
   * Assigned in runScript; getOutValues, quit and runError all read it, so they depend on
   * runScript having run first.
   */
  private var directory:File = _

  private var outValues:util.Map[String, Object] = _
  /**
   * Port name to Meta; it is set only when output.meta exists, and otherwise stays null.
   */
  private var outMetas:Map[String, Meta] = _

  override def getOutValues(outPorts:util.List[String]): util.Map[String, Object] = {
    val outs = new util.HashMap[String, Object]
    val spark = SparkSession.builder().getOrCreate()
    outPorts.foreach(port => {
      val f = new File(directory, port + ".outdata")
      val meta = if(outMetas == null) null else outMetas.getOrElse(port, null)
      val extraMeta = getExtraMeta(port)
      var dataset:Dataset[Row] = null
      if(f.exists()){
        logger.info("The file from python script   is:" + f.getAbsolutePath)
        val df = ScriptContext.readFromCsv(f, spark, meta, extraMeta)
        dataset = df
      }else{
        logger.error("Out port data file isn't exists: "+f.getAbsolutePath)
      }

      // A port needs both a data file and a meta; otherwise it is still added with a null value,
      // so every requested port appears as a key in the result.
      if(dataset != null && meta != null){
        dataset.printSchema()
        dataset.show(10)
        val mine = ScriptContext.toMineDataset(dataset)
        outs.put(port, mine)
      }else{
        logger.error("Out port value is null: "+port)
        outs.put(port, null)
      }
    })
    outs
  }

  override def quit(): Boolean = {
    ScriptUtil.deleteFile(directory)
    logger.info("Current temp directory has been cleaned: "+directory)
    false
  }

  override def getOutMetas(): util.Map[String, Meta] = outMetas

  override def runError(): Unit = {
    quit()
  }

  override def afterRun(): Unit = {

  }

  override def beforeDebug(): Unit = {

  }

  override def runScript(): Unit = {
    directory = new File(ScriptUtil.getPath(id))
    // 执行脚本文件夹生成
    if(!directory.exists()) directory.mkdir()
    logger.info("Directory: "+directory)

    // 这个是拿 spark  session
    var spark:SparkSession = null
    // In debug mode spark is left null and is passed as null to saveAsCsv.
    if(debug){
      logger.info("Init local SparkSession null")
    }else{
      spark = ScriptContext.sparkSession(debug)
      logger.info("Init default SparkSession: SparkSession.builder().getOrCreate()")
    }

    //saveAsCsv  data 输出
    ScriptContext.saveAsCsv(id, spark, inSchemas, inDatas, inPorts, inValues)

    val lines = ScriptUtil.getLineResource("python/PythonScript.py")

    val py = scala.collection.mutable.ArrayBuffer[String]()
    lines.foreach(line => {
      py += line
      // Each user source line goes in right after the marker line, indented by four spaces to sit
      // inside the surrounding Python block.
      if(line.contains("@source@")){
        sources.foreach(x => py += ("    " + x))
      }
    })

    val separator = System.getProperty("line.separator")

    val pythonHome = PluginsEnvUtils.getPythonHome

    val osName = System.getProperty("os.name")
    // 得到  操作系统 名称
    var suffix = ""
    if(StringUtils.startsWith(osName, "Window")){
      suffix = ".exe"
    }

    var sparkScript = py.mkString(separator)
    sparkScript = sparkScript.replaceAll("""#ID""", id)
    sparkScript = process(sparkScript, parameters)

    val clazz = "pythonscript_" + id
    //在本地生成一份code

    val path = ScriptUtil.save(sparkScript, id + File.separator + clazz + ".py")

    val cmd = scala.collection.mutable.ArrayBuffer[String]()
    // The interpreter is looked up in this order: PYTHON_HOME/bin/python, then PYTHON_HOME/python,
    // then plain python from the PATH. On Windows ".exe" is appended, so a home of C:\py first
    // tries C:\py\bin\python.exe.
    if(pythonHome == null){
      cmd += "python"
    }else{
      logger.info("Find `PYTHON_HOME` variable: "+pythonHome+", OS: "+osName)

      var pycmd = pythonHome + File.separator +
        "bin" + File.separator + "python" + suffix
      var cmdFile = new File(pycmd)

      if(cmdFile.exists()){
        cmd += pycmd
      }else{
        logger.warn("Not found python command: "+pycmd)

        pycmd = pythonHome + File.separator + "python" + suffix
        cmdFile = new File(pycmd)
        if(cmdFile.exists()){
          cmd += pycmd
        }else{
          logger.warn("Not found python command: "+pycmd+", use default: python")
          cmd += "python"
        }
      }
    }

    // The script receives the working directory, the number of input ports and then each port
    // name, for example "script.py /tmp/7 2 in1 in2".
    cmd += path
    cmd += directory.getAbsolutePath
    cmd += inPorts.size().toString
    inPorts.foreach(cmd += _)

    logger.info("CMD: "+cmd.mkString(" "))

    val pythonProcess = ProcessUtil.newProcess(
      bufferAsJavaList(cmd), directory,
      true)

    val r = ProcessUtil.waitFor(pythonProcess)

    // On a nonzero exit the captured output becomes a short message, and no metas or insight are
    // read.
    if(r._1 != 0){
      val errMsg = pythonError(r._2)

      throw new PythonScriptException(errMsg)
    }

    val metaFile = new File(directory,"output.meta")
    if(metaFile.exists()){
      var out = ScriptUtil.read(metaFile.getAbsolutePath)

      // decode the unicode escapes written by the python script
      val pt = """\\u([0-9a-f]{4})""".r
      pt.findAllIn( out ) foreach {
        case pt(code) =>{
          val v = Integer.parseInt(code, 16).asInstanceOf[Char]
          out = out.replace("\\u"+code, v.toString)
        }
        case _ =>
      }
      //如果没有从文件中获取信息，创建一个空的
      if(!out.startsWith("{") || out.length < 5){
        out = "{}"
      }
      //出来的结果是java的map
      val metas = MetaProducer.formatMeta(out)
      outMetas = metas.toMap
    }
    val insightFile = new File(directory,"insight.data")
    println(insightFile)
    if(insightFile.exists()){
      insight=ScriptUtil.read(insightFile.getAbsolutePath)
    }
  }

  /**
   * Keeps the lines after the last Traceback header, trimmed, with empty lines removed and the
   * order reversed, so err(0) is the final exception line. It then adds the line that comes just
   * before the first frame naming the generated pythonscript_ file. For "File
   * pythonscript_7.py..., x = 1/0, ZeroDivisionError: division by zero" the result is
   * "ZeroDivisionError: division by zero\n\tx = 1/0". If there is no traceback, the whole stack is
   * returned.
   */
  def pythonError(stack:String):String = {
    logger.error(stack)
    val lines = stack.split("\n")

    var line: Int = -1
    var errmsg = ""
    for(i <- 0 to lines.length - 1){
      val x = lines(i)
      if(x.contains("Traceback (most recent call last):")){
        line = i
      }
    }
    if(line > -1){
      val err = lines.takeRight(lines.length - line - 1)
        .map(_.trim)
        .filter(!_.isEmpty)
        .reverse

      errmsg = err(0)
      var i = 0

      var done = false
      while(i < err.length && !done){
        if(err(i).contains("pythonscript_")){
          if(i - 1 >= 0){
            errmsg += ("\n\t" + err(i - 1))
            done = true
          }
        }

        i += 1
      }
    }else{
      errmsg = stack
    }

    errmsg
  }

  /**
   * Logs the message and throws; its Nothing type lets it be used where any value is expected.
   */
  def error(mess:String):Nothing = {
    logger.error(mess)
    throw new RuntimeException(mess)
  }

  override def beforeRun(): Unit = {

  }
}
