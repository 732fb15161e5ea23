/*
 * JavaLangCodeCmd turns user Java source lines into a Spark script class, compiles it with javac,
 * packs it with jar, and stores the jar as Base64 in parameters together with its file name and
 * class name. runScript has three paths. A debug try-run writes the jar back to disk and launches
 * a separate JVM through JavaLangCodeStarter, then reads the output metas from a file. A debug run
 * without tryrun returns no metas. A normal run loads the class in-process and keeps its out
 * values. getOutMetas and getOutValues read the state that runScript leaves behind, and quit
 * deletes the working directory set in beforeDebug.
 */
package com.valdarex.tempo.mine.cloud.script.lang.java

import java.io.File

import com.valdarex.tempo.mine.cloud.script.lang.java.ex.JavaValidateException
import com.valdarex.tempo.mine.cloud.script.lang.java.im.AbstractJavaCodeScript
import com.valdarex.tempo.mine.cloud.script.{DialectScript, MetaProducer, ProcessUtil, ScriptContext, ScriptUtil}
import com.valdarex.tempo.mine.operator.datameta.{Meta, MineDataSet, Model}
import org.apache.commons.lang3.StringUtils
import org.apache.log4j.Logger
import org.apache.spark.sql.{Dataset, Row, SparkSession}

import scala.collection.mutable.ArrayBuffer
import com.valdarex.tempo.mine.base.utils.ScriptCommUtil
import com.valdarex.tempo.mine.base.config.MinePathConstantsUtils

/**
  * java代码执行，生成jar，执行jar
  *
  */
class JavaLangCodeCmd extends DialectScript{

  private val logger=Logger.getLogger("com.valdarex.tempo.mine.cloud.script.lang.java.JavaLangCodeCmd")

  /**
   * Working directory for this id, set in beforeDebug; javac, jar and the debug child process all
   * run in it, and quit deletes it.
   */
  private var directory: File = null

  /**
   * Port-to-value map returned by the script's getOutValues; only runJar fills it, so it stays
   * null after a debug run in this JVM.
   */
  private var outValues: java.util.Map[String, Object] = null

  /**
   * Metas parsed from the child JVM's output file; only debug runs set it, and getOutMetas returns
   * it whenever debug is set.
   */
  private var outMetas: Map[String, Meta] = null

  override def beforeRun(): Unit = {}

  override def beforeDebug(): Unit = {
    import scala.collection.JavaConversions._
    val separator = System.getProperty("line.separator")
    val splitChar = System.getProperty("path.separator")
    // The template's #import, #source and #ID placeholders are replaced below; import lines are
    // pulled out so they land at the top of the generated file, ahead of the other source lines.
    var sparkScript = ScriptUtil.getResource("java/SparkScript.java.tpl")
    //提取import 语句
    val imports= sources.filter(_.startsWith("import "))
    val allsources= sources.filter(!_.startsWith("import "))

    sparkScript=sparkScript.replace("#import",imports.mkString(separator))
    sparkScript=sparkScript.replace("#source",allsources.mkString(separator))
    sparkScript=sparkScript.replaceAll("#ID",id)

    // runJar later loads this exact name from parameters, so it must match the class that the
    // template declares after #ID is replaced.
    val clazz="SparkScriptUuid"+id

    val path=ScriptUtil.save(sparkScript, s"$id${File.separator}$clazz.java")
    directory=new File(ScriptCommUtil.getPath(id))
    logger.info("Directory: "+directory)

    //编译
    val compileRs=compile(path)
    // Every external step returns its exit code first; any nonzero code goes to error, which logs
    // and throws, so a failed compile never reaches jar.
    if(compileRs._1==0){
      //打包
      val jarRs=jar()
      if(jarRs._1==0) {
        val jarFile = ScriptUtil.getPath(s"$id${File.separator}${jarRs._3}")
        // The jar is carried as Base64 in parameters, so runScript can rebuild the file from
        // parameters alone.
        val code = ScriptCommUtil.encodeBase64File(jarFile)
        parameters.put("name", jarRs._3)
        parameters.put("binary", code)
        parameters.put("clazz", clazz)
      }else{
        error(jarRs._2)
      }
    }else{
      error(compileRs._2)
    }
  }

