/*
 * Turns user Scala source into a compiled jar and runs it against Spark inputs, so the
 * DialectScript framework can read the script's outputs and their metadata. beforeDebug fills a
 * template with the sources, compiles it with scalac or the classpath's compiler, and jars the
 * classes. It then stores the jar as Base64 in parameters, together with the jar name and the
 * class name. runScript either decodes that jar for a debug try-run, launching ScalaScriptStarter
 * in a separate JVM that writes output metadata to a file, or loads the class in this JVM through
 * runJar and keeps its outputs. getOutValues and getOutMetas read the state that these paths leave
 * behind.
 */
package com.valdarex.tempo.mine.cloud.script.lang.scala

import java.io.File

import com.valdarex.tempo.base.util.PluginsEnvUtils
import com.valdarex.tempo.mine.base.config.MinePathConstantsUtils
import com.valdarex.tempo.mine.base.utils.ScriptCommUtil
import com.valdarex.tempo.mine.cloud.script._
import com.valdarex.tempo.mine.cloud.script.lang.scala.ex.ScalaValidationException
import com.valdarex.tempo.mine.cloud.script.lang.scala.im.AbstractScalaScript
import com.valdarex.tempo.mine.operator.datameta.{Meta, Model}
import org.apache.log4j.Logger
import org.apache.spark.sql.{DataFrame, SparkSession}

import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer

/**
  * Scala脚本运行工具类
  *
  */
