/*
 * Runs user-supplied Scala as a Spark node. beforeDebug wraps the sources in a template, compiles
 * them with scalac and packs the classes into a jar. It then stores that jar Base64-encoded in
 * parameters, along with its name and class. runScript decodes the jar, or uses the classpath when
 * binary is empty, and runJar loads the class, feeds it the input ports as DataFrames and keeps
 * its outputs and insight. getOutValues and getOutMetas read those stored outputs afterwards, and
 * quit closes the jar's class loader and deletes the working folder.
 */
package com.valdarex.tempo.mine.cloud.script.lang.scala

import java.io.File
import java.util

import com.valdarex.tempo.base.util.PluginsEnvUtils
import com.valdarex.tempo.mine.base.config.MinePathConstantsUtils
import com.valdarex.tempo.mine.cloud.script._
import com.valdarex.tempo.mine.cloud.script.lang.api.ICustomCodeScript
import com.valdarex.tempo.mine.cloud.script.lang.scala.im.AbstractScalaScript
import com.valdarex.tempo.mine.operator.datameta.{Meta, Model}
import org.apache.log4j.Logger
import org.apache.spark.sql.{Dataset, Row, SparkSession}

import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer

class ScalaLangScript extends DialectScript {
  private val logger: Logger = Logger.getLogger(classOf[ScalaLangScript].getName)
  /**
   * The working folder for this node's id is set only by beforeDebug. It is the working directory
   * of the scalac and jar processes, and quit deletes it.
   */
  private var directory: File = null
  /**
   * Maps port names to values and is taken from the script instance in runJar; it stays null until
   * runJar has run.
   */
  private var outValues: util.Map[String, Object] = null
  /**
   * Kept so that quit can close it; it stays null when the class comes from the context loader.
   */
  private var jarLoader: java.net.URLClassLoader = null
  override def beforeRun(): Unit = {}

  /**
   * Only the requested ports are filled. Datasets get their port's extra meta and become Mine
   * datasets, Models pass through, and anything else, including a port the script never set, is
   * stored as null.
   */
  override def getOutValues(outPorts: util.List[String]): util.Map[String, Object] = {
    val outs: util.HashMap[String, Object] = new util.HashMap[String, Object]
    val ss: SparkSession = SparkSession.builder.getOrCreate
    outPorts.foreach { port =>
      outValues.get(port) match {
        // The Row type argument is erased at runtime, so this case matches any Dataset.
        case v if v.isInstanceOf[Dataset[Row]] =>
          val df = v.asInstanceOf[Dataset[Row]]
          val extraMeta = this.getExtraMeta(port)
          val ndf = ScriptContext.transferExtraMeta(df, extraMeta)
          val mine = ScriptContext.toMineDataset(ndf)
          outs.put(port, mine)
        case model: Model =>
          outs.put(port, model)
        case _ =>
          outs.put(port, null)
      }
    }
    outs
  }

  override def runScript(): Unit = {
    // All three keys must be present, since calling toString on a missing entry throws;
    // beforeDebug is what fills them.
    val binary: String = this.parameters.get("binary").toString
    val name: String = this.parameters.get("name").toString
    val clazz: String = this.parameters.get("clazz").toString
    // The jar compiled by the designer's validation comes Base64-encoded in "binary"; the child
    // starter passes "" as its class is on the classpath.
    val jarFile = if (binary.isEmpty) null else ScriptUtil.getPath(this.id + File.separator + name)
    // The decoded jar is written under the id folder; for example, id 7 and name
    // SparkScriptUuid7.jar give the path for 7/SparkScriptUuid7.jar.
    if (jarFile != null) ScriptUtil.decodeBase64File(binary, jarFile)
    this.runJar(jarFile, clazz)
  }

  override def runError(): Unit = {}

  override def afterRun(): Unit = {}

  override def quit(): Boolean = {
    if (jarLoader != null) {
      jarLoader.close()
      jarLoader = null
    }
    ScriptUtil.deleteFile(directory)
    false
  }

  /**
   * The jar loader's parent is the context loader, so a script loaded from the jar still sees the
   * platform's classes.
   */
  def runJar(jarFile: String, className: String) {
    val loader: ClassLoader = if (jarFile == null) Thread.currentThread.getContextClassLoader
      else {
        jarLoader = new java.net.URLClassLoader(Array(new File(jarFile).toURI.toURL), Thread.currentThread.getContextClassLoader)
        jarLoader
      }
    val spark: SparkSession = ScriptContext.sparkSession(debug)
    // the executors load the script's closures from the jar
    if (jarFile != null) spark.sparkContext.addJar(jarFile)
    val inOuts: util.Map[String, Object] = ScriptContext.toDF(spark, this.inSchemas, this.inDatas, this.inPorts, this.inValues)
    var scriptClass: Class[_] = loader.loadClass(className)
    // Classes implementing ICustomCodeScript are used through that interface. Any other class is
    // cast to AbstractScalaScript, which throws ClassCastException if it is neither.
    scriptClass.newInstance() match {
      case instance: ICustomCodeScript => {
        val clazz = scriptClass.newInstance().asInstanceOf[ICustomCodeScript]
        clazz.setInPortValue(inOuts)
        clazz.custom()
        this.outValues = clazz.getOutValues
        this.insight = clazz.getNodeInsight
      }
      case _ => {
        val clazz = scriptClass.newInstance().asInstanceOf[AbstractScalaScript]
        clazz.setInPortValue(inOuts)
        clazz.custom()
        this.outValues = clazz.getOutValues
        this.insight = clazz.getNodeInsight
      }
    }

    println(("insight",this.insight))
    scriptClass = null
  }

