/*
 * Compiles user-written Java into a jar, carries that jar as Base64 inside parameters, and later
 * restores it and runs it in Spark. beforeDebug fills a template with the lines from sources,
 * compiles with javac from JAVA7_HOME, jars the classes, and stores the name, binary and clazz
 * entries. runScript needs those three entries; it rebuilds the jar file and calls runJar, which
 * fills outValues. getOutValues and getOutMetas read outValues, so they give results only after
 * runScript has run.
 */
package com.valdarex.tempo.mine.cloud.script.lang.javacodeinteraction

import java.io.File
import java.net.{URL, URLClassLoader}
import java.util

import com.valdarex.tempo.mine.cloud.script.lang.javacodeinteraction.im.Abstractjavacodeinteraction
import com.valdarex.tempo.mine.cloud.script.{DialectScript, ProcessUtil, ScriptContext, ScriptUtil}
import org.apache.log4j.Logger
import org.apache.spark.sql.{DataFrame, SparkSession}

import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer

class Javacodeinteraction extends DialectScript {

  private val logger = Logger.getLogger("com.valdarex.tempo.mine.cloud.script.lang.javacodeinteraction.Javacodeinteraction")

  //工作目录
  private var directory: File = null
  //当前内部产生的输出数据
  private var outValues: util.Map[String, Object] = null

  /**
   * Each requested port maps to a Mine dataset if its value is a DataFrame, to the Model itself if
   * it is a Model, and to null otherwise, including ports that custom() never produced.
   */
  override def getOutValues(outPorts: util.List[String]): util.Map[String, Object] = {
    val outs = new util.HashMap[String, Object]()
    SparkSession.builder.getOrCreate()
    outPorts.foreach(port => {
      val value = outValues.get(port)
      value match {
        case df: DataFrame =>
          val mine = ScriptContext.toMineDataset(df)
          outs.put(port, mine)
        case mo: com.valdarex.tempo.mine.operator.datameta.Model =>
          outs.put(port, mo)
        case _ =>
          outs.put(port, null)
      }
    })
    outs
  }

  override def quit(): Boolean = false

  /**
   * Only DataFrame outputs get metadata, and an unset or empty outValues gives an empty map.
   */
  override def getOutMetas(): util.Map[String, com.valdarex.tempo.mine.operator.datameta.Meta] = {
    val metas = new util.HashMap[String, com.valdarex.tempo.mine.operator.datameta.Meta]()
    if (outValues != null && outValues.size() > 0) {
      outValues.map {
        case (port, v) => {
          v match {
            case dataFrame: DataFrame => {
              val m = ScriptContext.meta(dataFrame)
              metas.put(port, m)
            }
            case _ =>
          }
        }
      }
    }
    metas
  }

  override def runError(): Unit = {}

  override def afterRun(): Unit = {}

  override def beforeDebug(): Unit = {
    val separator = System.getProperty("line.separator")
    val pathSeparator = System.getProperty("path.separator")

    // 根据模板生成脚本类源码，编译并打包
    var sparkScript = ScriptUtil.getResource("javacodeinteraction/SparkScript.javacodeinteraction.tpl")
    // import lines go to the template's #import at the top, the rest into custom()
    val imports = sources.filter(s => s.startsWith("import "))
    // Only lines that start exactly with "import " are split out, so sources ["import a.B;",
    // "x();"] gives imports ["import a.B;"] and source "x();", while an indented import stays in
    // the body.
    val source = sources.filter(s => !s.startsWith("import ")).mkString(separator)

    sparkScript = sparkScript.replaceAll("#ID", id).replace("#import", imports.mkString(separator)).replace("#source", source)
    // The saved file is named after this class, since javac requires a public class to sit in a
    // file of the same name, and runJar later loads this same name.
    val clazz = "SparkScriptUuid" + id
    val path = ScriptUtil.save(sparkScript, id + File.separator + clazz + ".java")

    directory = new File(ScriptUtil.getPath(id))
    logger.info(s"Directory: ${directory}")
    val compileRs = compile(path)
    // A non-zero javac exit code stops the build, with the second element of the result as the
    // error message.
    if (compileRs._1 != 0) error(compileRs._2)

    val jarRs = jar()
    if (jarRs._1 != 0) error(jarRs._2)

    val jarFile = ScriptUtil.getPath(id + File.separator + jarRs._3)
    val code = ScriptUtil.encodeBase64File(jarFile)

    // runScript reads these three keys back, so their names must stay in step.
    parameters.put("name", jarRs._3)
    parameters.put("binary", code)
    parameters.put("clazz", clazz)
  }

