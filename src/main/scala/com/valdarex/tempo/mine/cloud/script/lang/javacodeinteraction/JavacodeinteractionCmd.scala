/*
 * Compiles user-supplied Java source into a jar and runs it, either in a separate JVM in debug
 * mode or in-process otherwise. beforeDebug fills a template with the source, then runs javac and
 * jar in the id's folder and stores the base64 jar, jar name and class name in parameters.
 * runScript reads those parameters back, so beforeDebug must have run first. In debug it launches
 * the starter in a child JVM and parses the metadata file it writes into outMetas. Otherwise
 * runJar loads the class in-process and keeps its outputs in outValues, which getOutValues and
 * getOutMetas read afterwards.
 */
package com.valdarex.tempo.mine.cloud.script.lang.javacodeinteraction

import java.io.File
import java.util

import com.valdarex.tempo.mine.base.config.MinePathConstantsUtils
import com.valdarex.tempo.mine.cloud.script.{DialectScript, MetaProducer, ProcessUtil, ScriptContext, ScriptUtil}
import com.valdarex.tempo.mine.operator.datameta.{Meta, MineDataSet, Model}
import org.apache.spark.sql.{Dataset, Row, SparkSession}
import org.apache.log4j.Logger

class JavacodeinteractionCmd extends DialectScript {

  private val logger = Logger.getLogger("com.valdarex.tempo.mine.cloud.script.lang.javacodeinteraction.Javacodeinteraction")

  /**
   * Working directory for javac, jar and the debug child process. It is set in beforeDebug before
   * compile is called, so later process launches depend on beforeDebug having run on this
   * instance.
   */
  private var directory: File = _

  /**
    * 运行过程中产生的输出值
    */
  private var outValues: util.Map[String, Object] = _

  /**
    * 运行过程中产生的输出元数据
    */
  private var outMetas: Map[String, Meta] = _

  /**
    * 本次计算过程中所有的输出端口的值
    *
    * @param outPorts 当前运算单元的输出端口
    * @return 输出端口对应的运行值
    */
  override def getOutValues(outPorts: util.List[String]): util.Map[String, Object] = {
    val outs = new util.HashMap[String, Object]()
    val spark = SparkSession.builder().getOrCreate()
    import scala.collection.JavaConversions._
    for (port <- outPorts) {
      // Each requested port is looked up in outValues filled by runJar: a Dataset becomes a
      // MineDataSet, a Model is kept, and anything else, including an absent port, maps to null.
      outValues.get(port) match {
        case df: Dataset[Row @unchecked] =>
          val mine: MineDataSet = ScriptContext.toMineDataset(df)
          outs.put(port, mine)
        case m if m.isInstanceOf[Model] =>
          outs.put(port, m.asInstanceOf[Model])
        case _ =>
          outs.put(port, null)
      }
    }
    outs
  }

  override def quit(): Boolean = false

  /**
    * 本次计算过程中所有的输出端口的元数据
    *
    * @return 端口名与元数据
    */
  override def getOutMetas(): java.util.Map[String, Meta] = {
    val metas: java.util.Map[String, Meta] = new java.util.HashMap[String, Meta]()
    import scala.collection.JavaConversions._
    // Only Dataset values get a metadata entry; other output values are skipped.
    if (outValues != null && outValues.size() > 0) {
      outValues.map {
        case (port, v) =>
          if (v.isInstanceOf[Dataset[_]]) {
            val m: Meta = ScriptContext.meta(v.asInstanceOf[Dataset[Row]])
            metas.put(port, m)
          }
      }
    }
    // In debug mode the outputs came from the child JVM, so the metadata parsed from its output
    // file is returned instead of what was built from outValues.
    if (debug) outMetas else metas
  }

  /**
    * 运行失败
    */
  override def runError(): Unit = {

  }

  /**
    * 运行结束后执行
    *
    */
  override def afterRun(): Unit = {

  }