class ScalaLangScriptCmd extends DialectScript {
  private    val logger:    Logger             = Logger.getLogger("com.valdarex.tempo.mine.cloud.script.lang.scala.ScalaLangScript")
  /**
   * Per-id working directory set by beforeDebug; compile and jar start their processes in it, and
   * quit deletes it.
   */
  private    var directory: File               = null
  /**
   * Port-to-value map filled only by runJar; getOutValues and the non-debug branch of getOutMetas
   * read it.
   */
  private    var outValues                     = null.asInstanceOf[java.util.Map[String, Object]]
  /**
   * Metadata returned by getOutMetas in debug mode: parsed from the child JVM's out meta file, or
   * empty when the try-run is skipped.
   */
  private    var outMetas                      = null.asInstanceOf[Map[String, Meta]]
  /**
    * @inheritdoc
    * 获取输出端口的数据
    */
  override   def getOutValues(outPorts: java.util.List[String]): java.util.Map[String, Object] = {
    val outs = new java.util.HashMap[String, Object]
    // Gets or creates the SparkSession before any conversion; the returned session is not kept.
    SparkSession.builder().getOrCreate()
    // DataFrames are converted with ScriptContext.toMineDataset and Models pass through; anything
    // else, including a port absent from outValues, is stored as null.
    outPorts.foreach { port =>
      outValues.get(port) match {
        case df: DataFrame =>
          outs.put(port, ScriptContext.toMineDataset(df))
        case model: Model =>
          outs.put(port, model)
        case _ => outs.put(port, null)
      }
    }
    outs
  }
  /**
  * 清理临时文件
  */
  override def quit(): Boolean = {
    ScriptCommUtil.deleteFile(directory)
    false
  }
  /**
    * @inheritdoc
    * 获取输出节点元数据
    */
  override   def getOutMetas(): java.util.Map[String, Meta]       = {
    val metas = new java.util.HashMap[String, Meta]()
    if(outValues!=null && outValues.size>0){
      // Only DataFrame outputs get metadata; Models and other values are left out of the map.
      outValues.map {
        case (port, v) =>
          v match {
            case d: DataFrame =>
              val m = ScriptContext.meta(d)
              metas.put(port, m)
            case _ =>
          }
      }
    }
    // In this instance the debug branches of runScript set only outMetas and not outValues, so
    // debug reads metadata from there.
    if (debug) outMetas
    else       metas
  }
  /**
    * @inheritdoc 待实现
    * 脚本运行错误回调方法
    */
  override def runError(): Unit = {  }
  /**
    * @inheritdoc
    * 生成jar包并编码成Base64
    */
  override def beforeDebug(): Unit = {
    val separator = System.getProperty("line.separator")
    System.getProperty("path.separator")
    var sparkScript = ScriptUtil.getResource("scala/SparkScript.scala.tpl")
    val source = this.sources.mkString(separator)
    // With id "42", the template gets #ID and #source substituted, the class is named
    // SparkScriptUuid42, and it is saved as 42/SparkScriptUuid42.scala.
    sparkScript = sparkScript.replaceAll("#ID", this.id).replace("#source", source)
    val clazz = "SparkScriptUuid"+this.id
    val path = ScriptUtil.save(sparkScript, this.id+File.separator+clazz +".scala")
    // Must be set before compile and jar, which run their processes in this directory.
    this.directory = new File(ScriptCommUtil.getPath(id))
    logger.info("Directory: " + directory)
    val compileRs = this.compile(path)
    // Exit code 0 means success; any other code aborts through error with the process output, and
    // a failed compile skips the jar step.
    if (compileRs._1 == 0) {
      val jarRs = this.jar()
      if (jarRs._1 == 0){
        val jarFile = ScriptUtil.getPath(this.id+File.separator+jarRs._3)
        val code = ScriptCommUtil.encodeBase64File(jarFile)
        // runScript reads these back: name to rebuild the jar path, binary to decode it, and clazz
        // as the class to run.
        this.parameters.put("name", jarRs._3)
        this.parameters.put("binary", code)
        this.parameters.put("clazz", clazz)
      }
      else {
        error(jarRs._2)
      }
    }
    else {
      error(compileRs._2)
    }
  }
  /**
    * @inheritdoc
    * 解码jar包并运行脚本
    */
  override def runScript():Unit = {
    val code = this.parameters.get("binary").toString
    val name = this.parameters.get("name").toString
    val clazz = this.parameters.get("clazz").toString
    // An absent tryrun defaults to true; a stored value is parsed from its string form, so "false"
    // skips the child run.
    val tryrun = this.parameters.getOrElse("tryrun",true).toString.toBoolean
    if (this.debug && tryrun) {
      val jarFile = ScriptUtil.getPath(this.id+File.separator+name)
      val file = new File(jarFile)
      // Any earlier jar is removed and the parent directory created before the Base64 is decoded
      // back into the jar file.
      if (file.exists()) file.delete()
      if (!file.getParentFile.exists()) file.getParentFile.mkdir()
      ScriptCommUtil.decodeBase64File(code, jarFile)

      val mainClass = ""
      val javaHome = MinePathConstantsUtils.getJava_home
      val lib = MinePathConstantsUtils.getClasspath_lib_home

      val sparkHome = MinePathConstantsUtils.getSpark_home
      var customPath = sparkHome + File.separator + "tempo" + File.separator + "customjars" + File.separator + "*"
      val cmd = new ArrayBuffer[String]()
      var javaCmd = javaHome
      if (!javaHome.endsWith(File.separator)) {
        javaCmd = javaCmd + File.separator
      }
      javaCmd = javaCmd + ("bin" + File.separator + "java")

      var classPath = lib + File.pathSeparator + jarFile
      if (!lib.endsWith("*")) {
        classPath       =  lib + File.separator + "*" + File.pathSeparator + jarFile
      }
      classPath         = classPath + (File.pathSeparator + customPath) + File.pathSeparator + System.getProperty("java.class.path")

      val inMetaFile    = ScriptUtil.getPath(this.id+File.separator+"inMeta.data")
      val outMetaFile   = ScriptUtil.getPath(this.id+File.separator+"outMeta.data")
      // The input metadata goes to inMeta.data for ScalaScriptStarter, which writes the outputs'
      // metadata to outMeta.data, read back below.
      ScriptUtil.save(this.metaContent, new File(inMetaFile))
      println( this.metaContent )

      cmd += javaCmd
      cmd += "-server"
      cmd += "-Dfile.encoding=utf-8"
      cmd += "-Xmx2g"
      cmd ++= org.apache.spark.launcher.JavaModuleOptions.defaultModuleOptions().split(" ")
      cmd += "-cp"
      cmd += classPath

      // Arguments follow ScalaScriptStarter.main: class name, input metadata file, output metadata
      // file.
      cmd += "com.valdarex.tempo.mine.cloud.script.lang.scala.ScalaScriptStarter"
      cmd += clazz
      cmd += inMetaFile
      cmd += outMetaFile
      println(cmd.mkString(" "))
      val process = ProcessUtil.newProcess(cmd, directory)

      val r = ProcessUtil.waitFor(process)
      // A nonzero exit turns the exception lines of the child's output into a
      // ScalaValidationException.
      if (r._1 != 0) {
        println(r._2)
        val message = matchExeception(r._2)
        throw new ScalaValidationException(message)
      }
      val out = ScriptUtil.read(outMetaFile)
      println(out)
      val metas = MetaProducer.formatMeta(out)
      outMetas = metas.toMap
    }
    else
      // Debug without a try-run records empty metadata; outside debug, the compiled class runs in
      // this JVM.
      if (debug) {
        outMetas = Map[String, Meta]()
        logger.info("The Scala code doesn't try to run anyway.")
      }
      else runJar("", clazz)
  }
  /**
   * Keeps only exception headers and the "\tat" lines directly after them. For "Exception in
   * thread ... X", "\tat a", "Caused by: Y", "\tat b", the result is the first two lines, because
   * "Caused by" ends the run and "\tat b" is dropped.
   */
  def matchExeception(message: String): String = {
    val arr = message.split("\n")
    var mark = false
    val stack = new ArrayBuffer[String]()
    for(line <- arr) {
      if (line.startsWith("Exception in thread")) {
        mark = true
        stack += (line)
      }
      else if (mark && line.startsWith("\tat")) stack += (line)
      else mark = false
    }
    stack.mkString("\n")
  }
  def runJar(jarFile: String, className: String): Unit = {
    println(Thread.currentThread().getContextClassLoader)

    val loader = Thread.currentThread().getContextClassLoader
    // The class is loaded by name from the context class loader and must extend
    // AbstractScalaScript.
    var _class = loader.loadClass(className)

    var clazz = _class.newInstance().asInstanceOf[AbstractScalaScript]
    val spark = ScriptContext.sparkSession(debug)
    println((inSchemas, inDatas, inPorts, inValues))
    // Inputs become DataFrames and are handed to the script; custom runs the user code, and its
    // output map becomes outValues.
    val inOuts = ScriptContext.toDF(spark, inSchemas, inDatas, inPorts, inValues)
    clazz.setInPortValue(inOuts)
    clazz.custom()
    val outs = clazz.getOutValues()
    outValues = outs
    clazz = null
    _class = null
  }
  override def beforeRun(): Unit = {  }
  override def afterRun(): Unit = {  }

