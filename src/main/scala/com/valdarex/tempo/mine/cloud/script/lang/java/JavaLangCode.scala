/*
 * Compiles user-written Java source into a jar and runs it as a Spark script step. beforeDebug
 * splits the source into import lines and body lines, fills a template, and runs javac and then
 * jar as external processes. It stores the Base64-encoded jar, its file name and the class name in
 * parameters. runScript reads those back, loads the class, gives it the input DataFrames and calls
 * custom(). The script's outputs land in outValues, which getOutValues and getOutMetas read, so
 * runScript must run before either of them.
 */
package com.valdarex.tempo.mine.cloud.script.lang.java

import com.valdarex.tempo.mine.cloud.script.lang.java.im.AbstractJavaCodeScript
import java.io.File
import java.util.{List => jList, Map => jMap}

import com.valdarex.tempo.mine.cloud.script.ProcessUtil.waitFor
import com.valdarex.tempo.mine.cloud.script.{DialectScript, ProcessUtil, ScriptContext, ScriptUtil}
import com.valdarex.tempo.mine.operator.datameta.Meta
import org.apache.commons.lang3.StringUtils
import org.apache.log4j.Logger
import org.apache.spark.sql.{DataFrame, SparkSession}

import scala.collection.JavaConverters._
import com.valdarex.tempo.mine.operator.datameta.Model
import com.valdarex.tempo.mine.cloud.script.lang.api.ICustomCodeScript

class JavaLangCode extends DialectScript {

  private val logger = Logger.getLogger("com.valdarex.tempo.mine.cloud.script.lang.java.JavaLangCode")
  /**
   * Set in beforeDebug and used as the working directory of both the javac and jar processes, so
   * compile and jar depend on beforeDebug having run first.
   */
  private var directory: File = _
  private var outValues: jMap[String, Object] = _

  /**
   * A port whose value is a DataFrame gets its extra meta attached and is converted to a mine
   * dataset. A Model is passed through unchanged. Any other value, including a port absent from
   * outValues, is mapped to null.
   */
  override def getOutValues(outPorts: jList[String]): jMap[String, Object] = {
    val outs = new java.util.HashMap[String, Object]()
    // Makes sure a SparkSession exists before the DataFrame conversions below.
    SparkSession.builder().getOrCreate()
    outPorts.asScala.foreach(port => outValues.get(port) match {
      case v: DataFrame => {
        val extraMeta = this.getExtraMeta(port)
        val transferred = ScriptContext.transferExtraMeta(v, extraMeta)
        val mine = ScriptContext.toMineDataset(transferred)
        outs.put(port, mine)
      }
      case v: Model => {
        outs.put(port, v)
      }
      case _ => outs.put(port, null)
    })
    outs
  }

  override def quit(): Boolean = false

  /**
    * 获取输出数据节点的元数据（可选）
    */
  override def getOutMetas(): jMap[String, Meta] = {
    val metas = new java.util.HashMap[String, Meta]()
    // Yields an empty map before any run or when the script produced nothing; only DataFrame
    // outputs get a meta entry.
    if (outValues != null && outValues.size() > 0) {
      // 获取输出数据
      outValues.asScala.map { case (port, v) =>
        v match {
          case value: DataFrame => metas.put(port, ScriptContext.meta(value))
          case _ =>
        }
      }
    }
    metas
  }

  override def runError(): Unit = {
    // 脚本运行出错
  }

  override def afterRun(): Unit = {
    // 脚本运行成功
  }

  override def beforeDebug(): Unit = {
    val separator = System.getProperty("line.separator")
    val pathSeparator = System.getProperty("path.separator")

    //构建脚本执行器类
    var sparkScript = ScriptUtil.getResource("java/SparkScript.java.tpl")
    // import lines go to the template's #import at the top, the rest into custom()
    val imports = sources.asScala.filter(_.startsWith("import "))
    // For example, sources ["import a.B;", "x();"] put "import a.B;" at #import and "x();" at
    // #source.
    val source = sources.asScala.filterNot(_.startsWith("import ")).mkString(separator)
    sparkScript = sparkScript.replaceAll("#ID", id).replace("#import", imports.mkString(separator)).replace("#source", source)
    // For id "42" this gives class SparkScriptUuid42, saved as 42/SparkScriptUuid42.java; jar()
    // uses the same prefix for the jar name.
    val clazz = s"SparkScriptUuid$id"
    val path = ScriptUtil.save(sparkScript, s"$id${File.separator}$clazz.java")

    //编译并打Jar包
    directory = new File(ScriptUtil.getPath(id))
    logger.info("Directory: " + directory)

    //编译Java代码
    val compileRs = compile(path)
    // A nonzero exit code from either javac or jar raises through error with that process's
    // message, so parameters are filled only when both succeed.
    if (compileRs._1 == 0) {
      val jarRs = jar()
      if (jarRs._1 == 0) {
        //Jar包转成base64发送到引擎端
        val jarFile = ScriptUtil.getPath(s"$id${File.separator}${jarRs._3}")
        val code = ScriptUtil.encodeBase64File(jarFile)
        parameters.put("name", jarRs._3)
        parameters.put("binary", code)
        parameters.put("clazz", clazz)
      } else error(jarRs._2)
    } else error(compileRs._2)
  }