  /**
    * debug操作
    */
  override def beforeDebug(): Unit = {
    val separator = System.getProperty("line.separator")
    val pathSeparator = System.getProperty("path.separator")

    //1、load template
    var sparkScript = ScriptUtil.getResource("javacodeinteraction/SparkScript.javacodeinteraction.tpl")

    //2、deal imports and source code
    import scala.collection.JavaConversions._
    // Lines starting with "import " replace #import and all others replace #source, each group
    // joined by the line separator; e.g. ["import java.util.List;", "int x = 1;"] gives one line
    // to each placeholder.
    val imports = sources.filter(s => s.startsWith("import "))
    val allsources = sources.filter(s => !s.startsWith("import "))
    sparkScript = sparkScript.replace("#import", imports.mkString(separator))
    sparkScript = sparkScript.replace("#source", allsources.mkString(separator))
    sparkScript = sparkScript.replaceAll("#ID", this.id)
    // The saved file is named after clazz, SparkScriptUuid<id>.java, the same name runScript later
    // loads or passes to the starter.
    val clazz = s"SparkScriptUuid$id"
    //3、save spark script
    val path = ScriptUtil.save(sparkScript, s"$id${File.separator}${clazz}.java")
    directory = new File(ScriptUtil.getPath(this.id))

    logger.info(s"Directory: $directory")
    //5、编译
    val compileRs = compile(path)
    // A status of 0 from javac leads on to packaging; any other status throws through error with
    // the message returned by waitFor.
    if (compileRs._1 == 0) {
      //7、package
      val jarRs = jar()
      if (jarRs._1 == 0) {
        // jar() gives the archive a relative name and runs in directory, so the file lands in the
        // id folder; its full path is rebuilt here to read and encode it.
        val jarFile = ScriptUtil.getPath(s"$id${File.separator}${jarRs._3}")
        val code = ScriptUtil.encodeBase64File(jarFile)
        //返回deploy 参数
        parameters.put("name", jarRs._3)
        parameters.put("binary", code)
        parameters.put("clazz", clazz)
      } else {
        error(jarRs._2)
      }
    } else {
      error(compileRs._2)
    }
  }

  /**
    * 运行
    */
  override def runScript(): Unit = {
    val code = parameters.get("binary").toString
    val name = parameters.get("name").toString
    val clazz = parameters.get("clazz").toString
    if (debug) {
      val jarFile = ScriptUtil.getPath(s"${this.id}${File.separator}$name")
      val file = new File(jarFile)
      // Any old jar at that path is removed and the parent folder created before the stored base64
      // content is written back as the jar.
      if (file.exists()) {
        file.delete()
      }
      if (!file.getParentFile.exists()) file.getParentFile.mkdir()
      ScriptUtil.decodeBase64File(code, jarFile)
      val mainClass = ""

      val javaHome = System.getenv("JAVA7_HOME")
      val lib = MinePathConstantsUtils.getClasspath_lib_home
      val cmd = scala.collection.mutable.ArrayBuffer[String]()
      var javaCmd = javaHome
      if (!javaHome.endsWith(File.separator)) javaCmd = javaCmd + File.separator
      javaCmd = javaCmd + s"bin${File.separator}java"
      // The child classpath is every jar in the lib folder, then the decoded jar, then this JVM's
      // own classpath, so the starter and the generated class can both be loaded.
      val classPath = s"$lib${File.separator}*${File.pathSeparator}$jarFile${File.pathSeparator}${System.getProperty("java.class.path")}"
      // Input metadata goes to inMeta.data for the child; the child writes its results to
      // outMeta.data, which is read only when it exits with status 0.
      val inMetaFile = ScriptUtil.getPath(s"$id${File.separator}inMeta.data")
      val outMetaFile = ScriptUtil.getPath(s"$id${File.separator}outMeta.data")
      ScriptUtil.save(metaContent, new File(inMetaFile))
      println(metaContent)

      cmd += javaCmd
      cmd += "-server"
      cmd += "-Dfile.encoding=utf-8"
      cmd += "-Xmx2g"
      // The JVM options Spark's launcher provides by default are added, split on spaces.
      cmd ++= org.apache.spark.launcher.JavaModuleOptions.defaultModuleOptions().split(" ")
      cmd += "-cp"
      cmd += classPath
      // The starter takes the class name, input metadata path and output metadata path as its
      // three arguments, in that order.
      cmd += "com.valdarex.tempo.mine.cloud.script.lang.javacodeinteraction.JavacodeinteractionStarter"
      cmd += clazz
      cmd += inMetaFile
      cmd += outMetaFile
      println(cmd.mkString(" "))
      import scala.collection.JavaConversions._
      val process = ProcessUtil.newProcess(cmd, directory)
      val r = ProcessUtil.waitFor(process)
      if (r._1 == 0) {
        val out = ScriptUtil.read(outMetaFile)
        println(out)
        val metas = MetaProducer.formatMeta(out)

        outMetas = metas.toMap
      } else error(r._2)
    } else {
      // Outside debug the class is loaded by name from the current context class loader, so it
      // must already be reachable there.
      runJar("", clazz)
    }

  }