  override def runScript(): Unit = {
    import scala.collection.JavaConversions._
    val code = parameters.get("binary").toString
    val name = parameters.get("name").toString
    val clazz = parameters.get("clazz").toString

    // Without a tryrun parameter, debug runs do try the code.
    val tryrun=parameters.getOrElse("tryrun", true).toString.toBoolean

    if (debug && tryrun) {
      // 调起外部的Process，并监控执行状态，返回执行结果
      val jarFile = ScriptUtil.getPath(s"$id${File.separator}$name")

      val file = new File(jarFile)
      // A stale jar is removed before decoding; mkdir creates only the last missing directory
      // level.
      if (file.exists()) file.delete()
      if (!file.getParentFile.exists()) file.getParentFile.mkdir()

      ScriptCommUtil.decodeBase64File(code, jarFile)
      val mainClass = ""

      val lib = MinePathConstantsUtils.getClasspath_lib_home
      val sparkHome = MinePathConstantsUtils.getSpark_home
      val customPath=sparkHome+File.separator+"tempo"+File.separator+"customjars"+File.separator+"*"

      val cmd = ArrayBuffer[String]()
      var javaCmd = javaHome
      if (!javaHome.endsWith(File.separator)) javaCmd += File.separator
      javaCmd += "bin" + File.separator + "java"
      // Class path order is lib jars, the decoded script jar, the custom jars, then this JVM's own
      // class path.
      val classPath = lib + File.separator + "*" + File.pathSeparator + jarFile + File.pathSeparator + customPath + File.pathSeparator + System.getProperty("java.class.path")

      // 序列化input meta 和接受 output meta
      val inMetaFile = ScriptUtil.getPath(s"$id${File.separator}inMeta.data")
      val outMetaFile = ScriptUtil.getPath(s"$id${File.separator}outMeta.data")
      // The child reads this file as its second argument and writes outMetaFile as its third.
      ScriptUtil.save(metaContent, new File(inMetaFile))
      println(metaContent)
      cmd.append(javaCmd)
      cmd.append("-server")
      cmd.append("-Dfile.encoding=utf-8")
      cmd.append("-Xmx2g")
      cmd.appendAll(org.apache.spark.launcher.JavaModuleOptions.defaultModuleOptions().split(" "))
      cmd.append("-cp")
      cmd.append(classPath)
      // The starter expects clazz, inMetaFile and outMetaFile as args(0), args(1) and args(2), in
      // that order.
      cmd.append("com.valdarex.tempo.mine.cloud.script.lang.java.JavaLangCodeStarter")
      cmd.append(clazz)
      cmd.append(inMetaFile)
      cmd.append(outMetaFile)

      println(cmd.mkString(" "))

      val process = ProcessUtil.newProcess(cmd, directory)
      val r = ProcessUtil.waitFor(process)

      if (r._1 != 0) {
        println(r._2)
        // Only the uncaught-exception stack is kept from the child's output for the thrown
        // message.
        val message=matchExeception(r._2)
        throw new JavaValidateException(message)
      }

      val out = ScriptUtil.read(outMetaFile)
      println(out)

      val metas = MetaProducer.formatMeta(out)

      outMetas = metas.toMap

    } else if (debug) {
      outMetas = Map[String, Meta]()
      logger.info("The Java code doesn't try to run anyway.")
    } else {
      // Outside debug the class is loaded in this JVM, so it must already be reachable from the
      // context class loader.
      runJar("",clazz)
    }

  }



  /**
    * 匹配异常
    */
  def matchExeception(message:String):String={
    val arr=message.split("\n")
    var mark=false
    val stack=ArrayBuffer[String]()
    arr.foreach { line =>
      if(line.startsWith("Exception in thread")){
        mark=true
        stack.append(line)
      }else if(mark  && line.startsWith("\tat")){
        stack.append(line)
      }else{
        mark=false
      }
    }
    stack.mkString("\n")
  }
  /**
    * 跑Jar
    *
    */
  def runJar(jarFile: String, className: String): Unit = {

    //多次装载器
    println(Thread.currentThread().getContextClassLoader)

    var loader = Thread.currentThread().getContextClassLoader
    var scriptClass = loader.loadClass(className)
    // The class needs a public no-argument constructor and must extend AbstractJavaCodeScript, or
    // the cast throws.
    var clazz = scriptClass.newInstance().asInstanceOf[AbstractJavaCodeScript]
    val spark=ScriptContext.sparkSession(debug = debug)

    println(inSchemas,inDatas,inPorts,inValues)
    //将输入数据集转换dataframe
    val inOuts = ScriptContext.toDF(spark, inSchemas, inDatas,inPorts,inValues)
    //调用java脚本
    clazz.setInPortValue(inOuts)
    //执行java代码
    clazz.custom()
    //获取执行结果
    val outs = clazz.getOutValues

    outValues = outs

    clazz = null
    scriptClass = null
  }