  def compile(path: String):(Int, String)={
    val classpath = Thread.currentThread.getContextClassLoader.getResource("").getPath
    val ps = System.getProperty("path.separator")
    logger.info(path+","+classpath)
    val scalaHome = PluginsEnvUtils.getScalaHome()
    val compileCmd=new ArrayBuffer[String]()
    val os = System.getProperty("os.name").toLowerCase
    val classes = new File(ScriptUtil.getPath(this.id+File.separator+"classes"))
    if (scalaHome == null || scalaHome.trim.isEmpty) {
      // without a Scala installation: the compiler of this classpath (scala-compiler), in a child JVM
      compileCmd ++= Seq(MinePathConstantsUtils.getJava_home + "/bin/java", "-cp", System.getProperty("java.class.path"), "scala.tools.nsc.Main")
    } else if(os.startsWith("window")){
      // Windows needs the batch launcher; other systems use the shell script.
      compileCmd += (scalaHome + "/bin/scalac.bat")
    }else{
      compileCmd += (scalaHome + "/bin/scalac")
    }
    val sparkHome = MinePathConstantsUtils.getSpark_home
    var customPath = sparkHome + File.separator + "tempo" + File.separator + "customjars" + File.separator + "*"
    compileCmd += ("-encoding")
    compileCmd += ("utf-8")
    compileCmd += ("-classpath")
    compileCmd += ("." + ps + classpath + "../lib" + File.separator + "*" + ps + customPath + ps + System.getProperty("java.class.path"))
    compileCmd += ("-d")
    compileCmd += (classes.getAbsolutePath)
    compileCmd += (path)
    logger.info(compileCmd.mkString(" "))
    // The output directory is created before scalac writes into it through -d.
    classes.mkdir()
    val compileProcess = ProcessUtil.newProcess(compileCmd,this.directory)
    ProcessUtil.waitFor(compileProcess)
  }

  def jar():(Int, String, String) = {
    val javaHome         = MinePathConstantsUtils.getJava_home
    val os               = System.getProperty("os.name").toLowerCase()
    val jarCmd           = new ArrayBuffer[String]()
    val classes          = new File(ScriptUtil.getPath(this.id+File.separator+"classes"))
    val jarFile          = "SparkScriptUuid" + this.id+".jar"
    if (os.startsWith("window")) jarCmd += javaHome + "/bin/jar.exe"
    else
      jarCmd += (javaHome + "/bin/jar")
    // "cvf" with "-C classes ." packs the contents of the classes directory at the jar root; the
    // relative jar name puts the jar in the working directory.
    jarCmd    += ("cvf")
    jarCmd    += (jarFile)
    jarCmd    += ("-C")
    jarCmd    += (classes.getAbsolutePath)
    jarCmd    += (".")
    logger.info(jarCmd.mkString(" "))
    val jarProcess = ProcessUtil.newProcess(jarCmd,this.directory)
    val rs = ProcessUtil.waitFor(jarProcess)
    (rs._1, rs._2, jarFile)
  }

  /**
   * Logs and then throws, so beforeDebug stops at the first failed step.
   */
  def error(mess: String): Nothing = {
    logger.error(mess)
    throw new RuntimeException(mess)
  }

}