  /**
    * 本地运行
    */
  def runJar(jarFile: String, className: String): Unit = {
    println(Thread.currentThread().getContextClassLoader)
    val loader = Thread.currentThread().getContextClassLoader
    // The class is created through its no-argument constructor and cast to
    // Abstractjavacodeinteraction; inputs are turned into DataFrames, custom() runs the user code,
    // and its outputs become outValues.
    var scriptClass = loader.loadClass(className)
    var clazz = scriptClass.newInstance().asInstanceOf[com.valdarex.tempo.mine.cloud.script.lang.javacodeinteraction.im.Abstractjavacodeinteraction]
    val spark = ScriptContext.sparkSession(debug)
    println(inSchemas, inDatas, inPorts, inValues)
    val inOuts = ScriptContext.toDF(spark, inSchemas, inDatas, inPorts, inValues)
    clazz.setInPortValue(inOuts)
    clazz.custom()
    val outs = clazz.getOutValues
    outValues = outs
    clazz = null
    scriptClass = null
  }

  /**
    * 编译
    *
    * @param path 源文件路径
    * @return
    */
  def compile(path: String): (Int, String) = {
    // This is the path of the context loader's root resource URL; on Windows it looks like
    // "/C:/app/classes/", and the leading slash is removed further down.
    var classpath = Thread.currentThread().getContextClassLoader.getResource("").getPath
    val ps = System.getProperty("path.separator")

    logger.info(s"$path,$classpath")
    val javaHome = System.getenv("JAVA7_HOME")
    val compileCmd = scala.collection.mutable.ArrayBuffer[String]()
    val os = System.getProperty("os.name").toLowerCase()

    val classes = new File(ScriptUtil.getPath(s"$id${File.separator}classes"))
    if (os.startsWith("window")) {
      compileCmd += s"$javaHome/bin/javac.exe"
      if (classpath.startsWith("/")) classpath = classpath.substring(1)
    } else {
      compileCmd += s"$javaHome/bin/javac"
    }
    compileCmd += "-encoding"
    compileCmd += "utf-8"
    compileCmd += "-XDignore.symbol.file=true"
    compileCmd += "-classpath"
    compileCmd += s".$ps$classpath../lib${File.separator}*$ps${System.getProperty("java.class.path")}"
    compileCmd += "-d"
    compileCmd += classes.getAbsolutePath
    compileCmd += path
    logger.info(compileCmd.mkString(" "))
    // The classes folder is created before javac is told to write into it with -d.
    classes.mkdir()
    import scala.collection.JavaConversions._
    val compileProcess = ProcessUtil.newProcess(compileCmd, directory)

    ProcessUtil.waitFor(compileProcess)
  }

  /**
    * 打包
    *
    * @return
    */
  def jar(): (Int, String, String) = {
    val javaHome = System.getenv("JAVA7_HOME")
    val os = System.getProperty("os.name").toLowerCase()
    val jarCmd = scala.collection.mutable.ArrayBuffer[String]()
    val classes = new File(ScriptUtil.getPath(s"$id${File.separator}classes"))
    val jarFile = s"SparkScriptUuid${id}.jar"
    if (os.startsWith("window")) {
      jarCmd += s"$javaHome/bin/jar.exe"
    } else {
      jarCmd += s"$javaHome/bin/jar"
    }
    jarCmd += "cvf"
    jarCmd += jarFile
    jarCmd += "-C"
    jarCmd += classes.getAbsolutePath
    // Using -C classes with "." packs the contents of the classes folder at the jar root, so class
    // paths inside the jar follow their packages.
    jarCmd += "."
    logger.info(jarCmd.mkString(" "))
    import scala.collection.JavaConversions._
    val jarProcess = ProcessUtil.newProcess(jarCmd, directory)
    val rs = ProcessUtil.waitFor(jarProcess)
    (rs._1, rs._2, jarFile)
  }

  /**
    * run或debug中的失败处理
    *
    * @param mess 错误消息
    */
  def error(mess: String): Nothing = {
    // The error is logged and then thrown, so a branch that ends in error never returns to its
    // caller.
    logger.error(mess)
    throw new RuntimeException(mess)
  }

  /**
    * 运行之前的操作
    */
  override def beforeRun(): Unit = {
  }
}