  /**
    * 编译成class文件
    *
    */
  def compile(path: String): (Int, String) = {
    import scala.collection.JavaConversions._
    // On Windows, a URL path looks like "/C:/..." and its leading slash is stripped below.
    var classpath = Thread.currentThread().getContextClassLoader().getResource("").getPath

    val ps = System.getProperty("path.separator")

    logger.info(path+","+classpath)

    // 编译，生成class
    val compileCmd = ArrayBuffer[String]()

    val os = System.getProperty("os.name").toLowerCase

    val classes = new File(ScriptUtil.getPath(s"$id${File.separator}classes"))

    if (os.startsWith("window")) {
      compileCmd.append(javaHome + "/bin/javac.exe")
      if (classpath.startsWith("/")) classpath = classpath.substring(1)
    }else{
      compileCmd.append(javaHome+"/bin/javac")
    }

    val sparkHome = MinePathConstantsUtils.getSpark_home
    val customPath=sparkHome+File.separator+"tempo"+File.separator+"customjars"+File.separator+"*"

    compileCmd.append("-encoding")
    compileCmd.append("utf-8")
    compileCmd.append("-classpath")
    compileCmd.append("." + ps + classpath + "../lib"+File.separator+ "*"+ps+customPath+ps+System.getProperty("java.class.path"))
    compileCmd.append("-d")
    compileCmd.append(classes.getAbsolutePath)
    compileCmd.append(path)

    logger.info(compileCmd.mkString(" "))
    // The output directory is created before javac writes class files into it.
    classes.mkdir()

    val compileProcess = ProcessUtil.newProcess(compileCmd, directory)
    ProcessUtil.waitFor(compileProcess)
  }



  /**
    * 打成jar包
    *
    */
  def jar(): (Int, String,String) = {
    import scala.collection.JavaConversions._
    val os = System.getProperty("os.name").toLowerCase
    val jarCmd = ArrayBuffer[String]()

    val classes = new File(ScriptUtil.getPath(s"$id${File.separator}classes"))
    // A relative name, so the jar is written into the jar process's working directory.
    val jarFile = "SparkScriptUuid"+id + ".jar"

    if (os.startsWith("window")) {
      jarCmd.append(javaHome + "/bin/jar.exe")
    }else {
      jarCmd.append(javaHome + "/bin/jar")
    }

    jarCmd.append("cvf")
    jarCmd.append(jarFile)
    // -C changes into classes, so package paths sit at the root of the jar.
    jarCmd.append("-C")
    jarCmd.append(classes.getAbsolutePath)
    jarCmd.append(".")

    logger.info(jarCmd.mkString(" "))

    val jarProcess = ProcessUtil.newProcess(jarCmd, directory)
    val rs = ProcessUtil.waitFor(jarProcess)

    (rs._1,rs._2,jarFile)
  }



  /**
   * Logs the message and then throws, so the method never returns normally.
   */
  def error(mess: String) = {
    logger.error(mess)
    throw new RuntimeException(mess)
  }

  override def runError(): Unit = {
    // nothing to do with
  }

  override def afterRun(): Unit = {
    // nothing to do with
  }

  override def quit(): Boolean = {
    ScriptCommUtil.deleteFile(directory)
    false
  }

  /**
   * A non-blank JAVA7_HOME environment variable takes precedence over the configured Java home.
   */
  def javaHome:String={
    if(StringUtils.isNotBlank(System.getenv("JAVA7_HOME"))) System.getenv("JAVA7_HOME")
    else MinePathConstantsUtils.getJava_home
  }

  override def getOutMetas(): java.util.Map[String, Meta] = {
    import scala.collection.JavaConversions._
    val metas:java.util.Map[String,Meta]=new java.util.HashMap[String,Meta]()
    // Only Dataset outputs produce a meta; other values are skipped.
    if (outValues != null && outValues.size() > 0) {
      outValues.map(f => {
        val v = f._2
        val port = f._1
        v match {
          case df: Dataset[_] => metas.put(port, ScriptContext.meta(df.asInstanceOf[Dataset[Row]]))
          case _ =>
        }
      })
    }
    if (debug) outMetas
    else metas
  }

  /**
   * For each requested port, a Dataset is wrapped as a MineDataSet and a Model is passed through
   * as-is; any other value, including a missing port, maps to null.
   */
  override def getOutValues(outPorts: java.util.List[String]): java.util.Map[String, Object] = {

    import scala.collection.JavaConversions._

    val outs = new java.util.HashMap[String, Object]
    val spark=SparkSession.builder().getOrCreate()
    outPorts.foreach { port =>
      val o=outValues.get(port)
      o match{
        case df:Dataset[_]=>{
          val mine:MineDataSet=ScriptContext.toMineDataset(df.asInstanceOf[Dataset[Row]])
          outs.put(port,mine)
        }
        case model:Model =>{
          outs.put(port,model)
        }
        case _=>{
          outs.put(port,null)
        }
      }
    }
    outs
  }

}