  /**
   * Returns the exit code and output from ProcessUtil.waitFor; beforeDebug treats a nonzero code
   * as failure and raises the text.
   */
  def compile(path: String): (Int, String) = {
    val classpath = Thread.currentThread.getContextClassLoader.getResource("").getPath
    val ps = System.getProperty("path.separator")
    logger.info(path + "," + classpath)
    val scalaHome: String = PluginsEnvUtils.getScalaHome
    val compileCmd = ArrayBuffer[String]()
    val os = System.getProperty("os.name").toLowerCase
    val classes = new File(ScriptUtil.getPath(this.id + File.separator + "classes"))
    if (os.startsWith("window")) compileCmd += scalaHome + "/bin/scalac.bat"
    else compileCmd += scalaHome + "/bin/scalac"
    compileCmd += "-encoding"
    compileCmd += "utf-8"
    compileCmd += "-classpath"
    // The classpath is the current directory, the root of the context loader's resources, and
    // every jar in the lib folder beside that root.
    compileCmd += "." + ps + classpath + "../lib" + File.separator + "*"
    compileCmd += "-d"
    compileCmd += classes.getAbsolutePath
    compileCmd += path
    logger.info(compileCmd.mkString(" "))
    classes.mkdir
    val compileProcess = ProcessUtil.newProcess(compileCmd, directory)
    ProcessUtil.waitFor(compileProcess)
  }

  /**
   * The jar name is relative, so the jar lands in directory, where the process runs, and the third
   * element returns only that name.
   */
  def jar(): (Int, String, String) = {
    val javaHome: String = MinePathConstantsUtils.getJava_home
    val os = System.getProperty("os.name").toLowerCase
    val jarCmd = ArrayBuffer[String]()
    val classes = new File(ScriptUtil.getPath(this.id + File.separator + "classes"))
    val jarFile = "SparkScriptUuid" + this.id + ".jar"
    if (os.startsWith("window")) jarCmd += javaHome + "/bin/jar.exe"
    else jarCmd += javaHome + "/bin/jar"
    jarCmd += "cvf"
    jarCmd += jarFile
    jarCmd += "-C"
    jarCmd += classes.getAbsolutePath
    jarCmd += "."
    logger.info(jarCmd.mkString(" "))
    val jarProcess = ProcessUtil.newProcess(jarCmd, directory)
    val rs = ProcessUtil.waitFor(jarProcess)
    (rs._1, rs._2, jarFile)
  }

  /**
   * Because this throws, a failed compile or jar step ends beforeDebug before any parameter is
   * changed.
   */
  def error(mess: String): Nothing = {
    logger.error(mess)
    throw new RuntimeException(mess)
  }

  /**
   * Only Dataset outputs get a Meta. Models and nulls are left out, and the map is empty before
   * runJar sets outValues.
   */
  override def getOutMetas(): util.Map[String, Meta] = {
    val metas: util.HashMap[String, Meta] = new util.HashMap[String, Meta]
    if (outValues != null && outValues.size > 0) {
      outValues.map { case (port, v) =>
        if (v.isInstanceOf[Dataset[Row]]) {
          val df = v.asInstanceOf[Dataset[Row]]
          metas.put(port, ScriptContext.meta(df))
        }
      }
    }
    metas
  }

  /**
   * This must run before runScript in debug, because it produces the name, binary and clazz
   * parameters that runScript reads.
   */
  override def beforeDebug(): Unit = {
    val separator = System.getProperty("line.separator")
    val path_separator = System.getProperty("path.separator")
    var sparkScript = ScriptUtil.getResource("scala/SparkScript.scala.tpl")

    val source=sources.mkString(separator)
    // replaceAll treats the id as a regex replacement, while the sources go in through literal
    // replace, so a dollar sign or backslash in them is kept as written.
    sparkScript = sparkScript.replaceAll("#ID", this.id)
      .replace("#source", source)
    val clazz = "SparkScriptUuid" + this.id
    val path = ScriptUtil.save(sparkScript, this.id + File.separator + clazz + ".scala")
    // This must be set before compile and jar, since both processes run in it.
    directory = new File(ScriptUtil.getPath(this.id))
    logger.info("Directory: " + directory)
    val compileRs = this.compile(path)
    if (compileRs._1 != 0) this.error(compileRs._2)
    val jarRs = this.jar
    if (jarRs._1 != 0) this.error(jarRs._2)
    val jarFile = ScriptUtil.getPath(this.id + File.separator + jarRs._3)
    val code = ScriptUtil.encodeBase64File(jarFile)
    this.parameters.put("name", jarRs._3)
    this.parameters.put("binary", code)
    this.parameters.put("clazz", clazz)
  }

}
