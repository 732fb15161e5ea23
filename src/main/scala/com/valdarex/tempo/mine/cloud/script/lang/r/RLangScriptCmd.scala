/*
 * Runs user R code as an external Rscript process and turns its output files into datasets.
 * runScript must come first: it creates a working directory for the script id, writes the inputs
 * there as CSV, fills the bundled template with the sources and parameters, runs Rscript, and then
 * loads output.meta into outMetas and insight.data into insight. getOutValues later reads one CSV
 * file per output port from that same directory and shapes it with the port's meta.
 */
package com.valdarex.tempo.mine.cloud.script.lang.r

import java.io.File

import scala.collection.JavaConversions.{asScalaBuffer, bufferAsJavaList, mapAsScalaMap}
import scala.collection.mutable.ArrayBuffer

import org.apache.log4j.Logger
import org.apache.spark.sql.SparkSession

import com.valdarex.tempo.base.util.PluginsEnvUtils
import com.valdarex.tempo.mine.cloud.script.{DialectScript, MetaProducer, ProcessUtil, ScriptContext, ScriptUtil}
import com.valdarex.tempo.mine.cloud.script.lang.python.ex.PythonScriptException
import com.valdarex.tempo.mine.operator.datameta.Meta

/**
  * Deal with the Rcmd script
  */
class RLangScriptCmd extends DialectScript {
  /**
    *Get log objects
    */
  private val logger: Logger = Logger.getLogger("com.valdarex.tempo.mine.cloud.script.lang.r.RLangScriptCmd")
  /**
   * Set by runScript; getOutValues resolves every port file against it.
   */
  private var directory: File = _
  private var outValues: java.util.Map[String,Object] = _
  /**
   * Stays null until runScript finds output.meta; a port with no entry here gets a null value.
   */
  private var outMetas: Map[String,Meta] = _

  /**
    * Get output
    * @param outPorts Output port name
    * @return Mapping of port names to data object
    */
  override def getOutValues(outPorts: java.util.List[String]): java.util.Map[String, Object] = {
    val outs=new java.util.HashMap[String,Object]()
    val spark = SparkSession.builder.getOrCreate
    // For port "out1", the file read is out1.outdata in the working directory.
    outPorts.foreach{port=>
      val f = new File(directory,port+".outdata")
      val meta: Meta = if (outMetas == null) null else outMetas.getOrElse(port,null)
      val extraMeta = getExtraMeta(port)
      var dataset: org.apache.spark.sql.Dataset[org.apache.spark.sql.Row]=null
      if(f.exists()) {
        logger.info("The file from r script is:" + f.getAbsolutePath)
        val df = ScriptContext.readFromCsv(f, spark, meta, extraMeta)
        dataset = df
      } else {
        logger.info("Out port data file isn't exists: " + f.getAbsolutePath)
      }
      // A port is left null when either its file or its meta is absent, even if the file exists.
      if (dataset==null || meta == null) {
        outs.put(port,null)
      } else {
        dataset.printSchema()
        dataset.show(10)
        val _mine = ScriptContext.toMineDataset(dataset)
        outs.put(port, _mine)
      }
    }
    outs
  }

  override def quit(): Boolean = {
    false
  }

  /**
   * The metas parsed by runScript are kept private in outMetas and are not returned here.
   */
  override def getOutMetas(): java.util.Map[String, Meta] = {
    null
  }

  /**
    * run error
    */
  override def runError(): Unit={

  }

  /**
    * After run
    */
  override def afterRun(): Unit={

  }

  /**
    * Before debug
    */
  override def beforeDebug(): Unit={

  }

  /**
    * run scripts
    */
  override def runScript(): Unit={
    directory = new File(ScriptUtil.getPath(id))
    if(!directory.exists()) {
      directory.mkdir()
    }
    logger.info("Directory: " + directory)
    var spark:SparkSession=null
    // In debug mode no session is created, so saveAsCsv receives null.
    if(debug){
      logger.info("Init local SparkSession null" )
    }else{
      spark = ScriptContext.sparkSession(debug)
      logger.info("Init default SparkSession: SparkSession.builder().getOrCreate()")
    }
    // Inputs must be written before the process starts, because the R script reads them from this
    // directory.
    ScriptContext.saveAsCsv(id, spark, inSchemas, inDatas, inPorts, inValues)
    val lines = ScriptUtil.getResource("r/RScript.R")
    val separator = System.getProperty("line.separator")
    val rHome:String=PluginsEnvUtils.getRHome

    // The template's @source marker becomes the source lines joined by the platform line
    // separator, and process then substitutes the parameters.
    var sparkScript = lines.replace("@source", sources.mkString(separator))
    sparkScript = this.process(sparkScript, parameters)
    val clazz = "rscript_" + id
    val path = ScriptUtil.save(sparkScript, id + File.separator + clazz + ".R")

    val cmd = new ArrayBuffer[String]
    // error throws, so a missing R home stops the run before any argument is added.
    if(rHome == null) {
     error("`R_HOME` is not found.")
    } else {
      cmd += rHome + File.separator+"bin"+File.separator+"Rscript"
    }
    // Argument order is encoding, script path, directory, input count, then port names; two inputs
    // a and b give "Rscript --encoding=UTF-8 <path> <dir> 2 a b".
    cmd += "--encoding=UTF-8"
    cmd += path
    cmd += directory.getAbsolutePath
    cmd += inPorts.size.toString

    inPorts.foreach{ x=>
      cmd += x
    }
    logger.info("CMD: " + cmd.mkString(" "))
    val rProcess = ProcessUtil.newProcess(cmd, directory)
    val r = ProcessUtil.waitFor(rProcess)
    // The first element is the exit code and the second is the error text, which is thrown.
    if (r._1 != 0) {
      val errMsg = r._2
      throw new PythonScriptException(errMsg)
    }
    val meta = new File(directory, "output.meta")
    if(meta.exists()) {
      var out = ScriptUtil.read(meta.getAbsolutePath)
      // turn \\uXXXX escapes written by the R script back into characters
      val pt ="""\\u([0-9a-f]{4})""".r
      for (s <- pt.findAllIn(out)){
        val pt(code)=s
        val v = Integer.parseInt(code, 16).asInstanceOf[Char]
        out = out.replace("\\u" + code, v.toString)
      }
      // Text that does not start with "{" or is shorter than five characters is treated as an
      // empty object.
      if (!out.startsWith("{") || out.length < 5) {
        out = "{}"
      }
      val metas=MetaProducer.formatMeta(out)
      outMetas = metas.toMap
    }
    val insightFile=new File(directory,"insight.data")
    println(insightFile)
    if(insightFile.exists()){
      insight=ScriptUtil.read(insightFile.getAbsolutePath)
    }

  }
  /**
   * The Nothing return type lets this call stand in any branch.
   */
  def error(mess:String):Nothing={
    throw new RuntimeException(mess)
  }

  /**
    * Before running
    */
  override def beforeRun(): Unit={

  }
}