  override def runScript(): Unit = {

    val code = parameters.get("binary").toString
    val name = parameters.get("name").toString
    val clazz = parameters.get("clazz").toString

    // 还原jar包，动态加载运行
    val jarFile = ScriptUtil.getPath(id + File.separator + name)
    val file = new File(jarFile)
    // Any stale jar is removed before decoding, and mkdir creates only the one missing parent
    // level.
    if (file.exists) file.delete()
    if (!file.getParentFile.exists()) file.getParentFile.mkdir()

    ScriptUtil.decodeBase64File(code, jarFile)
    runJar(jarFile, clazz)
  }

  override def beforeRun(): Unit = {

  }

  def runJar(jarFile: String, className: String): Unit = {
    val url = new File(jarFile).toURI.toURL
    // The parent is the context loader, so the script class shares Abstractjavacodeinteraction and
    // the Spark types with the host, and the loader is closed in finally once the outputs are
    // taken.
    val loader = new URLClassLoader(Array[URL](url), Thread.currentThread.getContextClassLoader)
    try {
      logger.info(loader.getURLs.mkString(","))
      var scriptClass: Class[_] = loader.loadClass(className)
      // The class needs a no-argument constructor and must extend Abstractjavacodeinteraction, or
      // the cast throws.
      var clazz: Abstractjavacodeinteraction = scriptClass.newInstance().asInstanceOf[Abstractjavacodeinteraction]

      implicit val spark = ScriptContext.sparkSession(debug)
      val inOuts = ScriptContext.toDF(spark, inSchemas, inDatas, inPorts, inValues)

      // The calls must run in this order: inputs first, then custom(), then the outputs read back.
      clazz.setInPortValue(inOuts)
      clazz.custom()
      val outs = clazz.getOutValues()
      outValues=outs
      insight=clazz.getNodeInsight()
      println("insight",insight)
      clazz = null
      scriptClass = null
    } finally {
      loader.close()
    }
  }

  def compile(path: String): (Int, String) = {

    val classpath = Thread.currentThread.getContextClassLoader.getResource("").getPath
    val ps = System.getProperty("path.separator")
    logger.info(s"${path},${classpath}")
    val javaHome = System.getenv("JAVA7_HOME")
    val compileCmd = ArrayBuffer[String]()

    val os = System.getProperty("os.name").toLowerCase
    val classes = new File(ScriptUtil.getPath(id + File.separator + "classes"))
    if (os.startsWith("window")) compileCmd += javaHome + "/bin/javac.exe"
    else compileCmd += javaHome + "/bin/javac"

    compileCmd += "-encoding"
    compileCmd += "utf-8"
    compileCmd += "-classpath"
    compileCmd += s".${ps}${classpath}../lib${File.separator}*"
    compileCmd += "-d"
    compileCmd += classes.getAbsolutePath
    compileCmd += path
    logger.info(compileCmd.mkString(" "))

    // The output directory is created before javac runs, because -d writes into it.
    classes.mkdir()
    val compileProcess = ProcessUtil.newProcess(compileCmd, directory)
    ProcessUtil.waitFor(compileProcess)
  }

  def jar(): (Int, String, String) = {

    val javaHome = System.getenv("JAVA7_HOME")

    val os = System.getProperty("os.name").toLowerCase
    val jarCmd = ArrayBuffer[String]()

    val classes = new File(ScriptUtil.getPath(id + File.separator + "classes"))
    val jarFile = s"SparkScriptUuid${id}.jar"

    if (os.startsWith("window")) jarCmd += javaHome + "/bin/jar.exe"
    else jarCmd += javaHome + "/bin/jar"

    // The jar is written to the working directory under a relative name, and beforeDebug resolves
    // that name under the id path.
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
   * Returning Nothing lets callers use it as an expression; it logs the message and then throws a
   * RuntimeException.
   */
  def error(mess: String): Nothing = {
    logger.error(mess)
    throw new RuntimeException(mess)
  }
}