  override def runScript(): Unit = {
    val code = parameters.get("binary").toString
    val jar = parameters.get("name").toString
    val clazz = parameters.get("clazz").toString
    // The jar compiled by the designer's validation comes Base64-encoded in "binary"; the child
    // starter passes "" as its class is on the classpath.
    val jarFile = if (code.isEmpty) null else ScriptUtil.getPath(s"$id${File.separator}$jar")
    if (jarFile != null) ScriptUtil.decodeBase64File(code, jarFile)
    runJar(jarFile, clazz)
  }

  // 运行java脚本
  def runJar(jarFile: String, className: String): Unit = {
    // With a jar, a URLClassLoader whose parent is the context loader lets the script class still
    // resolve the application's own classes.
    val loader = if (jarFile == null) Thread.currentThread.getContextClassLoader
      else new java.net.URLClassLoader(Array(new File(jarFile).toURI.toURL), Thread.currentThread.getContextClassLoader)
    val spark = ScriptContext.sparkSession(debug)
    // the executors load the script's closures from the jar
    if (jarFile != null) spark.sparkContext.addJar(jarFile)
    val inOuts = ScriptContext.toDF(spark, inSchemas, inDatas, inPorts, inValues)

    // 获取检测算子class
    var scriptClass: Class[_] = loader.loadClass(className)
    // This instance only selects the branch; each branch creates a fresh instance to run.
    val m = scriptClass.newInstance()

    // A class that implements neither ICustomCodeScript nor AbstractJavaCodeScript fails the cast
    // in the default branch with a ClassCastException.
    m match {
      case _: ICustomCodeScript => {
        val clazz = scriptClass.newInstance().asInstanceOf[ICustomCodeScript]
        // 设置输入端口数据
        clazz.setInPortValue(inOuts)
        // 执行检测脚本
        clazz.custom()
        outValues = clazz.getOutValues
        // 获取洞察数据
        insight = clazz.getNodeInsight
      }
      case _ => {
        val clazz = scriptClass.newInstance().asInstanceOf[AbstractJavaCodeScript]
        // 设置输入端口数据
        clazz.setInPortValue(inOuts)
        // 执行检测脚本
        clazz.custom()
        outValues = clazz.getOutValues
        // 获取洞察数据
        insight = clazz.getNodeInsight
      }
    }

    println("insight", insight)
    // 释放loaderclass
    scriptClass = null
  }

  /**
    * 编译代码
    */
  def compile(path: String): (Int, String) = {
    //获取当前线程loader资源路径
    val classpath = Thread.currentThread.getContextClassLoader.getResource("").getPath
    val ps = System.getProperty("path.separator")
    logger.info(path + "," + classpath)
    val compileCmd = scala.collection.mutable.ArrayBuffer[String]()
    val os = System.getProperty("os.name").toLowerCase
    val classes = new File(ScriptUtil.getPath(s"$id${File.separator}classes"))

    if (os.startsWith("window")) compileCmd += s"$javaHome/bin/javac.exe" else compileCmd += s"$javaHome/bin/javac"
    compileCmd += "-encoding"
    compileCmd += "utf-8"
    compileCmd += "-classpath"
    compileCmd += s".$ps$classpath../lib${File.separator}*"
    compileCmd += "-d"
    compileCmd += classes.getAbsolutePath
    compileCmd += path
    logger.info(compileCmd.mkString(" "))
    // javac's -d target must already exist, so the classes directory is created before the process
    // starts.
    classes.mkdir()
    val compileProcess = ProcessUtil.newProcess(compileCmd.asJava, directory)
    waitFor(compileProcess)
  }

  def jar(): (Int, String, String) = {
    val os = System.getProperty("os.name").toLowerCase
    val jarCmd = scala.collection.mutable.ArrayBuffer[String]()
    val classes = new File(ScriptUtil.getPath(s"$id${File.separator}classes"))
    val jarFile = s"SparkScriptUuid${id}.jar"

    // cvf with -C classes and "." packs the compiled classes at the jar root. The jar is written
    // into directory, where beforeDebug later looks for it.
    if (os.startsWith("window")) jarCmd += s"$javaHome/bin/jar.exe" else jarCmd += s"$javaHome/bin/jar"
    jarCmd += "cvf"
    jarCmd += jarFile
    jarCmd += "-C"
    jarCmd += classes.getAbsolutePath
    jarCmd += "."
    logger.info(jarCmd.mkString(" "))
    val jarProcess = ProcessUtil.newProcess(jarCmd.asJava, directory)
    val rs = waitFor(jarProcess)
    (rs._1, rs._2, jarFile)
  }

  /**
   * Logs the message and then throws, so callers never continue after a failed compile or jar
   * step.
   */
  def error(mess: String) = {
    logger.error(mess)
    throw new RuntimeException(mess)
  }

  override def beforeRun(): Unit = {
  }

  /**
   * JAVA7_HOME wins whenever it is non-blank; otherwise JAVA_HOME is used.
   */
  def javaHome: String = if (StringUtils.isNotBlank(System.getenv("JAVA7_HOME"))) System.getenv("JAVA7_HOME") else System.getenv("JAVA_HOME")

}
